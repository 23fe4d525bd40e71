// Stand-in for the AdMarvel ad SDK: the screen that shows an interstitial ad. The stand-in has
// no ads, so it never starts it.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
