/*
 * Hosts a WebView with JavaScript and DOM storage turned on, loads the url from the CONTENT_URL
 * extra, and wires the toolbar buttons to its history. CallbackWebViewClient shows the loading
 * indicator while a page loads. When the page finishes, it hides the indicator and refreshes which
 * of back and forward are enabled.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

/**
 * In-app browser for CONTENT_URL with back, forward, reload and exit buttons. Links stay in the
 * WebView; the Back key goes back in its history while it can, then closes the screen.
 */
public class WebControlsActivity extends BaseAdActivity {
    public static final String CONTENT_URL = "content_url";

    @InjectView(R.id.web_controls_content)
    private WebView webView;

    @InjectView(R.id.web_controls_back)
    private View backButton;

    @InjectView(R.id.web_controls_forward)
    private View forwardButton;

    @InjectView(R.id.web_controls_reload)
    private View reloadButton;

    @InjectView(R.id.web_controls_exit)
    private View exitButton;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_controls);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client is set before loadUrl, so the very first page already drives the indicator
        // and the buttons.
        webView.setWebViewClient(new CallbackWebViewClient());

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The buttons also check canGoBack and canGoForward, because their enabled state
                // is only refreshed when a page finishes.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // This runs before anything loads, so both history buttons start disabled.
        updateButtons();

        webView.loadUrl(getIntent().getStringExtra(CONTENT_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void updateButtons() {
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    private class CallbackWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the url here and returning true keeps every followed link inside this
            // WebView instead of handing it to an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showIndicator(indicatorImageView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideIndicator(indicatorImageView);
            // Refreshing here lets the back and forward buttons follow each completed page load.
            updateButtons();
        }
    }
}
