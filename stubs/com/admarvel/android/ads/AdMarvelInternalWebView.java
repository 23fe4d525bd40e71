// Stand-in for the AdMarvel ad SDK: the web view a banner ad is shown in. The stand-in has no
// ads, so it never adds one to an AdMarvelView.
package com.admarvel.android.ads;

import android.content.Context;
import android.webkit.WebView;

public class AdMarvelInternalWebView extends WebView {

    public AdMarvelInternalWebView(Context context) {
        super(context);
    }
}
