/*
 * Shows the HTML page handed in the extra "html" (a news item's full text); its relative links
 * resolve against the API's base URL. The up button closes it.
 */
package com.miravex.infocamp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.SMContextWrapper;

public class Webview extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(SMContextWrapper.wrap(base, App.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webview);
        String html = getIntent().getStringExtra("html");
        webView.loadDataWithBaseURL(Global.InfocampBaseApiUrl + "/", html == null ? "" : html, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
