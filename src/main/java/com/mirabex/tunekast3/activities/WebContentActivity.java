/*
 * Shows a titled web page inside the app: the title and URL come from the intent extras, the back
 * button closes the activity, and the WebView loads the URL with DOM storage and JavaScript
 * enabled. A private WebViewClient keeps every followed link in the same WebView. It also drives
 * an animated loading indicator, showing it when a page starts and hiding it when the page
 * finishes. Both indicator changes are posted through the inherited handlerWrapper instead of
 * running inline in the client callbacks.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseAdActivity {
    public static final String CONTENT_TITLE = "content_title";
    public static final String CONTENT_URL = "content_url";

    @InjectView(R.id.content)
    private WebView webView;

    @InjectView(R.id.main_layout)
    private View mainLayout;

    @InjectView(R.id.header_back_button)
    private Button backButton;

    @InjectView(R.id.header_title_textview)
    private TextView headerTextView;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_content_layout);
        Intent intent = getIntent();
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        title = intent.getStringExtra(WebContentActivity.CONTENT_TITLE);
        url = intent.getStringExtra(WebContentActivity.CONTENT_URL);
        headerTextView.setText(title);

        webView.getSettings().setDomStorageEnabled(true);
        // Color 0 is fully transparent, so the layout behind the page shows through until the page
        // paints its own background.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginsEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setWebViewClient(new CallbackWebViewClient());
        webView.loadUrl(url);
    }

    private void showLoadingimage() {
        handlerWrapper.post(new Runnable() {
            public void run() {
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicatorImageView.setVisibility(View.VISIBLE);
                final AnimationDrawable indicatorAnimation =
                        (AnimationDrawable) indicatorImageView.getBackground();
                // Starting the animation is posted to the image view, so it runs on a later pass
                // after the new background is attached and the view is visible.
                indicatorImageView.post(new Runnable() {

                    public void run() {
                        indicatorAnimation.start();
                    }

                });
            }
        });
    }

    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            public void run() {
                AnimationDrawable loadingImage =
                        (AnimationDrawable) indicatorImageView.getBackground();
                // The background is null if showLoadingimage never set one, in which case stop is
                // skipped; the view is hidden either way.
                if (null != loadingImage) {
                    loadingImage.stop();
                }
                indicatorImageView.setVisibility(View.GONE);
            }
        });
    }

    private class CallbackWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoadingimage();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoadingImage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this view and returning true keeps navigation inside the
            // activity instead of handing the URL to another app. Each such load fires
            // onPageStarted again, so the indicator shows for every followed link.
            view.loadUrl(url);
            return true;
        }
    }

}
