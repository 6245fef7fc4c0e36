/*
 * Runs a JavaScript-enabled web view as a small browser for a calling activity. It loads the
 * address passed in the url extra, feeds load progress into a progress bar, and switches the title
 * between loading and loaded. Ordinary web navigation stays inside the view. The first navigation
 * to any other scheme ends the activity, so a caller that started it for a result gets that
 * address as the result data.
 */
package org.tornerex.android.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.tornerex.android.R;

/**
 * Shows the page given in the "url" extra. An address that is not http or https ends the activity
 * with RESULT_OK and that address as the result's data.
 */
public class WSWebView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wswebview);

        // Declared final so the anonymous chrome client below can capture it.
        final ProgressBar progress = (ProgressBar) findViewById(R.id.web_view_progress);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The web view reports progress as a value from 0 to 100, and it is passed on
                // unchanged.
                progress.setProgress(newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setTitle(R.string.page_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setTitle(R.string.page_loaded);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
                return true;
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
