/*
 * Runs a payment in a WebView loaded from payment/pay/<paymentId> and offers only the close menu
 * item as a way out, since the up arrow is hidden. All navigation stays inside the WebView, so the
 * current URL tells dismiss whether the flow has reached a payment/success or payment/failed page.
 * Leaving before that asks for confirmation. On yes, it calls requests/cancelPackageRequest for
 * requestId before closing the host.
 */
package com.miravex.infocamp.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.utils.ApiHandler;

import java.util.Map;

public class Payment extends FragmentBase {
    private LinearLayout rootView;
    private WebView webView = null;
    /**
     * requestId and paymentId come from the arguments set by newInstance; pageUrl is derived from
     * paymentId in onCreate.
     */
    private String pageUrl, requestId, paymentId;


    private void dismiss() {
        // Once the URL reaches a success or failure page the payment is over, and the screen
        // closes without asking. Any other URL, or none yet, means the payment is still in
        // progress.
        if(webView.getUrl() != null && (webView.getUrl().contains("payment/failed") || webView.getUrl().contains("payment/success"))) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog is not cancellable, so the user has to answer yes or no.
            builder.setMessage(App.getFontStringBold(R.string.are_you_sure_you_want_cancel_payment, getActivity()))
                    .setCancelable(false)
                    .setPositiveButton(App.getFontStringBold(R.string.yes, getActivity()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            progressHud.show();

                            // The cancel request is sent for requestId, and the screen closes
                            // whether the request fails or finishes.
                            String[] parts = new String[] {"requests", "cancelPackageRequest", requestId};
                            App.getAPI().reqURL(parts, false, new ApiHandler() {
                                @Override
                                public void onFailure(String message) {
                                    progressHud.dismiss();
                                    finish();
                                }

                                @Override
                                public void onFinish(Map<String, Object> jsonObjects) {
                                    progressHud.dismiss();
                                    finish();
                                }
                            });
                        }
                    }).setNegativeButton(App.getFontStringBold(R.string.no, getActivity()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Answering no leaves the payment page open as it was.
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static Payment newInstance(String paymentId, String requestId) {
        Payment fragment = new Payment();
        Bundle args = new Bundle();

        args.putString("requestId", requestId);
        args.putString("paymentId", paymentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the options menu so the close item from R.menu.close appears.
        this.setHasOptionsMenu(true);

        setActionBarLogo(R.drawable.ab_logo);

        // Hide the up or "back"-arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // check for arguments for current fragment.
        if (getArguments() != null) {
            // This fragment should contain: requestId and paymentId.
            if (getArguments().containsKey("requestId")) {
                requestId = getArguments().getString("requestId");
            }

            if (getArguments().containsKey("paymentId")) {
                paymentId = getArguments().getString("paymentId");
            }
        }

        // Build the payment page url from the paymentId.
        String[] parts = new String[] {"payment", "pay", paymentId};
        // The page built here is loaded later, in onCreateView.
        pageUrl = App.getAPI().buildURL(parts);

        App.LogInfo(this.pageUrl);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_webview, container, false);

        // create the webview and load the request url...
        webView = rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // DOM storage is enabled in addition to the JavaScript and file access that FileViewer
        // also sets.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The HUD follows each page load, shown on start and dismissed on finish,
                // including every page the payment flow moves through.
                progressHud.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressHud.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged; the WebView keeps showing whatever it displays.
                App.LogInfo("Error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every link and redirect in this WebView, which dismiss
                // relies on to read the final URL.
                return false;
            }
        });
        webView.loadUrl(pageUrl);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Close goes through dismiss, so an unfinished payment is confirmed and cancelled on
            // the server first.
            case R.id.action_close: {
                dismiss();
                break;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.gaSendScreenName(getClass().getSimpleName());
    }
}
