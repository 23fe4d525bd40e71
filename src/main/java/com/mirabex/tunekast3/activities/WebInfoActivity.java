/*
 * Displays the web page named by the intent's content URL in a WebView with JavaScript on and a
 * transparent background, with a close image that ends the activity. An inner WebViewClient shows
 * the loading indicator when a page starts and hides it when the page finishes. It does this
 * through the showIndicator and hideIndicator helpers inherited from the base class.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

public class WebInfoActivity extends BaseAdActivity {

    public static final String CONTENT_URL = "content_url";
    public static final String CONTENT_SHOW_SHARE = "content_url_share";
    @InjectView(R.id.web_info_close)
    private ImageView closeImageView;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.web_info_content)
    private WebView contentView;

    private String contentUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_info);
        // Color 0 is fully transparent, so the layout behind the WebView shows through until the
        // page paints.
        contentView.setBackgroundColor(0);

        contentUrl = getIntent().getStringExtra(CONTENT_URL);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        contentView.setWebViewClient(new CallbackWebViewClient());
        contentView.loadUrl(contentUrl);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebInfoActivity.this.finish();
            }
        });
    }

    /**
     * The indicator is shown and hidden once for each page load, including loads the page itself
     * starts.
     */
    private class CallbackWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showIndicator(indicatorImageView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideIndicator(indicatorImageView);
        }
    }
}
