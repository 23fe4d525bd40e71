// Stand-in for the AdMarvel ad SDK: the banner view placed in layouts. It is an ad service with
// no ads: every requestNewAd is answered once, later on the main looper, with
// onFailedToReceiveAd (NO_AD_FOUND) to the listener set at that time. The view stays empty.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView adMarvelView);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onExpand();

        void onClose();

        void onClickAd(AdMarvelView adMarvelView, String url);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;
    private boolean destroyed;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the mediated networks; there are none here.
     */
    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setEnableAutoScaling(boolean enable) {
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.NO_AD_FOUND_CODE,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public void focus() {
    }

    /**
     * Answers to requests still on their way are dropped.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
