/*
 * Builds AdMarvel ad listeners and keeps the SDK's publisher-id map, resizes ad web views inside
 * ad view trees, and adds location to ad request parameters. createAdViewListener adds an AdColony
 * entry to publisherIds when the config enables it, then initializes AdMarvelView with that map;
 * uninitializeAdMarvelView passes the same map to uninitialize and then empties it, so the two
 * calls are meant to pair up. The returned listener's request and receive callbacks post the
 * static resizing walk one second later on handlerWrapper. The static helpers recurse through
 * ViewGroup children and change only views that are AdMarvelInternalWebView instances.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelInternalWebView;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;
import com.mirabex.tunekast3.location.LocationProvider;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdMarvelFactory {
    /**
     * The Activity given to the SDK's initialize and uninitialize calls and to MirabexAppUtils
     * when an ad is clicked.
     */
    private Activity context;
    private HandlerWrapper handlerWrapper;
    private LocationProvider locationProvider;
    /**
     * Shared between createAdViewListener and uninitializeAdMarvelView, so uninitialize receives
     * the same entries that initialize got.
     */
    private Map<SDKAdNetwork, String> publisherIds = new HashMap<SDKAdNetwork, String>();
    /**
     * Field-injected, so it is set only after the constructor returns; the constructor must not
     * read it.
     */
    @Inject Config config;
    
    
    @Inject
    public  AdMarvelFactory(Activity context,
                            LocationProvider locationProvider,
                            HandlerWrapper handlerWrapper) {
        this.context = context;
        this.locationProvider = locationProvider;
        this.handlerWrapper = handlerWrapper;
    }

    /**
     * Changes the caller's map in place; when no location is known the map is left as it was.
     */
    public void setAdditionalParams(Map<String, Object> adParams) {
        Location currentLocation = locationProvider.getCurrentLocation();
        if (currentLocation != null){
            // Locale.US keeps a dot as the decimal mark, so the comma only separates the two
            // numbers, e.g. "52.520008,13.404954" with six decimals from %f.
            adParams.put("GEOLOCATION", String.format(Locale.US, "%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude()));
            adParams.put("LOCATION_OBJECT", currentLocation);
        }
    }
    
    //=========================== ToDo: hacked HELPER Methods 
    public static void logHierarhy(View whatView, String parent, String tabs){
        // Logs one entry per view, then recurses with myName as the new parent and one more tab.
        // For parent "root" and a LinearLayout with id 5, myName becomes "root -
        // 5(LinearLayout)"; ids of zero or below give "root - noId(...)".
        StringBuilder sb = new StringBuilder();
        String myName = parent+" - ";
        if (whatView.getId() <= 0)
            myName+="noId";
        else
            myName+=" "+whatView.getId();
        myName += "("+whatView.getClass().getSimpleName()+")";
        sb.append(parent);
        
        LayoutParams lParams = whatView.getLayoutParams();
        sb.append(tabs + "layout ("+lParams.getClass().getSimpleName()+ ")\n");
        sb.append(tabs + "\tsize={"+lParams.width+", "+lParams.height+"}\n");
        if ( lParams instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lParams;
            sb.append(tabs + "\tmargin={"+llp.leftMargin+", "+llp.topMargin+", "+llp.rightMargin+", "+llp.bottomMargin+"}\n");
            sb.append(tabs + "\tweight="+llp.weight+", gravit="+llp.gravity+"\n");
        }
        else if ( lParams instanceof  RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lParams;
            sb.append(tabs + "\tmargin={"+rlp.leftMargin+", "+rlp.topMargin+", "+rlp.rightMargin+", "+rlp.bottomMargin+"}\n");
            
            sb.append(tabs + "\trules={");
            // Prints the raw rule array from getRules(), one value per rule slot.
            int[] rules = rlp.getRules();
            for (int rule :rules){
                sb.append(rule+", ");
            }
            sb.append("} \n");
        }
        
        LogFactory.get().i(View.class, sb.toString());
        if (whatView instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)whatView;
            for (int i =0; i< vg.getChildCount(); ++i){
                logHierarhy(vg.getChildAt(i), myName, tabs+"\t");
            }
        }        
    }
    
    /**
     * Sets any AdMarvelInternalWebView whose width and height are both not WRAP_CONTENT to wrap
     * content in both directions, then repeats this for every descendant.
     */
    public static void setFillParent_hackBigAdBaners(View view){
        //ToDo: hack for AdMarvel
        //an our variant it is bigAds
        LayoutParams lp = view.getLayoutParams();
        if ( view instanceof AdMarvelInternalWebView){
            if (!(lp.height == LayoutParams.WRAP_CONTENT || lp.width == LayoutParams.WRAP_CONTENT))
            {
                if (lp instanceof RelativeLayout.LayoutParams)
                    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                else{
                    lp.width=LayoutParams.WRAP_CONTENT; 
                    lp.height=LayoutParams.WRAP_CONTENT;
                }
                
                view.setLayoutParams(lp);
            }
        }
        if (view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for (int i =0; i< vg.getChildCount(); ++i){
                setFillParent_hackBigAdBaners(vg.getChildAt(i));
            }
        }
        
    }
    
    /**
     * For each AdMarvelInternalWebView in the tree, sets the given fixed size and makes the web
     * view transparent.
     */
    public static void setFillParent_hackMenuAd(View view, int kWidth, int kHeight){
        //ToDo: hack for AdMarvel
        LayoutParams lp = view.getLayoutParams();
        if ( view instanceof AdMarvelInternalWebView){
            
            // The size is replaced only when both dimensions are WRAP_CONTENT or FILL_PARENT; e.g.
            // width FILL_PARENT and height WRAP_CONTENT become kWidth by kHeight, while a view
            // with any fixed pixel dimension keeps its size.
            if (lp.height == LayoutParams.WRAP_CONTENT || lp.height == LayoutParams.FILL_PARENT){
                if (lp.width == LayoutParams.WRAP_CONTENT || lp.width == LayoutParams.FILL_PARENT){
                    lp.width = kWidth; 
                    lp.height = kHeight;
                    
                    view.setLayoutParams(lp);
                }
            }
            
            
            // Transparency is applied to every matching web view, whether or not its size was
            // changed above.
            WebViewUtils.transpareWebView((WebView)view);
            
        }
        if (view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for (int i =0; i< vg.getChildCount(); ++i){
                setFillParent_hackMenuAd(vg.getChildAt(i),kWidth, kHeight);
            }
        }
    }

    /**
     * Starts the big-banner walk at the children, so the view passed in is not itself checked.
     */
    public static void setFillParentWithoutTop(View view) {
        if (view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for (int i =0; i< vg.getChildCount(); ++i){
                setFillParent_hackBigAdBaners(vg.getChildAt(i));
            }
        }        
    }

    public AdMarvelViewListener createAdViewListener(final Runnable onReceiveAdCallback, 
                                                     final Runnable onFailedReceiveAdCallback, 
                                                     final String tag) {
        String adColonyEnabled = config.getProperty("adColonyEnabled");
        
        // AdColony is used only when the property equals "true" without regard to case; a missing
        // or empty property turns it off.
        boolean useAdColony = !TextUtils.isEmpty(adColonyEnabled) &&
                                adColonyEnabled.equalsIgnoreCase(Boolean.TRUE.toString());
            
        if ( useAdColony) {
            
            String ver = config.getProperty("adColonyAppVersion");
            String appId = config.getProperty("adColonyAppId");
            String zoneId = config.getProperty("adColonyZoneId");
            // Missing values are only logged; the entry below is still stored, and a null value is
            // concatenated as the text "null".
            if (TextUtils.isEmpty(ver) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(zoneId))
            {
                LogFactory.get().e(AdMarvelFactory.class, "AdColonyParamsIsEmpty!");
            }
            
            LogFactory.get().i(AdMarvelFactory.class, "Params to start adColony:"+ver+"|"+appId+"|"+zoneId);
            
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, 
                            ver+"|"+appId+"|"+zoneId);
        }
        // Runs on every call with the whole accumulated map, not only when an AdColony entry was
        // added.
        AdMarvelView.initialize(context, publisherIds);
        LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener For:"+tag);
        
        return new AdMarvelViewListener() {
            @Override
            public void onRequestAd(final AdMarvelView view) {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onRequestAd For: "+tag);

                // The resize walk is posted one second later instead of run now, so it covers the
                // children the view holds at that time.
                handlerWrapper.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        AdMarvelFactory.setFillParent_hackBigAdBaners(view);
                    }
                }, 1000);
                
            }

            @Override
            public void onReceiveAd(final AdMarvelView view) {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onReceiveAd: Ad has recieved For: "+tag);
                // Focuses the received ad before the caller's callback runs.
                view.focus();
            
                // Both callbacks are optional; null means nothing extra happens.
                if (onReceiveAdCallback != null){
                    onReceiveAdCallback.run();
                }

                handlerWrapper.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        AdMarvelFactory.setFillParent_hackBigAdBaners(view);
                    }
                }, 1000);
            }
            
        

            @Override
            public void onFailedToReceiveAd(final AdMarvelView view, final int errorCode, final ErrorReason errorReason) {
                LogFactory.get().e(AdMarvelFactory.class, "createAdViewListener->onFailedToReceiveAd: Ad has not recieved, tag="+tag+", code="+errorCode + " resson=" + errorReason.toString());
                
                if (onFailedReceiveAdCallback != null){
                    onFailedReceiveAdCallback.run();
                }
            }

            @Override
            public void onExpand() {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onExpand For: "+tag);
            }

            @Override
            public void onClose() {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onClose For: "+tag);
            }

            @Override
            public void onClickAd(final AdMarvelView view, String arg) {
                // Records through MirabexAppUtils that an ad is being shown, before the click is
                // logged.
                MirabexAppUtils.setShowingAd(true, context);
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onClickAd  For: "+tag+", arg="+arg);
            }
        };
    }

    public void uninitializeAdMarvelView() {
        AdMarvelView.uninitialize(context, publisherIds);
        // Emptying the map means a later createAdViewListener starts fresh, and the AdColony entry
        // returns only if the config still enables it.
        publisherIds.clear();
    }
    
    
}
