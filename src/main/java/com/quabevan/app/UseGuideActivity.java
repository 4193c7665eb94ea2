/*
 * Shows a help page bundled in the app assets inside a WebView, and keeps links tapped on that
 * page loading in the same view.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UseGuideActivity extends AppCompatActivity {

    WebView webView;

    /**
     * Loading the URL here and returning true marks the navigation as handled, so tapped links
     * stay in this screen instead of going to a browser app.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_guide);

        webView = (WebView) findViewById(R.id.webview_act_use_guide_1);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl("file:///android_asset/UseGuide/UseGuide.htm");
    }
}
