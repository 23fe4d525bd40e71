/*
 * Builds request URLs for the station web services and fetches them on background threads, turning
 * each response body into a model object through the injected parser factory. Each public fetch
 * method adds query parameters with replaceParameter, by way of setCommonDynamicParameters and,
 * for station profile requests, setCommonStaticParameters first. It then passes the URL and target
 * class to getData, which reads the body, parses it and hands the result, timeout or error to a
 * DataCallback, posted through a HandlerWrapper when one is given. Carrier, device and session
 * values are cached in fields once resolved, and a one-shot flag adds multi_station only to the
 * first dynamic parameter set. As a singleton, these caches and the flag are shared by every
 * caller.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceAccessor;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Guice builds the single instance with the Context; the other collaborators are field-injected,
 * so they cannot be used inside the constructor.
 */
@Singleton
public class MirabexHttpUtils{
    // constants
    private static final String DEFAULT_STATION_PROFILE_URL = "https://ws.stations.example/ws/getStationPrflMaster.php";
    /**
     * Used only when no saved or custom profile URL applies and the testing feature for the dev1
     * station is on.
     */
    private static final String STATION_PROFILE_DEV1_URL = "http://dev1.stations.example/ws/getStationPrflMaster.php";
    public static final String STREAM_META = "stream_meta";
    /**
     * Query parameter names written through replaceParameter, so setting one again replaces the
     * earlier value instead of adding a duplicate.
     */
    public static final String STATION_ID_PARAMETR = "sid";
    public static final String STATION_GROUP_PARAMETR = "sgrpid";
    public static final String SCREEN_PARAMETR = "scrn";
    public static final String DEVICE_ID_PARAMENT = "did";
    public static final String UNIQUE_ID_PARAMETR = "uid";
    public static final String APP_VER_PARAMETR = "app_ver";
    public static final String LATITUDE_PARAMETR = "lat";
    public static final String LONGTITUDE_PARAMETR = "lon";
    public static final String LANGUAGE_PARAMETR = "lang";
    public static final String CARRIER_WIRELESS_PARAMETR = "car";
    public static final String MOBILE_COUNTRY_CODE_PARAMETR = "mcc";
    public static final String MOBILE_NETWORK_CODE_PARAMETR = "mnc";
    public static final String MOBILE_NETWORK_ISO_PARAMETR = "misocc";
    public static final String SESSTION_ID_PARAMETR = "sess";
    public static final String RADIO_PARAMETR = "radio";
    public static final String LOCAL_TIME_PARAMETR = "lts";
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private LocationProvider locationProvider;

    MediaServiceAccessor mediaServiceAccessor;

    @Inject
    private ParserFactory parserFactory;

    /**
     * Lazily filled caches for the carrier, network, session and unique id values; while a field
     * is empty, its getter queries its source again on the next call.
     */
    private String mcc;
    private String mnc;
    private String misocc;
    private String sess;
    private String car;
    private String uid;

    /**
     * Starts true, so the first setCommonDynamicParameters call after construction, or after
     * setFirstRequest(true), adds the multi_station parameter and then clears this flag.
     */
    private boolean isFirstRequestForMultistation = true;

    private Context context;

    /**
     * Both timeouts are in milliseconds, 40 s to read and 25 s to connect, and both downloadString
     * and getData apply them; running out raises SocketTimeoutException.
     */
    private static final int READ_TIMEOUT = 40000;
    private static final int CONNECTION_TIMEOUT = 25000;
    @Inject
    private Config config;

    @Inject
    private MediaServiceFacade mediaServiceFacade;

    @Inject
    public MirabexHttpUtils(Context context){
        this.context = context;
    }

    public boolean isFirstRequest() {
        return isFirstRequestForMultistation;
    }

    /**
     * Lets a caller re-arm the one-shot multi_station parameter for the next request built by
     * setCommonDynamicParameters.
     */
    public void setFirstRequest(boolean isFirstRequest) {
        this.isFirstRequestForMultistation = isFirstRequest;
    }

    /**
     * Like the fetch methods below it, adds the time, radio, background, location and possibly
     * multi_station parameters, then loads and parses the URL asynchronously into the named model
     * class.
     */
    public void getCurrentMaster(String url, final HandlerWrapper handlerWrapper, final DataCallback<CurrentMaster> callback){
        String finalUrl = setCommonDynamicParameters(url);
        getData(finalUrl, CurrentMaster.class, handlerWrapper, callback);
    }
    public void getBreakingNews(String url, final HandlerWrapper handlerWrapper, final DataCallback<BreakingNews> callback){
        String finalUrl = setCommonDynamicParameters(url);
        getData(finalUrl, BreakingNews.class, handlerWrapper, callback);
    }
    public void getSliderMaster(String url, final HandlerWrapper handlerWrapper, final DataCallback<SliderMaster> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, SliderMaster.class, handlerWrapper, callback);
    }
    public void getLyrics(String url, final HandlerWrapper handlerWrapper, final DataCallback<Lyrics> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, Lyrics.class, handlerWrapper, callback);
    }
    public void getSchedule(String url, final HandlerWrapper handlerWrapper, final DataCallback<Schedule> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, Schedule.class, handlerWrapper, callback);
    }
    public void getMultistations(String url, final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, MultistationMaster.class, handlerWrapper, callback);
    }
    public void getMultistationsMD5(String url, final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        // Same request as getMultistations but with data=md5, so the server is asked for the md5
        // form of the multistation data.
        finalUrl = replaceParameter(finalUrl,"data","md5");
        getData(finalUrl, MultistationMaster.class, handlerWrapper, callback);
    }
    public void getPrerollAudio(String url, final HandlerWrapper handlerWrapper, final DataCallback<PrerollAudio> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, PrerollAudio.class, handlerWrapper, callback);
    }
    /**
     * Requests the schedule for a given place and local time rather than the device's last known
     * location.
     */
    public void getLocalSchedule(String url, String longitude, String latitude,
                                 String localTimeStamp, final HandlerWrapper handlerWrapper, final DataCallback<Schedule> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        // These caller values are appended as given, without URL encoding, and replace any lat and
        // lon that setCommonDynamicParameters took from the location provider.
        finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, longitude);
        finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, latitude);
        finalUrl = replaceParameter(finalUrl, LOCAL_TIME_PARAMETR, localTimeStamp);
        // sel=localTime selects the local-time form of the schedule request.
        finalUrl = replaceParameter(finalUrl,"sel","localTime");
        LogFactory.get().i(MirabexHttpUtils.class, "local schedule = " + finalUrl);
        getData(finalUrl, Schedule.class, handlerWrapper, callback);
    }
    public void getLocalMultistations(String url, String longitude, String latitude,
                                      final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> callback){
        // Same override of the location parameters as getLocalSchedule, without the time stamp and
        // sel parameters.
        String finalUrl =  setCommonDynamicParameters(url);
        finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, longitude);
        finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, latitude);
        LogFactory.get().i(MirabexHttpUtils.class, "local multistation url = " + finalUrl);
        getData(finalUrl, MultistationMaster.class, handlerWrapper, callback);
    }


    /**
     * Reads the store property once and keeps it; if the config returns null, the next call reads
     * it again.
     */
    private String getStore(){
        if(store == null){
            store = config.getProperty("store");
        }
        return store;
    }
    private String store = null;

    private String getCustomStationProfileUrl(){
        return config.getProperty("customStationProfileUrl");
    }

    /**
     * Picks the profile URL in this order: the URL saved in shared preferences, then the custom
     * config URL, then dev1 if that testing feature is on, else the default; then adds store plus
     * the static and dynamic parameters.
     */
    public String getLastStationProfileUrl(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String url = preferences.getString(StationLoaderHelper.SHARED_GET_STATION_PROFILE_URL, "");

        if(TextUtils.isEmpty(url)){
            if(StringUtils.isNotEmpty(getCustomStationProfileUrl())){
                url = getCustomStationProfileUrl();
            }else {
                if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)){
                    url = STATION_PROFILE_DEV1_URL;
                }else{
                    url = DEFAULT_STATION_PROFILE_URL;
                }
            }
        }
        // A null store leaves the URL unchanged, because replaceParameter ignores null values.
        url = replaceParameter(url, "store", getStore());

        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);
        return url;
    }

    /**
     * Unlike getLastStationProfileUrl, ignores the saved URL: a non-empty custom config URL
     * overrides both dev1 and the default.
     */
    public void getStationProfile(final HandlerWrapper handlerWrapper, final DataCallback<StationProfile> callback){
        String url;
        if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)){
            url = STATION_PROFILE_DEV1_URL;
        }else{
            url = DEFAULT_STATION_PROFILE_URL;
        }

        if(StringUtils.isNotEmpty(getCustomStationProfileUrl())){
            url = getCustomStationProfileUrl();
        }

        url = replaceParameter(url, "store", getStore());

        // Static parameters go first, so the later dynamic call moves lat and lon to the end of
        // the query with fresh values.
        url =  setCommonStaticParameters(url);
        url  = setCommonDynamicParameters(url);

        getData(url, StationProfile.class, handlerWrapper, callback);
    }
    //call stationProfile without initMaster
    public void getStationProfileNoInitMaster(String url, final HandlerWrapper handlerWrapper, final DataCallback<StationProfile> callback){
        // Takes the caller's URL as is, with no choice among the saved, custom, dev1 and default
        // URLs, then adds the same parameters as getStationProfile.
        url = replaceParameter(url, "store", getStore());

        url =  setCommonStaticParameters(url);
        url  = setCommonDynamicParameters(url);

        getData(url, StationProfile.class, handlerWrapper, callback);
    }
    public void getNavigationControlUrl(String url, final HandlerWrapper handlerWrapper, final DataCallback<NavigationControl> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, NavigationControl.class, handlerWrapper, callback);
    }
    //ticker
    public void getTicker(final String url, final HandlerWrapper handlerWrapper, final DataCallback<Ticker> callback, final int rssHeadlines){
        // The ticker URL gets no common parameters; the parser receives the raw URL and the
        // headline count and does its own loading.
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Ticker ticker = (Ticker) parserFactory.getParserWithParams(Ticker.class).parseWithParams(url, rssHeadlines);
                // As in getData, the result is posted through the handler wrapper when there is
                // one, otherwise delivered on this worker thread.
                if(handlerWrapper != null){
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onReady(ticker);
                        }
                    });
                }else{
                    callback.onReady(ticker);
                }
            }
        }).start();
    }

    public void getPlaylist(String url, final HandlerWrapper handler, final DataCallback<Playlist> callback){
        String finalUrl =  setCommonDynamicParameters(url);
        getData(finalUrl, Playlist.class, handler, callback);
    }
    public void getSongInfo(String url, final HandlerWrapper handler, final DataCallback<SongInfo> callback){
        url =  setCommonDynamicParameters(url);
        getData(url, SongInfo.class, handler, callback);
    }
    //Podcast
    public void getPodcast(String url, final HandlerWrapper handler, final DataCallback<Podcast> callback){
        url = setCommonDynamicParameters(url);
        getData(url, Podcast.class, handler, callback);
    }
    //Podcast Episodes
    public void getPodcastEpisodes(String url, final HandlerWrapper handler, final DataCallback<PodcastEpisode> callback){
        url = setCommonDynamicParameters(url);
        getData(url, PodcastEpisode.class, handler, callback);
    }

    //send TextStation
    public void sendText(String url, String message,String email, final HandlerWrapper handler, final DataCallback<TextStation> callback){
        // Each user-supplied value is URL-encoded before it goes into the query.
        url = setCommonDynamicParameters(url);
        url = replaceParameter(url,"msg",encodeParameter(message));
        // The send time is formatted in the device's default time zone with US digits, for example
        // 2000-01-02 03:04:05, then encoded.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateString = sdf.format(new Date());
        url = replaceParameter(url,"c_datetime",encodeParameter(dateString));
        url = replaceParameter(url,"email",encodeParameter(email));
        getData(url, TextStation.class, handler, callback);
    }

    public static String replaceParameter(String source, String name, String value){
        String url = source;
        if(url == null || StringUtils.isEmpty(name) || value == null){
            return url;
        }
        if(!url.contains("?")){
            url += "?";
        }
        String nameAndEquals = name + "=";
        int nameIndex = url.indexOf(nameAndEquals);
        if (nameIndex > -1){
            int ampersandIndex = url.indexOf("&", nameIndex);
            // The pair is the last one in the URL, so everything from its name onwards is cut off.
            if (ampersandIndex == -1){
                url = url.substring(0, nameIndex);
            }else{
                url = url.substring(0, nameIndex).concat(url.substring(ampersandIndex+1));
            }
        }
        url = url.concat("&" + name + "=" + value);

        return url;
    }

    /**
     * Blocking download that returns the body as a string, or null after logging on timeout or any
     * other failure, so callers must check for null.
     */
    public static String downloadString(String url){
        String data = null;
        try
        {
            URL requestUrl = new URL(url);
            URLConnection urlConnection = requestUrl.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            InputStream stream = urlConnection.getInputStream();
            try {
                // The reader uses the platform default charset, and the finally blocks close the
                // reader and the stream even when reading fails.
                InputStreamReader reader = new InputStreamReader(stream);
                try {
                    StringBuilder content = new StringBuilder();
                    char[] buf = new char[1024];
                    int read;
                    while ((read = reader.read(buf)) != -1) {
                        content.append(buf, 0, read);
                    }
                    data = content.toString();
                }finally {
                    reader.close();
                }
            }finally {
                stream.close();
            }
        }catch (SocketTimeoutException e) {
            LogFactory.get().e(MirabexHttpUtils.class,"download string: Timeout", e);
        }catch (Exception e)
        {
            LogFactory.get().e(MirabexHttpUtils.class,"download string: Error", e);
        }
        return data;
    }

    /**
     * Runs each request on a new thread; the body is read in 1024-character chunks, parsed with
     * the parser registered for type, and delivered through exactly one of onReady, onTimeout or
     * onError.
     */
    private <T> void getData(final String url, final Class<T> type, final HandlerWrapper handlerWrapper, final DataCallback<T> callback){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try
                {
                    URLConnection urlConnection;
                    // With this testing feature on, an https URL is rewritten to plain http before
                    // connecting; other URLs pass through unchanged.
                    if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_HTTP_IN_REQUESTS)){
                        String parsedUrl = url;
                        if(url.startsWith("https")){
                            parsedUrl = url.replace("https://","http://");
                        }
                        URL requestUrl = new URL(parsedUrl);
                        urlConnection = requestUrl.openConnection();

                    }else{
                        URL requestUrl = new URL(url);
                        urlConnection = requestUrl.openConnection();
                    }

                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    InputStream stream = urlConnection.getInputStream();
                    try {
                        final InputStreamReader reader = new InputStreamReader(stream);
                        try {
                            StringBuilder content = new StringBuilder();
                            char[] buf = new char[1024];
                            int read;
                            while ((read = reader.read(buf)) != -1) {
                                content.append(buf, 0, read);
                            }
                            // Unchecked cast: the parser for type is taken to return an instance
                            // of T.
                            final T result = (T) parserFactory.getParser(type).parse(content.toString());
                            // With a handler wrapper, the callback runs wherever the wrapper posts
                            // it; without one, it runs on this worker thread.
                            if(handlerWrapper != null){
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onReady(result);
                                    }
                                });
                            }else{
                                // Here an exception thrown by onReady is caught by the handlers
                                // below and reported to the same callback through onError.
                                callback.onReady(result);
                            }
                        }finally {
                            reader.close();
                        }
                    }finally {
                        stream.close();
                    }

                }catch (final SocketTimeoutException e) {
                    // Timeouts on connect or read are reported separately from other failures,
                    // through the same post-or-direct rule.
                    if(handlerWrapper != null){
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTimeout(e);
                            }
                        });
                    }else{
                        callback.onTimeout(e);
                    }
                }
                catch (final Exception e){
                    // Every other failure, such as a malformed URL, an I/O error or a parser
                    // exception, ends here.
                    if(handlerWrapper != null){
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }else{
                        callback.onError(e);
                    }
                }

            }
        }).start();
    }

    /**
     * sets station id and group id and device info to url
     */
    public String setCommonStaticParameters(String url){
        // Adds the station and group ids, screen size, device kind, unique id, app version,
        // location, format, language, carrier details and session id; all values are URL-encoded.
        url = replaceParameter(url, STATION_ID_PARAMETR, encodeParameter(getStationId()));
        url = replaceParameter(url, STATION_GROUP_PARAMETR, encodeParameter(getStationGroupId()));
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The real display size is mapped to one of the supported size labels before it is sent.
        String screen = MirabexAppUtils.convertToSupportSize(metrics.widthPixels, metrics.heightPixels).size;
        url = replaceParameter(url, SCREEN_PARAMETR, encodeParameter(screen));

        // Fixed device kind value sent with every profile request.
        url = replaceParameter(url, DEVICE_ID_PARAMENT, encodeParameter("andr"));
        url = replaceParameter(url, UNIQUE_ID_PARAMETR, encodeParameter(getUIDValue()));
        String appVer = MirabexAppUtils.getVersionForHttpUtils(context);
        url = replaceParameter(url, APP_VER_PARAMETR, encodeParameter(appVer));
        // Location is added only when the provider has a fix; otherwise earlier lat and lon in the
        // URL stay as they were.
        if(locationProvider.getLastestLocationPair() != null){
            url = replaceParameter(url, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            url = replaceParameter(url, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }
        // The response format and language are fixed to json and eng.
        url = replaceParameter(url, "msg_fmt", encodeParameter("json"));
        url = replaceParameter(url, LANGUAGE_PARAMETR, encodeParameter("eng"));
        url = replaceParameter(url, CARRIER_WIRELESS_PARAMETR, encodeParameter(getCarValue()));
        url = replaceParameter(url, MOBILE_COUNTRY_CODE_PARAMETR, encodeParameter(getMCCValue()));
        url = replaceParameter(url, MOBILE_NETWORK_CODE_PARAMETR, encodeParameter(getMNCValue()));
        url = replaceParameter(url, MOBILE_NETWORK_ISO_PARAMETR, encodeParameter(getMisoccValue()));
        // The session id stays the same for the life of this singleton, so all static parameter
        // sets carry the same sess value.
        url = replaceParameter(url, SESSTION_ID_PARAMETR, encodeParameter(getSessValue()));
        LogFactory.get().w(getClass(), url);
        return url;
    }

    private String getStationId(){
        return config.getProperty("stationId");
    }

    private String getStationGroupId(){
        return config.getProperty("stationGroupId");
    }
      /**
     *sets local time to url parameter
     * sets radio param: 1 - play, 0 - stopped
     * sets location(lat/lng) params into url each time
     */
    public String setCommonDynamicParameters(String url){
        // set local time
        long time = System.currentTimeMillis()/1000;
        // Whole seconds since the epoch, so a currentTimeMillis of 1234567 gives lts=1234.
        url = replaceParameter(url, LOCAL_TIME_PARAMETR, Long.toString(time));
        //set radio param
        url = replaceParameter(url, RADIO_PARAMETR, encodeParameter(getRadio()));
        //set background param
        url = replaceParameter(url, "bg", encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())));
        //set location into params
        if(locationProvider.getLastestLocationPair() != null){
            url = replaceParameter(url, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            url = replaceParameter(url, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }
        //set multistation param
        if(isFirstRequestForMultistation){
            // The flag is cleared while the URL is being built, so later calls skip multi_station
            // even if this request then fails.
            isFirstRequestForMultistation = false;
            url = replaceParameter(url, "multi_station", encodeParameter(getIsMultistation()));
        }
        LogFactory.get().w(getClass(), "" + url);
        return url;
    }
    /**
     * Encodes as UTF-8 form data, for example a b&c becomes a+b%26c; if the charset is unsupported
     * it logs and returns an empty string.
     */
    private String encodeParameter(String parameter){
        String encoded = "";
        try {
            encoded = URLEncoder.encode(parameter, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(getClass(), "",e);
        }
        return encoded;
    }

    /**
     * The network operator name, cached once non-empty; a null from the TelephonyManager is stored
     * as an empty string, so it is queried again next time.
     */
    public String getCarValue() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(StringUtils.isEmpty(this.car)){
            this.car = manager.getNetworkOperatorName();
            if (this.car == null) {
                this.car = "";
            }

        }
        return this.car;
    }

    /**
     * The network operator code is split, with its first three characters taken as mcc; for 12345
     * this gives 123, and shorter or null codes give an empty string.
     */
    public String getMCCValue() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(StringUtils.isEmpty(this.mcc)){
            String mccmnc = manager.getNetworkOperator();
            if ((mccmnc != null) && (mccmnc.length() >= 4)) {
                this.mcc = mccmnc.substring(0, 3);
            }else {
                this.mcc = "";

            }
        }
        return this.mcc;
    }

    /**
     * The characters after the first three of the operator code; for 12345 this gives 45, and it
     * uses the same length check as getMCCValue.
     */
    public String getMNCValue() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(StringUtils.isEmpty(this.mnc)){
            String mccmnc = manager.getNetworkOperator();
            if ((mccmnc != null) && (mccmnc.length() >= 4)) {
                this.mnc = mccmnc.substring(3);
            }else {
                this.mnc = "";

            }
        }
        return this.mnc;
    }

    /**
     * Network country ISO code, cached once non-empty, with null stored as an empty string.
     */
    public String getMisoccValue() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(StringUtils.isEmpty(this.misocc)){

            this.misocc = manager.getNetworkCountryIso();
            if (this.misocc == null) {
                this.misocc = "";
            }

        }
        return this.misocc;
    }

    /**
     * A random UUID made on first use and reused afterwards, so all requests from this instance
     * share one session value.
     */
    public String getSessValue() {
        if(StringUtils.isEmpty(this.sess)){

            UUID uuid = UUID.randomUUID();
            this.sess = uuid.toString();
            if (this.sess == null) {
                this.sess = "";
            }

        }
        return this.sess;
    }

    /**
     * Returns the multistation config value, or 0 when it is missing or empty.
     */
    public String getIsMultistation(){
        String multistation = config.getProperty("multistation");
        if (TextUtils.isEmpty(multistation)) {
            multistation = "0";
        }
        return multistation;
    }

    /**
     * Uses the telephony device id first; if that is null, falls back to an id stored in shared
     * preferences, and creates one if none is stored.
     */
    public String getUIDValue(){
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(StringUtils.isEmpty(this.uid)){
            this.uid = manager.getDeviceId();
            if (this.uid == null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                this.uid = sharedPrefs.getString("generated_device_id", "");
                if(StringUtils.isEmpty(this.uid)){

                    // The generated id is a non-negative random int in text form, such as
                    // 123456789.
                    this.uid = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("generated_device_id", uid);
                    // commit writes synchronously, so the id is saved before this method returns
                    // and is reused by later instances.
                    editor.commit();
                }
            }
        }
        return this.uid;
    }

    public String getRadio(){
        String res = "0";
        // "1" when the media service is buffering or playing, otherwise "0"
        if(mediaServiceFacade.getState() == MediaPlayerService.STATE_BUFFERING || mediaServiceFacade.getState() == MediaPlayerService.STATE_PLAYING){
            res = "1";
        }

        return res;
    }

}
