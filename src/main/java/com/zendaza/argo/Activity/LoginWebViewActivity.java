/*
 * Shows a web page inside this screen's WebView, taking the page address from the intent's "url"
 * extra.
 */
package com.zendaza.argo.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

/**
 * Shows the terms or the privacy page named by the "url" extra.
 */
public class LoginWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_webview);
        WebView webView = findViewById(R.id.login_webview);
        // A plain WebViewClient keeps links followed from the page inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
