package com.miravex.infocamp.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.miravex.infocamp.App;
import com.onesignal.OneSignal;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The client of the app's HTTP API (Global.InfocampApiUrl). Every URL names the account and the
 * language and, once the user is logged in, the session, so pages and files opened by URL carry
 * the same identity as the JSON calls. Answers are JSON objects parsed with Gson's defaults:
 * objects become maps, arrays ArrayLists and numbers Doubles, which the callers rely on.
 */
public class API {
    /*
     * loopj hands its one HttpContext to every request, and each request keeps its connection in
     * that context: a request running beside another could read the other's connection after it
     * was released ("Connection has been shut down"). So each request gets a context of its own,
     * which reads the shared one (cookies, credentials) underneath.
     */
    private final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Bodies of public GET answers by URL, for callers that allow a cached answer. */
    private final Map<String, String> cache = new HashMap<>();

    public String buildURL(String[] parts) {
        StringBuilder url = new StringBuilder(Global.InfocampApiUrl);
        for (String part : parts) {
            url.append('/').append(Uri.encode(String.valueOf(part)));
        }
        url.append("?account=").append(Global.InfocampAccountId).append("&lang=").append(App.getLang());
        String session = Global.getUser().session;
        if (session != null) {
            url.append("&session=").append(Uri.encode(session));
        }
        return url.toString();
    }

    /**
     * GET. cache true (passed only for public content such as news and app settings) lets a
     * successful answer already had for the same URL be handed back again without a request.
     */
    public void reqURL(String[] parts, boolean cache, ApiHandler handler) {
        final String url = buildURL(parts);
        final String body = cache ? this.cache.get(url) : null;
        if (body != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    deliver(body, null, handler);
                }
            });
        } else {
            client.get(url, responseHandler(cache ? url : null, handler));
        }
    }

    /** POST of the form fields in params (none when null). POST answers are never cached. */
    public void reqURL(String[] parts, RequestParams params, boolean cache, ApiHandler handler) {
        client.post(buildURL(parts), params != null ? params : new RequestParams(), responseHandler(null, handler));
    }

    public Object parseJson(String json) {
        return gson.fromJson(json, Object.class);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /** Tells the server this device's push player id, when there is a user and an id. */
    public void updateOneSignalUserId() {
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        if (playerId == null || Global.getUser().session == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.add("player_id", playerId);
        reqURL(new String[]{"users", "updatePlayerId"}, params, false, new ApiHandler() {
            @Override
            public void onFinish(Map<String, Object> result) {
                App.LogInfo("updatePlayerId: " + result.get("status"));
            }

            @Override
            public void onFailure(String error) {
                App.LogInfo("updatePlayerId failed: " + error);
            }
        });
    }

    /** Callbacks on the main looper; cacheUrl, when set, keeps a successful answer's body. */
    private AsyncHttpResponseHandler responseHandler(final String cacheUrl, final ApiHandler handler) {
        return new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                deliver(body == null ? "" : new String(body, StandardCharsets.UTF_8), cacheUrl, handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                handler.onFailure(error != null ? String.valueOf(error.getMessage()) : "HTTP " + statusCode);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void deliver(String body, String cacheUrl, ApiHandler handler) {
        Object json;
        try {
            json = parseJson(body);
        } catch (JsonParseException e) {
            json = e;
        }
        if (!(json instanceof Map)) {
            handler.onFailure("Not a JSON object: " + body);
            return;
        }
        Map<String, Object> result = (Map<String, Object>) json;
        if (cacheUrl != null && "success".equals(result.get("status"))) {
            cache.put(cacheUrl, body);
        }
        handler.onFinish(result);
    }
}
