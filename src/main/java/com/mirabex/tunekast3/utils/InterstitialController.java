/*
 * Requests AdMarvel interstitial ads, tracks each one from request to display to close, and hands
 * results back through callbacks. Each create call builds an AdHolder, stores it in the ads map
 * and appends it to the request queue. The listener callbacks carry no reference to the request,
 * so each success or failure fills in and removes the oldest queued holder, then fires that
 * holder's OperationComplete after releasing the lock. tryDisplayInterstitial shows a holder whose
 * request succeeded and moves it to the close queue, and resume later pops that queue and runs the
 * holder's onClosed. init must run before any create call, since it installs the listener and the
 * colors the ads are built with; dispose undoes it.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * One instance is shared through Guice, so the queues, the ads map and the listener are shared by
 * every caller; each method that touches the queues or the map synchronizes on this instance, and
 * the listener locks the same object.
 */
@Singleton
public class InterstitialController
{
    /**
     * Selector values handed to testingHelper.prepareModelData; createInterstitial passes
     * TESTING_AD_LIB_MILLENIAL.
     */
    public static final int TESTING_AD_LIB_AD_MARVEL = 0;
    public static final int TESTING_AD_LIB_MILLENIAL = 1;

    /**
     * Receives the outcome of one interstitial request: true when the listener got an ad, false
     * when it got a failure. It is invoked without the controller lock held.
     */
    public interface OperationComplete
    {
        void onComplete( boolean isSuccess );
    }

    /**
     * Per-request state: the create methods fill key, interstitial and the two callbacks, and a
     * listener callback fills the result fields. The holder leaves the request queue when its
     * result arrives and enters the close queue on each display.
     */
    private class AdHolder
    {
        public String                       key;
        /**
         * Set true by either listener callback; together with isRequestSuccess it gates
         * tryDisplayInterstitial.
         */
        public boolean                      isRequestComplete;
        public boolean                      isRequestSuccess;
        public AdMarvelUtils.SDKAdNetwork   adNetwork;
        /**
         * Key reported by the SDK with the result, passed back to displayInterstitial together
         * with adNetwork and ad.
         */
        public String                       adKey;
        public AdMarvelAd                   ad;
        public AdMarvelInterstitialAds      interstitial;
        public OperationComplete            onRequestComplete;
        public Runnable                     onClosed;
        /**
         * resume finishes these activities when they are set.
         */
        public AdMarvelActivity             adActivity;
        public AdMarvelVideoActivity        adVideo;

        @Override
        public String toString()
        {
            return "AdHolder [key=" + key + ", isRequestComplete="
                    + isRequestComplete + ", isRequestSuccess=" + isRequestSuccess + ", adNetwork="
                    + adNetwork + ", adKey=" + adKey + ", ad=" + ad + ", interstitial="
                    + interstitial + "]";
        }


    }

    /**
     * Request arguments passed through testingHelper.prepareModelData; the instance it returns
     * supplies the key, targeting map, partner id and site id actually sent.
     */
    public class InterstitialRequestInfo
    {

        public InterstitialRequestInfo()
        {

        }

        public String                   key;
        public Map<String, Object>      targetParams;
        public String                   partnerId;
        public String                   siteId;

        public InterstitialRequestInfo( String key, Map<String, Object> targetParams, String partnerId,
            String siteId )
        {
            this.key = key;
            this.targetParams = targetParams;
            this.partnerId = partnerId;
            this.siteId = siteId;
        }
    }

    /**
     * Holders whose request still awaits a listener callback, oldest first. The listener treats
     * the head as the request that the next callback answers, so results are matched correctly
     * only if they come back in request order.
     */
    private LinkedList<AdHolder>        intersititalRequestQueue = new LinkedList<AdHolder>();
    /**
     * Holders that have been displayed and await resume, oldest first.
     */
    private LinkedList<AdHolder>        intersititalCloseQueue   = new LinkedList<AdHolder>();
    /**
     * Latest holder per key. A second request with the same key replaces the earlier map entry,
     * while the earlier holder stays in the request queue.
     */
    private HashMap<String, AdHolder>   ads                      = new HashMap<String, AdHolder>();
    private InterstitialListener        listener;
    /**
     * Read once in init and passed to every AdMarvelInterstitialAds constructor; they stay 0 if a
     * create method runs before init.
     */
    private int                         backgroundColor;
    private int                         textBackgroundColor;
    private int                         textFontColor;
    private int                         texBorderColor;
    /**
     * Guards init, so later calls keep the first context and location provider; dispose resets it.
     */
    private boolean                     inited;
    private LocationProvider            locationProvider;

    @Inject
    private TestingHelper               testingHelper;

    /**
     * Creates the shared listener bound to this context, installs it on the SDK class, reads the
     * four colors and enables click redirect. Calls after the first are ignored until dispose.
     */
    public void init(Context context,LocationProvider locationProvider){
        if(!inited){
            this.listener = new InterstitialListener(context);
            this.locationProvider = locationProvider;
            AdMarvelInterstitialAds.setListener(listener);

            backgroundColor = context.getResources().getColor( android.R.color.black );
            textBackgroundColor = context.getResources().getColor( android.R.color.transparent );
            textFontColor = context.getResources().getColor( android.R.color.white );
            texBorderColor = context.getResources().getColor( android.R.color.transparent );

            AdMarvelInterstitialAds.setEnableClickRedirect(true);

            inited = true;
        }
    }

    /**
     * Returns a callback that shows the interstitial in the given activity as soon as its request
     * succeeds, and only logs on failure. tryDisplayInterstitial looks the holder up by
     * interstitialKey, so this key must match the key the holder was stored under.
     */
    public OperationComplete createDefaultOnComplete( final String interstitialKey, final Activity activity )
    {
        return new OperationComplete()
        {
            public void onComplete( boolean isSuccess )
            {
                if ( isSuccess )
                {
                    LogFactory.get().i( InterstitialController.class,
                            "Interstitial <" + interstitialKey + "> getted, display" );
                    tryDisplayInterstitial( interstitialKey, activity );
                }
                else
                {
                    LogFactory.get().i( InterstitialController.class, "Fail to get <" + interstitialKey + "> Interstitial" );
                }
            }
        };
    }

    /**
     * Builds one interstitial, registers its holder and sends the request; the result is delivered
     * to the listener, not returned. The holder goes into ads under adType as passed, while
     * holder.key takes the key returned by prepareModelData, so tryDisplayInterstitial and the
     * status methods must be called with adType.
     */
    public synchronized void createInterstitial( String adType, Context context,
        final Map<String, Object> targetParams, final String partnerId, final String siteId,
        final OperationComplete onReqestComplete, final Runnable onClosed )
    {
        AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds( context, backgroundColor, textBackgroundColor,
            textFontColor, texBorderColor );

        InterstitialRequestInfo requestParams = new InterstitialRequestInfo( adType, targetParams, partnerId, siteId );
        // The returned object replaces requestParams, so every request field read below comes from
        // it, not from the arguments.
        requestParams = testingHelper.prepareModelData( requestParams, InterstitialController.TESTING_AD_LIB_MILLENIAL );

        AdHolder holder = new AdHolder();
        holder.interstitial = interstitial;
        holder.key = requestParams.key;
        holder.onRequestComplete = onReqestComplete;
        holder.onClosed = onClosed;
        ads.put( adType, holder );
        // Queued before requestNewInterstitialAd below, since the listener pairs each result with
        // the head of this queue.
        intersititalRequestQueue.addLast( holder );

        interstitial.setEnableAutoScaling( true );

        // Installs the listener on the SDK class again before each request; if init has not run,
        // listener is still null here.
        AdMarvelInterstitialAds.setListener( listener );

        if ( testingHelper.isDebuging() )
        {
            LogFactory.get().i( InterstitialController.class, "request name=" + requestParams.key + ", partnerId="
                + requestParams.partnerId + ", siteId=" + requestParams.siteId + " params="
                + requestParams.targetParams );
            if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
            {
                CustomToast.showBigToast( context, "Request interstitial adType=" + requestParams.key + ", parthner="
                    + requestParams.partnerId + ", site=" + requestParams.siteId );
            }
        }

        Location location = null;
        if(locationProvider != null){
            location = locationProvider.getCurrentLocation();
        }
        // With a location, the targeting map gets GEOLOCATION as text and LOCATION_OBJECT as the
        // Location itself. Locale.US keeps a period as decimal separator and %f prints six
        // decimals, so latitude 40.7128 and longitude -74.006 become "40.712800,-74.006000". The
        // map must be non-null whenever a location is available.
        if(location!=null){
            requestParams.targetParams.put("GEOLOCATION", String.format(Locale.US,"%f,%f", location.getLatitude(),location.getLongitude()));
            requestParams.targetParams.put("LOCATION_OBJECT",location);
        }

        AdMarvelInterstitialAds.setEnableClickRedirect(true);

        interstitial.requestNewInterstitialAd( context, requestParams.targetParams, requestParams.partnerId,
            requestParams.siteId );
    }

    /**
     * Same flow as createInterstitial but with fixed callbacks: on success the ad is shown at once
     * in the given activity, and closing only logs. Here the holder is stored under the key
     * returned by the one-argument prepareModelData, and the SDK listener is not set again.
     */
    public synchronized void createInterstitialWithDefaultCallbacks( final String adType, Activity context,
        final Map<String, Object> targetParams, final String partnerId, final String siteId )
    {
        AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds( context, backgroundColor, textBackgroundColor,
                textFontColor, texBorderColor );

        InterstitialRequestInfo requestParams = new InterstitialRequestInfo( adType, targetParams, partnerId, siteId );
        requestParams = testingHelper.prepareModelData( requestParams );

        AdHolder holder = new AdHolder();
        holder.interstitial = interstitial;
        holder.key = requestParams.key;
        // The default callback looks the holder up by requestParams.key, the same key used for
        // ads.put below.
        holder.onRequestComplete = createDefaultOnComplete( requestParams.key, context );
        final String interstitialKey = requestParams.key;
        holder.onClosed = new Runnable()
        {
            public void run()
            {
                LogFactory.get().i( InterstitialController.class, "Interstitial <" + interstitialKey + "> closed." );
            }
        };
        ads.put( requestParams.key, holder );
        intersititalRequestQueue.addLast( holder );

        interstitial.setEnableAutoScaling( true );

        if ( testingHelper.isDebuging() )
        {
            LogFactory.get().i( InterstitialController.class, "request name=" + requestParams.key + ", partnerId="
                + requestParams.partnerId + ", siteId=" + requestParams.siteId + " params="
                + requestParams.targetParams );
            if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
            {
                CustomToast.showBigToast( context, "Request interstitial adType=" + requestParams.key + ", parthner="
                    + requestParams.partnerId + ", site=" + requestParams.siteId );
            }
        }

        Location location = null;
        if(locationProvider != null){
            location = locationProvider.getCurrentLocation();
        }
        if(location!=null){
            requestParams.targetParams.put("GEOLOCATION", String.format(Locale.US,"%f,%f", location.getLatitude(),location.getLongitude()));
            requestParams.targetParams.put("LOCATION_OBJECT",location);
        }

        AdMarvelInterstitialAds.setEnableClickRedirect(true);

        interstitial.requestNewInterstitialAd( context, requestParams.targetParams, requestParams.partnerId,
            requestParams.siteId );
    }

    /**
     * Shows the ad only when its request completed successfully and returns whether it did; an
     * unknown key, a pending request or a failed one returns false with nothing shown. The holder
     * and its flags stay in ads after display, so the same key can be shown again, each time
     * adding it to the close queue once more.
     */
    public synchronized boolean tryDisplayInterstitial( String adType, Activity context )
    {
        AdHolder holder = ads.get( adType );
        boolean isOk = false;
        if ( holder != null && holder.isRequestComplete && holder.isRequestSuccess )
        {
            isOk = true;
            // The listener has normally removed the holder already; LinkedList.remove then returns
            // false and changes nothing. The close queue entry lets resume run onClosed later.
            intersititalRequestQueue.remove( holder );
            intersititalCloseQueue.addLast( holder );

            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i(
                    InterstitialController.class,
                    "display name=" + adType + ", key=" + holder.adKey + ", adNetwork" + holder.adNetwork
                        + ", ad=" + holder.ad );
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "Display ad.  adType=" + adType + ", key=" + holder.adKey );
                }
            }

            holder.interstitial.displayInterstitial( context, holder.adNetwork, holder.adKey, holder.ad );
            // Marks the app as showing an ad; resume clears this flag when it runs an onClosed
            // callback.
            MirabexAppUtils.setShowingAd( true, context.getApplicationContext() );
        }
        else
        {
            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i( InterstitialController.class, "fail to display name=" + adType );
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "fail to display ads. adType=" + adType );
                }
            }
        }

        return isOk;
    }

    /**
     * False when no holder exists for adType; true once either listener callback has recorded a
     * result, success or failure.
     */
    public synchronized boolean isRequestComplete( String adType )
    {
        boolean isComplete = false;
        AdHolder holder = ads.get( adType );
        if ( holder != null )
        {
            if ( holder.isRequestComplete )
            {
                isComplete = true;
            }
        }
        return isComplete;
    }

    /**
     * False both for an unknown key and while the request is pending, so isRequestComplete is
     * needed to tell a pending request from a failed one.
     */
    public synchronized boolean isRequestSuccess( String adType )
    {
        boolean isSuccess = false;
        AdHolder holder = ads.get( adType );
        if ( holder != null )
        {
            if ( holder.isRequestSuccess )
            {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Handles only the oldest displayed holder: finishes any activities recorded on it, drops it
     * from the close queue, then runs its onClosed. Two displays therefore need two calls. The
     * callback runs after the synchronized block, so it runs without the lock held, and the
     * showing-ad flag is cleared only when the holder has an onClosed callback.
     */
    public void resume( Context context )
    {
        LogFactory.get().i( InterstitialController.class, "resume" );
        AdHolder forClose = null;
        synchronized ( this )
        {
            if ( intersititalCloseQueue.size() == 0 )
            {
                if ( testingHelper.isDebuging() )
                {
                    LogFactory.get().i( InterstitialController.class, "resume: no ads" );
                }
            }
            else
            {
                forClose = intersititalCloseQueue.getFirst();
                if ( testingHelper.isDebuging() )
                {
                    LogFactory.get().i( InterstitialController.class, "resume: close,  name=" + forClose.key );
                }
                if ( forClose.adActivity != null )
                {
                    forClose.adActivity.finish();
                }
                if ( forClose.adVideo != null )
                {
                    forClose.adVideo.finish();
                }

                intersititalCloseQueue.removeFirst();
            }
        }

        if ( forClose != null && forClose.onClosed != null )
        {
            MirabexAppUtils.setShowingAd( false, context );
            forClose.onClosed.run();
        }
    }

    /**
     * Removes the listener from the SDK class, turns click redirect off and forgets all holders,
     * so later status queries return false; resetting inited lets init run again.
     */
    public synchronized void dispose()
    {
        if(inited){
            AdMarvelInterstitialAds.setListener( null );
            AdMarvelInterstitialAds.setEnableClickRedirect( false );
            ads.clear();
            inited = false;
        }
    }

    /**
     * Registered as the SDK-wide listener; keeps the init context for debug toasts and stores
     * launched ad activities in the controller's fields.
     */
    private class InterstitialListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener
    {
        private Context context;

        public InterstitialListener(Context context){
            this.context = context;
        }

        public void onAdMarvelVideoActivityLaunched( AdMarvelVideoActivity activity )
        {
            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i( InterstitialController.class, "onAdMarvelVideoActivityLaunched" );
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "Video Activity Launched" );
                }
            }
            // Only the most recent video activity is kept; onCloseInterstitialAd finishes it.
            videoActivity = activity;
        }

        public void onAdmarvelActivityLaunched( AdMarvelActivity activity )
        {
            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i( InterstitialController.class, "onAdmarvelActivityLaunched" );
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "Admarvel Activity Launched" );
                }
            }
            interstitialActivity = activity;
        }

        public void onClickInterstitialAd( String url )
        {
            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i( InterstitialController.class, "onClickInterstitialAd, url=" + url );
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "Click by ads, url=" + url );
                }
            }
        }

        /**
         * Finishes and clears whichever ad activities were recorded at launch. Holder state and
         * the close queue are left untouched; onClosed callbacks run from resume.
         */
        public void onCloseInterstitialAd()
        {
            if ( testingHelper.isDebuging() )
            {
                if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                {
                    CustomToast.showBigToast( context, "on Close Interstitial (just close ad activity)." );
                }
                LogFactory.get().i( InterstitialController.class, "onCloseInterstitialAd - not used, use resume" );
            }
            if ( videoActivity != null )
            {
                videoActivity.finish();
                videoActivity = null;
            }
            if ( interstitialActivity != null )
            {
                interstitialActivity.finish();
                interstitialActivity = null;
            }
        }

        /**
         * Marks the oldest pending holder as completed without success and removes it; with an
         * empty queue the failure is only logged. The holder's callback runs after the lock is
         * released.
         */
        public void onFailedToReceiveInterstitialAd( AdMarvelUtils.SDKAdNetwork sdk, String key, int code,
            AdMarvelUtils.ErrorReason error )
        {
            AdHolder holder = null;
            synchronized ( InterstitialController.this )
            {
                if ( intersititalRequestQueue.size() == 0 )
                {
                    if ( testingHelper.isDebuging() )
                    {
                        LogFactory.get().i(
                            InterstitialController.class,
                            "fail received: Request queue is Empty!!! sdk=" + sdk + ", key=" + key + ", code="
                                + code + ", reson" + error );
                        if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                        {
                            CustomToast.showBigToast( context, "fail to receive Ads (Request queue is Empty. WTF!!!)" );
                        }
                    }
                }
                else
                {
                    // Taken as the request this failure belongs to, which holds only if results
                    // arrive in request order.
                    holder = intersititalRequestQueue.getFirst();
                    holder.adNetwork = sdk;
                    holder.adKey = key;
                    holder.isRequestComplete = true;
                    holder.isRequestSuccess = false;
                    if ( testingHelper.isDebuging() )
                    {
                        LogFactory.get().i(
                            InterstitialController.class,
                            "fail received: name=" + holder.key + "sdk=" + sdk + ", key=" + key + ", code=" + code
                                + ", reson" + error );
                        if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                        {
                            CustomToast.showBigToast( context, "fail to receive AdType=" + key + ", code=" + code + ", reson"
                                + error );
                        }
                    }

                    intersititalRequestQueue.removeFirst();
                }
            }
            if ( holder != null && holder.onRequestComplete != null )
            {
                holder.onRequestComplete.onComplete( false );
            }
        }

        /**
         * Records network, key and ad on the oldest pending holder and reports success;
         * tryDisplayInterstitial later passes these three values back to displayInterstitial.
         */
        public void onReceiveInterstitialAd( AdMarvelUtils.SDKAdNetwork sdk, String key, AdMarvelAd ad )
        {
            AdHolder holder = null;
            synchronized ( InterstitialController.this )
            {
                if ( intersititalRequestQueue.size() == 0 )
                {
                    if ( testingHelper.isDebuging() )
                    {
                        LogFactory.get().i(
                            InterstitialController.class,
                            "received ad:  Request queue is Empty!!! sdk=" + sdk + ", key=" + key + ", ad=" + ad );
                        if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                        {
                            CustomToast.showBigToast( context, "Received ads (Request queue is Empty. WTF!!!)" );
                        }
                    }
                }
                else
                {
                    holder = intersititalRequestQueue.getFirst();
                    holder.adNetwork = sdk;
                    holder.adKey = key;
                    holder.isRequestComplete = true;
                    holder.isRequestSuccess = true;
                    holder.ad = ad;
                    intersititalRequestQueue.removeFirst();
                    if ( testingHelper.isDebuging() )
                    {
                        LogFactory.get().i(
                            InterstitialController.class,
                            "received ad:  name=" + holder.key + ", sdk=" + sdk + ", key=" + key + ", ad="
                                + ad );
                        if ( testingHelper.isEnabled( TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION ) )
                        {
                            CustomToast.showBigToast( context, "Received ad!!! :  adType=" + holder.key + ", sdk="
                                + sdk + ", key=" + key );
                        }
                    }

                }
            }
            // Runs outside the synchronized block; with the default callback this goes straight
            // into tryDisplayInterstitial, which takes the lock itself.
            if ( holder != null && holder.onRequestComplete != null )
            {
                holder.onRequestComplete.onComplete( true );
            }
        }

        public void onRequestInterstitialAd()
        {
            if ( testingHelper.isDebuging() )
            {
                LogFactory.get().i( InterstitialController.class, "onRequestInterstitialAd" );

            }
        }

    }

    /**
     * Activities reported by the listener's launch callbacks, shared by all ads; each field holds
     * only the latest launch and is nulled once onCloseInterstitialAd finishes it.
     */
    private AdMarvelActivity        interstitialActivity;
    private AdMarvelVideoActivity   videoActivity;

}
