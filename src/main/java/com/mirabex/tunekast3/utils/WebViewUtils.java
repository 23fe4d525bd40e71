/*
 * A single static helper that sets a WebView's background color to fully transparent.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Color;
import android.webkit.WebView;

public class WebViewUtils {

    /**
     * Lets what is behind the web view show through wherever its page draws no background.
     */
    public static void transpareWebView(WebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
