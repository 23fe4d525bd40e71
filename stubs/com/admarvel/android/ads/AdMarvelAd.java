// Stand-in for the AdMarvel ad SDK: a loaded interstitial ad. The stand-in never loads one, so
// this is never made.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
