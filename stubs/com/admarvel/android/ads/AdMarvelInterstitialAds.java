// Stand-in for the AdMarvel ad SDK: full-screen (interstitial) ads. It is an ad service with no
// ads: every requestNewInterstitialAd is answered once, in request order, later on the main
// looper, with onFailedToReceiveInterstitialAd (NO_AD_FOUND) to the static listener. While no
// listener is set, answers wait and go to the next one set.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onClickInterstitialAd(String url);

        void onCloseInterstitialAd();

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String adKey, int errorCode,
                AdMarvelUtils.ErrorReason errorReason);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String adKey, AdMarvelAd ad);

        void onRequestInterstitialAd();
    }

    private static AdMarvelInterstitialAdListener listener;
    /**
     * Site ids of the requests not answered yet, oldest first.
     */
    private static final LinkedList<String> unanswered = new LinkedList<String>();

    public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor,
            int textBorderColor) {
    }

    public static synchronized void setListener(AdMarvelInterstitialAdListener newListener) {
        listener = newListener;
        if (listener != null && !unanswered.isEmpty()) {
            postAnswers();
        }
    }

    public static void setEnableClickRedirect(boolean enable) {
    }

    public void setEnableAutoScaling(boolean enable) {
    }

    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId,
            String siteId) {
        synchronized (AdMarvelInterstitialAds.class) {
            unanswered.addLast(siteId);
            postAnswers();
        }
    }

    /**
     * Shows a loaded ad; there never is one here.
     */
    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String adKey,
            AdMarvelAd ad) {
    }

    private static void postAnswers() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answerWaiting();
            }
        });
    }

    private static void answerWaiting() {
        while (true) {
            AdMarvelInterstitialAdListener current;
            String siteId;
            synchronized (AdMarvelInterstitialAds.class) {
                if (listener == null || unanswered.isEmpty()) {
                    return;
                }
                current = listener;
                siteId = unanswered.removeFirst();
            }
            current.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId,
                    AdMarvelUtils.NO_AD_FOUND_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
        }
    }
}
