/*
 * Shows a web page with a title in the action bar. The title extra is parsed as HTML, so markup in
 * it shows as styled text. The WebView loads the url extra with JavaScript on, and its client
 * hides the progress bar when a page has finished loading. Any failure during setup is reported
 * instead of crashing the screen.
 */
package com.normevo.store805.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.normevo.store805.R;

import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * A web page under a title: loads the extra "url" and shows the extra "title" (may hold HTML) in
 * the action bar. The product page opens its size chart here.
 */
public class WebViewTitleActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_title);
        try {
            String title = getIntent().getStringExtra("title");
            // An empty or missing title gives an empty action bar title, so null is never passed
            // to Html.fromHtml.
            setTitle(TextUtils.isEmpty(title) ? "" : Html.fromHtml(title));

            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_title_progressBar);
            WebView webView = (WebView) findViewById(R.id.webview_title_webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hiding the bar again on a later finished page does nothing.
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(getIntent().getStringExtra("url"));
        } catch (Exception ex) {
            new ExceptionReporter(this, ex, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }
}
