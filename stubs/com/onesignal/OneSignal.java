/*
 * Stand-in for the OneSignal push service (an outside server), in-process. This device's player
 * id is made once; the subscription, sound and vibrate switches are kept in memory.
 * postNotification checks the notification (contents and include_player_ids must not be empty),
 * records it in `sent` for tests to read and answers the handler on the main thread.
 * startInit(...).setNotificationOpenedHandler(...).init() keeps the app's handler; open(...) is the
 * system's part: a tap on a delivered notification hands the handler its data.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {
    private static final String userId = UUID.randomUUID().toString();
    public static boolean subscribed = true;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static final List<JSONObject> sent = new ArrayList<>();

    private static NotificationOpenedHandler openedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** A tap on a notification that was sent: the opened handler gets its "data" on the main thread. */
    public static void open(JSONObject notification) {
        final OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = notification.optJSONObject("data");
        if (openedHandler != null)
            new Handler(Looper.getMainLooper()).post(() -> openedHandler.notificationOpened(result));
    }

    public static PermissionSubscriptionState getPermissionSubscriptionState() {
        return new PermissionSubscriptionState();
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static void enableSound(boolean enable) {
        soundEnabled = enable;
    }

    public static void enableVibrate(boolean enable) {
        vibrateEnabled = enable;
    }

    public static void postNotification(String json, final PostNotificationResponseHandler handler) {
        JSONObject answer = new JSONObject();
        boolean ok = false;
        try {
            JSONObject notification = new JSONObject(json);
            JSONObject contents = notification.optJSONObject("contents");
            JSONArray players = notification.optJSONArray("include_player_ids");
            if (contents == null || contents.length() == 0) {
                answer.put("errors", new JSONArray().put("Notification contents must not be empty"));
            } else if (players == null || players.length() == 0) {
                answer.put("errors", new JSONArray().put("include_player_ids must not be empty"));
            } else {
                synchronized (sent) {
                    sent.add(notification);
                }
                answer.put("id", UUID.randomUUID().toString()).put("recipients", players.length());
                ok = true;
            }
        } catch (JSONException e) {
            try {
                answer.put("errors", new JSONArray().put("Invalid JSON: " + e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        final JSONObject response = answer;
        final boolean success = ok;
        if (handler == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) handler.onSuccess(response);
            else handler.onFailure(response);
        });
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public static class PermissionSubscriptionState {
        public SubscriptionState getSubscriptionStatus() {
            return new SubscriptionState();
        }
    }

    public static class SubscriptionState {
        public String getUserId() {
            return userId;
        }

        public boolean getSubscribed() {
            return subscribed;
        }
    }
}
