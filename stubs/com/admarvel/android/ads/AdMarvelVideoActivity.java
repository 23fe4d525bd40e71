// Stand-in for the AdMarvel ad SDK: the screen that plays a video ad. The stand-in has no ads,
// so it never starts it.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
