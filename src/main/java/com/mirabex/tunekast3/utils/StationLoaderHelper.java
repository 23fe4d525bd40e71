/*
 * Loads everything the app needs at startup, for either a single station or a multistation setup.
 * It fetches station profiles, the station list, the navigation menu, the current master and the
 * ticker through MirabexHttpUtils, and caches results through StorageDAO and SharedPreferences.
 * Collaborators and callbacks are injected through setters before start() is called; multistation
 * mode is read once from the config property "multistation". In single-station mode the applied
 * profile leads to continueStartMaster. In multistation mode continueStartMultistation runs, and a
 * chosen station leads through useSelectedMultiStation to the three parallel loads, after which
 * openMainActivity is posted. Most failures log and run onShowErrorMessage, while some network
 * failures pass null to the caller's listener instead.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.ResumeSplashActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.axhive.cache.atlas.ImageSize;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

public class StationLoaderHelper {
	
	/**
	 * Preference key holding the parsed ad-interstitial background-skip flag, written by
	 * setSkipInterstitialAfterBackground from the applied profile.
	 */
	public static final String SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND = "SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND";

	public static final String SHARED_SKIP_INTERSTITIAL = "SHARED_SKIP_INTERSTITIAL";

	public static final String SHARED_SHOW_INTERSTITIAL_DELAY = "SHARED_SHOW_INTERSTITIAL_DELAY";

	public static final String SHARED_IS_INTERSTITIAL_SHOWN = "SHARED_IS_INTERSTITIAL_SHOWN";
	
	/**
	 * Preference key for the StorageDAO temp key of the most recently loaded profile,
	 * "StationProfile_Master" or "StationProfile_id" plus a station id.
	 */
	public static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";

	/**
	 * Preference key for the URL used to fetch that profile; an empty string means the master
	 * profile request without a URL.
	 */
	public static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	
	private Config config;
		
	private Context context;
	
	/**
	 * Number of outstanding loads in continueLoadSelectedStationProfile; set to 3 and decremented
	 * once per navigation, current master and ticker completion.
	 */
	private int loadObjectsCounter;

	private ImageLoader imageLoader;
	
	private ImageDecoder imageDecoder;
	
	/**
	 * Number of menu images still expected; set to three per non-ad menu item and decremented by
	 * each non-null image result.
	 */
	private int navigationControllCounter;
	
	/**
	 * Receives the MultistationMaster when no valid last played station can be resumed, so the
	 * caller can show the station list.
	 */
	private LoadCompleteListener afterStationsFirstLoaded;

	private Runnable openMainActivity;

	private Runnable onShowErrorMessage;

	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Posts work to the main looper and reports closure, which background loops poll to stop
	 * early.
	 */
	private HandlerWrapper handlerWrapper;

	private StationProfile stationProfile;

	private int menuButtonHeight;

	private Executor executor;

	/**
	 * Image listener passed to loadStationProfile by start and useSelectedMultiStation; it
	 * receives the splash image result or null under the name "splash.png".
	 */
	private LoadImageComplete stationProfileImageLoaded;

	private MultistationMaster multistationMaster;
	
	/**
	 * Run after a single-station profile has been applied and saved by useSelectedStationProfile.
	 */
	private Runnable continueStartMaster;

	/**
	 * Run in multistation mode once the master profile has loaded, in place of applying it
	 * directly.
	 */
	private Runnable continueStartMultistation;
	
	private CurrentMaster currentMaster;
	
	private OmnitureHelper omnitureHelper;

	public static final String SHARED_STATION_LIST_URL = "StationListUrl";

	/**
	 * Pattern matching every temp key written for profiles, both "StationProfile_Master" and
	 * "StationProfile_id<N>", used by clearStatinProfilesCache.
	 */
	public static final String REG_EXP_STATION_PROFILE = "StationProfile.*";

	public static final String MASTER_STATION_KEY = "StationProfile_Master";

	/**
	 * Preference key read by getIsFirstAppRun; when it was never written the flag defaults to
	 * true.
	 */
	public static final String SHARED_IS_FIRST_APP_RUN = "isFirstAppRuns";

	private StorageDAO storageDAO;

	public static final String SHARED_MASTER_STATION_ICON_URL = "MASTER_STATION_ICON_URL";

	public static final String SHARED_MASTER_STATION_ICON_MD5 = "MASTER_STATION_ICON_MD5";

	public static final String SHARED_APP_VERSION_CODE = "SHARED_APP_VERSION_CODE";

	/**
	 * Lazily filled by isMultistation so the config property is read once; stays null until the
	 * first call.
	 */
	private Boolean cachedIsMultistation = null;

	public static final String SHARED_GET_STATION_PROFILE_URL = "SHARED_GET_STATION_PROFILE_URL";

	public static final String SHARED_IS_INTERSTITIAL_REQUESTED = "SHARED_IS_INTERSTITIAL_REQUESTED";

	public static final String SHARED_CURRENT_MASTER_AD_INTERSTITAL = "CurrentMaster.AdInterstital";
	
	/**
	 * The HandlerWrapper ties posted work to the main looper and to closableEntity, whose closed
	 * state getIsClosed reports to the loops below.
	 */
	public StationLoaderHelper(ClosableEntity closableEntity) {
		super();
		handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), closableEntity);
	}

	/**
	 * Start loading the master station profile
	 */
	public void start() {
		// The first-request flag on the HTTP helper is true only in multistation mode, before the
		// master profile request goes out.
		if (isMultistation()) {
			mirabexHttpUtils.setFirstRequest(true);
		} else {
			mirabexHttpUtils.setFirstRequest(false);
		}
		LoadCompleteListener stationProfileLoaded = new LoadCompleteListener() {
			@Override
			public void onComplete(Object data) {
				// Null here comes from network timeout or error in loadStationProfile, which post
				// null straight to this listener.
				if (data == null) {
					showError("Load station profile: data is null");
				} else {
					stationProfile = (StationProfile) data;
					// Posted rather than run inline so continueStartMultistation or
					// useSelectedStationProfile always starts from the handler.
					handlerWrapper.post(new Runnable(){
						@Override
						public void run() {
							if (isMultistation()) {
								continueStartMultistation.run();										
							} else {
								useSelectedStationProfile(stationProfile);
							}																								
						}					
					});																														
				}				
			}
		};
		// Multistation mode loads the master profile without splash images; single-station mode
		// first records the master key and an empty URL as the last profile, then loads with
		// images.
		if (isMultistation()) {
			loadStationProfile(MASTER_STATION_KEY, "", false, stationProfileImageLoaded, stationProfileLoaded);
		} else {
			setLastStationProfileKey(context, MASTER_STATION_KEY);
			setLastStationProfileUrl(context, "");
			loadStationProfile(MASTER_STATION_KEY, "", true, stationProfileImageLoaded, stationProfileLoaded);
		}
	}
	
	/**
	 * Clear station profiles cache
	 */
	public void clearStatinProfilesCache() {
		// Removes the persisted StationProfile object and then every temp copy whose key matches
		// "StationProfile.*", so the next loadStationProfile for any key goes to the network.
		storageDAO.removeData(StationProfile.class);

		ArrayList<String> stationProfileKeys = storageDAO.getKeysInTemp(REG_EXP_STATION_PROFILE, 0);
		LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles");
		for (String key : stationProfileKeys) {
			LogFactory.get().i(StationLoaderHelper.class, "Remove cahced: " + key);
			storageDAO.removeKeyInTemp(key);
		}	
	}
	
	/**
	 * Load station profile (and station profile images), from cache or from site
	 * @param key
	 * @param url
	 * @param needLoadImages
	 * @param imageLoaded
	 * @param loadComplete
	 */
	public void loadStationProfile(final String key, final String url, final boolean needLoadImages, final LoadImageComplete imageLoaded, 
			final LoadCompleteListener loadComplete) {
		// The whole load runs inside a handler post, so the version check and the choice between
		// cache and network happen on the main looper.
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {
				// Wraps the caller's listener for the cache and network-success paths: it records
				// key and url as the last profile, then either loads splash images or posts a null
				// "splash.png" result followed by the profile.
				final LoadCompleteListener onLoadComplete = new LoadCompleteListener() {
					@Override
					public void onComplete(Object data) {
						if (data == null) {
							showError("Load station profile: Station proile is null");
						} else {
							stationProfile = (StationProfile) data;
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putString(SHARED_LAST_STATION_PROFILE_KEY, key)
									.putString(SHARED_LAST_STATION_PROFILE_URL, url).commit();
							if (needLoadImages) {
								loadStationProfileImages((StationProfile) data, imageLoaded, loadComplete);
							} else {
								handlerPost(null, "splash.png", imageLoaded); 
								handlerPost(data, loadComplete);
							}
						}		
					}									
				};
				final StorageDAO localStorage = storageDAO;
				// A changed version code, or failure to read it, forces a network fetch so a
				// cached profile from a previous install is not reused.
				boolean isAppVersionChanged = false;
				try {
					int newVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// -1 means no version was saved yet, so the very first run always counts as
					// changed and stores the current code.
					int lastSavedVersionCode = prefs.getInt(SHARED_APP_VERSION_CODE, -1);
					if (newVersionCode != lastSavedVersionCode) {
						isAppVersionChanged = true;
						prefs.edit().putInt(SHARED_APP_VERSION_CODE, newVersionCode).commit();
					}
				} catch (Exception ex) {
					LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", ex);
					isAppVersionChanged = true;
				}				
				// The cache is used only when the app version is unchanged and the temp store does
				// not report an empty restore for this key.
				if (!isAppVersionChanged && !localStorage.hasEmptyRestoreInTemp(key)) { // load cached
					LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
					// Restoring from storage happens on a new thread; the result is posted back so
					// onLoadComplete runs on the handler.
					new Thread(new Runnable(){
						@Override
						public void run() {
							final StationProfile stationProfile = localStorage.restoreDataFromTemp(StationProfile.class, key);
							handlerPost(stationProfile, onLoadComplete);
						}					
					}).start();					
				} else {   // load from site									
					LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
					DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
						@Override
						public void onTimeout(SocketTimeoutException exception) {
							LogFactory.get().e(StationLoaderHelper.class, "load station profile: timeout", exception);
							// Timeout and error go to the caller's loadComplete with null,
							// skipping onLoadComplete, so the last-profile preferences are not
							// updated.
							handlerPost(null, loadComplete);
						}

						@Override
						public void onReady(final StationProfile data) {
							// Storage writes run off the handler thread; the temp copy under key
							// and the derived AdInterstitialData are both saved before
							// onLoadComplete runs.
							new Thread(new Runnable(){
								@Override
								public void run() {
									localStorage.backupDataToTemp(key, data);
									localStorage.backupData(AdInterstitialData.class, new AdInterstitialData(data));
									handlerWrapper.post(new Runnable(){
										@Override
										public void run() {
											// Reports the app start with the profile's call sign
											// on each network load, but not when the profile comes
											// from cache.
											omnitureHelper.onAppStart(context, data.getCallSign());
											onLoadComplete.onComplete(data);											
										}										
									});																						
								}								
							}).start();
						}

						@Override
						public void onError(Exception exception) {
							LogFactory.get().e(StationLoaderHelper.class, "load station profile error: ", exception);
							handlerPost(null, loadComplete);
						}						
					};					
					// The requested URL is stored before the request, whichever of the two
					// endpoints is chosen below.
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(SHARED_GET_STATION_PROFILE_URL, url).commit();					
					// An empty url selects the master profile request; a station's NxtSrnUrl
					// selects getStationProfileNoInitMaster.
					if (TextUtils.isEmpty(url)){
						mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
					} else {
						mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
					}
				}											
			}
		});									
	}
		
	/**
	 * Load station profile images
	 */
	public void loadStationProfileImages(final StationProfile profile, final LoadImageComplete imageLoaded, final LoadCompleteListener loadCompete) {		
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Both the splash URL and its MD5 must be present; otherwise the else branch
				// reports a null splash and clears the stored background MD5.
				if (!TextUtils.isEmpty(profile.getSplashScreenUlr()) && !TextUtils.isEmpty(profile.getSplashScreenMd5())) {
					final String splashScreenMd5 = profile.getSplashScreenMd5();
					// The MD5 is passed with the URL, and the callback is delivered on the
					// wrapper's handler.
					imageLoader.asyncLoadImage(profile.getSplashScreenUlr(), "splash.png", splashScreenMd5, true, new ImageLoader.LoadedCallback() {

						@Override
						public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
							// A null result clears the resume background MD5, while a loaded image
							// stores the splash MD5 under that key; the profile is posted
							// afterwards either way.
							if (imageLoaderResult == null) {
								handlerPost(null, "splash.png", imageLoaded);
								prefs.edit().remove(ResumeSplashActivity.SHARED_RESUME_ACTIVITY_BACKGROUND_MD5).commit();												
							} else {
								handlerPost(imageLoaderResult, "splash.png", imageLoaded);
								prefs.edit().putString(ResumeSplashActivity.SHARED_RESUME_ACTIVITY_BACKGROUND_MD5, splashScreenMd5).commit();							
							}	
							// Posting after the image result keeps the order: imageLoaded receives
							// "splash.png" before loadCompete receives the profile.
							handlerPost(profile, loadCompete);
						}
					}, handlerWrapper.getHandler());				
				} else {
					LogFactory.get().e(StationLoaderHelper.class, "Load station profile images: Splash screen url is null");
					prefs.edit().remove(ResumeSplashActivity.SHARED_RESUME_ACTIVITY_BACKGROUND_MD5).commit();						
					handlerPost(null, "splash.png", imageLoaded);
					handlerPost(profile, loadCompete);					
				}	
				
			}			
		});		
	}

	/**
	 * Load multistation list, from cache if it is still valid
	 */
	public void loadMultiStations() {
		// Captured before the possible thread hop so later steps use the profile current at call
		// time.
		final StationProfile localStationProfile = stationProfile;			
		// On first run any remembered list is dropped and the list is fetched without the MD5
		// check, ending in afterStationsFirstLoaded.
		if (getIsFirstAppRun()) {
			multistationMaster = null;
			loadMultistationMaster(false, afterStationsFirstLoaded, localStationProfile);
		} else { 
			final MultistationMaster localMultistation = multistationMaster;
			final StorageDAO localStorageDAO = storageDAO;
			new Thread(new Runnable(){
				@Override
				public void run() {
					boolean needLoad = false;
					boolean needCheckMd5 = false;
					// The stored list replaces the field, and is checked for freshness and for a
					// valid last played station.
					final MultistationMaster multistation = localStorageDAO.restoreData(MultistationMaster.class);
					multistationMaster = multistation;
					// Negative timestamps or cache periods mark stored data as unusable, forcing a
					// plain reload without the MD5 check.
					if (multistation == null || multistation.getLastUpdateTime() < 0 || multistation.getCachePriod() < 0) {						
						needLoad = true;
					} else {
						// Example: lastUpdateTime 1000 and cache period 600000; at now 300000
						// delta is 299000 and the cache is fresh; at now 700000 delta is 699000,
						// so the list is reloaded after an MD5 check. A negative delta, as after a
						// clock change, also forces that path.
						long delta = Calendar.getInstance().getTimeInMillis() - multistation.getLastUpdateTime();
						if (delta < 0 || delta > multistation.getCachePriod()) {
							needCheckMd5 = true;
							needLoad = true;
						} else {
							 // A fresh list is reused only if it remembers a last played station
							 // that still exists in it.
							 if (multistation.getLastPlayedStationId() == -1) { 
								 needLoad = true;
							 } else if (multistation.getStationByStationId(multistation.getLastPlayedStationId()) == null) {
								 needLoad = true;
							 }							 
						}																								
					}
					if (needLoad) {
						final boolean localNeedCheckMd5 = needCheckMd5;
						handlerWrapper.post(new Runnable(){
							@Override
							public void run() {
								loadMultistationMaster(localNeedCheckMd5, new LoadCompleteListener() {
									@Override
									public void onComplete(Object data) {
										if (data == null) {
											showError("Loaded multistation data is null");
										} else {									
											final MultistationMaster newMultistation = (MultistationMaster) data;
											// The previously stored last played id is carried into
											// the newly fetched list, so a valid selection
											// survives a refresh.
											if (localMultistation != null) {
												newMultistation.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
											}																							
											// Without a resumable station the caller gets the list
											// through afterStationsFirstLoaded; otherwise the list
											// is timestamped, saved and that station is resumed.
											if (newMultistation.getLastPlayedStationId() == -1 || newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId()) == null) {
												handlerPost(newMultistation, afterStationsFirstLoaded);
											} else {
												new Thread(new Runnable(){
													@Override
													public void run() {
														multistationMaster = newMultistation;
														newMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
														localStorageDAO.backupData(MultistationMaster.class, newMultistation);
														final MultistationItem item = newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId());
														if (item == null) {
															handlerPost(newMultistation, afterStationsFirstLoaded);
														} else {
															handlerWrapper.post(new Runnable(){
																@Override
																public void run() {
																	useSelectedMultiStation(item);
																}																
															});															
														}																								
													}												
												}).start();																																								
											}							
										}					
									}			
								}, localStationProfile);								
							}							
						});							
					} else {
						// Cache hit: the remembered station is resumed without any network request
						// for the list.
						handlerWrapper.post(new Runnable(){
							@Override
							public void run() {
								useSelectedMultiStation(multistation.getStationByStationId(multistation.getLastPlayedStationId()));
							}						
						});						
					}
					
				}			
			}).start();		
		}
	}

	/**
	 * Load multistation list from site
	 * @param preloadStationsMd5
	 * @param loadComplete
	 * @param profile
	 */
	public void loadMultistationMaster(final boolean preloadStationsMd5,  
			final LoadCompleteListener loadComplete, final StationProfile profile) {
		// Snapshot of the current list taken at call time; both the MD5 comparison and the last
		// played id carried into new data use it.
		final MultistationMaster localMultistation = multistationMaster;
		final StorageDAO localStorageDAO = storageDAO;
		final MirabexHttpUtils localUtils = mirabexHttpUtils;
		final Runnable loadStationList = new Runnable(){
			@Override
			public void run() {							
				// A profile without a station list URL cannot be fetched, so this reports an error
				// and loadComplete is never called.
				if (TextUtils.isEmpty(profile.getStationListUrl())) {
					showError("loadMultistationMaster: getStationListUrl() is null. StationProfile: " + profile);
				} else {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_LIST_URL, profile.getStationListUrl()).commit();
					localUtils.getMultistations(profile.getStationListUrl(), handlerWrapper, 
							new DataCallback<MultistationMaster>() {
						@Override
						public void onTimeout(SocketTimeoutException exception) {
							LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout", exception);
							handlerPost(null, loadComplete);
						}

						@Override
						public void onReady(final MultistationMaster data) {								
							// The new list keeps the last played id from the snapshot, or -1 when
							// there was none, and is stamped with the current time so
							// loadMultiStations can judge its age.
							if (localMultistation != null) {
								data.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
							} else {
								data.setLastPlayedStationId(-1);
							}
							data.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
							multistationMaster = data;
							// The list is saved and its icons preloaded off the handler;
							// loadComplete receives the list only after preloadMultistationIcons
							// finishes.
							new Thread(new Runnable(){
								@Override
								public void run() {								
									localStorageDAO.backupData(MultistationMaster.class, data);
									preloadMultistationIcons(loadComplete);								
								}							
							}).start();
						}				
						@Override
						public void onError(Exception exception) {
							LogFactory.get().e(StationLoaderHelper.class, "load multistations error", exception);
							handlerPost(null, loadComplete);
						}					
					});
				}					
			}			
		};
		// With preloadStationsMd5 the list MD5 is fetched first and the full list only when it
		// differs from the snapshot's, such as after the cache period expires.
		if (preloadStationsMd5) {
			if (TextUtils.isEmpty(profile.getStationListUrl())) {
				showError("loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: " + profile);
			} else {
				localUtils.getMultistationsMD5( profile.getStationListUrl(), handlerWrapper, 
						new DataCallback<MultistationMaster>() {						
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						// Unlike the full list request, MD5 failures go straight to showError and
						// loadComplete is not called.
						showError("loadMultistationMaster: onTimeout", exception);
					}
	
					@Override
					public void onReady(MultistationMaster data) {
						if (data == null) {
							showError("loadMultistationMaster: get md5, MultistationMaster is null. StationProfile: " + profile);
						} else {
							// unchanged list md5: keep the cached multistation list
							if (localMultistation != null && data.getListMd5().equals(localMultistation.getListMd5())) {
								// The snapshot list goes to loadComplete unchanged; its icons are
								// not preloaded again.
								handlerPost(localMultistation, loadComplete);							
							} else {
								handlerWrapper.post(loadStationList);	
							}
						}
					}				
					@Override
					public void onError(Exception exception) {
						showError("loadMultistationMaster: onError", exception);
					}					
				});	
			}				
		} else {
			handlerWrapper.post(loadStationList);									
		}		
	}
		
	public void preloadMultistationIcons(final LoadCompleteListener loadComplete) {
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {				
				// Field values are read on the handler, then the loop runs on the executor.
				final MultistationMaster localMultistation = multistationMaster;				
				final ImageLoader localImageLoader = imageLoader;
				getExecutor().execute(new Runnable(){
					@Override
					public void run() {
						boolean wasBreak = false;
						// Each icon is loaded in turn with the URL-encoded icon URL as its cache
						// name; stations missing URL or MD5 are logged and skipped.
						for (MultistationItem station : localMultistation.getStations()) {
							// Closing the wrapper stops the loop, and wasBreak then suppresses the
							// completion post.
							if (handlerWrapper.getIsClosed()) {
								wasBreak = true;
								break;
							}							
							if (!StringUtils.isEmpty(station.getIcon()) && !StringUtils.isEmpty(station.getIconMd5())) {
								String name = URLEncoder.encode(station.getIcon());
								localImageLoader.loadImage(station.getIcon(), name, station.getIconMd5(), true);						
							} else {
								LogFactory.get().w(StationLoaderHelper.class, "preloadMultistationIcons: empty url or md5 station: " + station);
							}													
						}	
						if (!wasBreak) {
							handlerPost(localMultistation, loadComplete);
						}
					}									
				});
				
			}			
		});		
	}	

	/**
	 * Records the chosen station as last played, saves the list, then loads that station's profile
	 * with images under its own temp key.
	 */
	public void useSelectedMultiStation(final MultistationItem selectedStation) {
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {
				final MultistationMaster localMultistation = multistationMaster;
				final StorageDAO localStorageDAO = storageDAO;
				// The master profile is captured here so the loaded station profile can inherit
				// its full-multistation-menu setting.
				final StationProfile localMasterStationProfile = stationProfile;
				localMultistation.setLastPlayedStationId(selectedStation.getStationId());
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Runs on a new thread so the list backup does not block the handler;
						// loadStationProfile posts its work back to the handler itself.
						localStorageDAO.backupData(MultistationMaster.class, localMultistation);
						LoadCompleteListener loadComplete = new LoadCompleteListener(){						
							@Override
							public void onComplete(Object data) {
								if (data != null) {
									((StationProfile)data).setFullMultistationMenu(localMasterStationProfile.isFullMultistationMenu());
									stationProfile = (StationProfile)data;
									useSelectedStationProfile((StationProfile)data);
								} else {
									showError("Use selected multistation: Station proile is null");
								}
							}
						};
						// A station without NxtSrnUrl cannot be loaded, so this only reports an
						// error and leaves the saved last played id in place.
						if (TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
							showError("useSelectedMultiStation: NxtSrnUrl is null");
						} else {						
							// Example: station id 42 gives key "StationProfile_id42", which
							// clearStatinProfilesCache later matches with "StationProfile.*".
							final String key = "StationProfile_id" + selectedStation.getStationId();
							setLastStationProfileKey(context, key);
							setLastStationProfileUrl(context, selectedStation.getNxtSrnUrl());	
							loadStationProfile(key, selectedStation.getNxtSrnUrl(), true, stationProfileImageLoaded, loadComplete);
						}			
					}				
				}).start();			
			}				
		});		
	}
	
	/**
	 * Begin use selected station profile
	 */
	public void useSelectedStationProfile(final StationProfile profile) {
		// Applies a loaded profile by copying audio and ad-interstitial settings into preferences,
		// saving it and then moving to the next startup step.
		LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");								
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putInt("SampleRateFromService", profile.getSampleRate());
				edit.putInt("ChannelsCountFromService", profile.getChannelCount());

				// Logo URL and MD5 come from the stationProfile field; every caller in this class
				// assigns that field to the same profile before calling.
				edit.putString(SHARED_MASTER_STATION_ICON_URL, stationProfile.getLogoUrl());
				edit.putString(SHARED_MASTER_STATION_ICON_MD5, stationProfile.getLogoMd5());

				edit.commit();
				// The string delay and skip values are parsed by the static setters; unparsable
				// delays become 0.
				setShowInterstitialDelay(context, profile.getAdInerstitialDelay());
				setSkipInterstitial(context, profile.getAdInerstitialSkip());
				setSkipInterstitialAfterBackground(context, profile.getAdInerstitialBackgroundSkip());
				final StorageDAO localStorageDAO = storageDAO;
				// Both saves complete on the background thread before the next step is posted, so
				// later readers find this profile stored.
				new Thread(new Runnable(){
					@Override
					public void run() {
						localStorageDAO.backupData(StationProfile.class, profile);
						localStorageDAO.backupData(AdInterstitialData.class, new AdInterstitialData(profile));
						handlerWrapper.post(new Runnable(){
							@Override
							public void run() {
								// The multistation path goes on to load navigation, current
								// master and ticker instead.
								if (!isMultistation()) {
									continueStartMaster.run();									
								} else {
									continueLoadSelectedStationProfile(profile);															
								}																									
							}							
						});			
					}					
				}).start();
			}
		});																					
	}

	/**
	 * Continue load after select station profile
	 * @param profile
	 */
	public void continueLoadSelectedStationProfile(StationProfile profile) {
		// Three listeners share this counter: navigation, current master and ticker each call
		// onComplete once on success. The third call posts openMainActivity unless the wrapper is
		// closed.
		loadObjectsCounter = 3;
		LoadCompleteListener onLoadComplete = new LoadCompleteListener(){							
			@Override
			public void onComplete(Object data) {
				loadObjectsCounter--;
				if (loadObjectsCounter <= 0) {
					System.gc();
					if (openMainActivity != null && !handlerWrapper.getIsClosed()) {
						handlerPost(openMainActivity); 																										
					}										
				}
			}							
		};
		boolean hasNavigaton = !TextUtils.isEmpty(stationProfile.getNavigationControlUrl());
		boolean hasCurrentMaster = !TextUtils.isEmpty(stationProfile.getCurrentUrl());
		boolean hasTiker = !TextUtils.isEmpty(stationProfile.getRssUrl());
		// All three URLs are required; the message lists each missing one, and none of the loads
		// start if any is absent.
		if (!hasNavigaton || !hasCurrentMaster || !hasTiker) {
			String error = "";
			if (!hasNavigaton) {
				error = error + " Navigation url is null.";
			}
			if (!hasCurrentMaster) {
				error = error + " Current master url is null.";
			}
			if (!hasTiker) {
				error = error + " Tiker url is null.";
			}
			error = error + " stationProfile:" + stationProfile;
			showError(error);
		} else {
			loadNavigationControll(onLoadComplete);
			loadCurrentMaster(onLoadComplete);
			loadTicker(onLoadComplete, stationProfile.getRssHeadlines());	
		}		
	}
	
    /**
	 * Load navigation control and its menu images
	 * @param navigationLoaded
	 */
	public void loadNavigationControll(final LoadCompleteListener navigationLoaded) {	
		final StorageDAO localStorageDAO = storageDAO;
		// The navigation request uses the URL from the current stationProfile field, not the
		// profile passed to the caller.
		mirabexHttpUtils.getNavigationControlUrl(stationProfile.getNavigationControlUrl(), handlerWrapper, 	new DataCallback<NavigationControl>(){			
			@Override
			public void onReady(final NavigationControl data) {
				LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");
				
				if (data != null){				
					localStorageDAO.backupData(NavigationControl.class, data);
					navigationControllCounter = 0;
					// Three images are expected per item counted by getSizeWithoutAd. Example: a
					// result of 4 sets the counter to 12, and navigationLoaded fires after the
					// twelfth non-null image.
					navigationControllCounter = navigationControllCounter + data.getSizeWithoutAd() * 3;
					LogFactory.get().i(StationLoaderHelper.class, "NavigationControl counting = " + navigationControllCounter);
					if (data.getSize() == 0) {
						LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
					}
					downloadMenuImagesAndSliderMaster(data, navigationLoaded);
				} else {
					showError("loadNavigationControll: NavigationControl is null");					
				}					
			}

			@Override
			public void onError(Exception exception) {
				showError("Load Navigation Control: error ", exception);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				showError("Load Navigation Control: timeout " + exception.getMessage(), exception);							
			}								
		});	
	}

	/**
	 * Computes the menu button height, then on the executor loads the disabled, enabled and
	 * focused images of every non-ad menu item, counting completions down to navigationLoaded.
	 */
	private void downloadMenuImagesAndSliderMaster(final NavigationControl data, final LoadCompleteListener navigationLoaded) {
		final LoadImageComplete imageLoaded = new LoadImageComplete(){
            @Override
            public void onComplete(Object data, String imageName){
				// A null image reports an error without decrementing, so the counter cannot reach
				// zero and navigationLoaded is not called.
				if (data != null) {
					LogFactory.get().i(StationLoaderHelper.class, "Load `" + imageName + "` image finished = " + navigationControllCounter);
					navigationControllCounter--;
					finishLoad(navigationControllCounter, data, navigationLoaded);									
				} else {
					showError("image `" + imageName + "` not loaded");
				}									
        	}			
		};		
		handlerWrapper.post(new Runnable(){
			@Override
			public void run() {
				final Context localContext = context;
				// The bundled nav_menu drawable gives the aspect ratio; the height for the screen
				// width is derived from its bitmap size.
				BitmapDrawable menuBackground = ((BitmapDrawable)localContext.getResources().getDrawable(R.drawable.nav_menu));
				ImageSize size = new ImageSize(menuBackground.getBitmap().getWidth(), menuBackground.getBitmap().getHeight());
				// The width saved by SplashActivity is preferred, with the current display width
				// as fallback.
				int screenWidth = PreferenceManager.getDefaultSharedPreferences(localContext).getInt(SplashActivity.SHARED_SCREEN_WIDTH, 
						localContext.getResources().getDisplayMetrics().widthPixels);
				menuButtonHeight = size.calculateHeight(screenWidth);
				setMenuButtonHeight(menuButtonHeight); 
				final ArrayList<MenuItem> menuItems = data.getMenuItems();
				final ImageLoader localImageLoader = imageLoader;
				final ImageDecoder localImageDecoder = imageDecoder;
				getExecutor().execute(new Runnable(){
					@Override
					public void run() {
						// Iterates data.getSize() entries, including ad items, which are skipped
						// by name.
						for (int i = 0; i < data.getSize(); i++) {	
							if (handlerWrapper.getIsClosed()) {
								break;
							}											
							MenuItem item = menuItems.get(i);					
							if (!item.getName().equals("ad")) {
								String nameDisable = item.getName() + "_disabled";
								String nameEnable = item.getName() + "_enabled";
								String nameFocus = item.getName() + "_focused";
								// An item lacking any of its three URL and MD5 pairs aborts the
								// whole loop, leaving the counter above zero.
								boolean noDisabled = StringUtils.isEmpty(item.getDisabledUrl()) || StringUtils.isEmpty(item.getDisabledMd5());
								boolean noEnabled = StringUtils.isEmpty(item.getEnableUrl()) || StringUtils.isEmpty(item.getEnableMd5());
								boolean noFocus = StringUtils.isEmpty(item.getFocusUrl()) || StringUtils.isEmpty(item.getFocusMd5());							
								if (noDisabled || noEnabled || noFocus) {
									showError("downloadMenuImagesAndSliderMaster: wrong urls when load item=" + item);
									break;
								} else {										
									// Each state is loaded synchronously on the executor, also
									// prepared through MenuController.loadSimpleTrimDrawable, and
									// its result is then posted to imageLoaded under
									// "<name>_disabled", "_enabled" or "_focused".
									ImageLoader.ImageLoaderResult imageLoaderResultDisabled = localImageLoader.loadImage(item.getDisabledUrl(),
											nameDisable, item.getDisabledMd5(), true);
									MenuController.loadSimpleTrimDrawable(localContext, item.getDisabledUrl(), nameDisable,
											item.getDisabledMd5(), localImageLoader, localImageDecoder);
									handlerPost(imageLoaderResultDisabled, nameDisable, imageLoaded);
									ImageLoader.ImageLoaderResult imageLoaderResultEnabled = localImageLoader.loadImage(item.getEnableUrl(), 
											nameEnable, item.getEnableMd5(), true);
										MenuController.loadSimpleTrimDrawable(localContext, item.getEnableUrl(), nameEnable, item.getEnableMd5(), localImageLoader, localImageDecoder);					
									handlerPost(imageLoaderResultEnabled, nameEnable, imageLoaded);
									ImageLoader.ImageLoaderResult imageLoaderResultFocus = localImageLoader.loadImage(item.getFocusUrl(),
											nameFocus, item.getFocusMd5(), true);
									MenuController.loadSimpleTrimDrawable(localContext, item.getFocusUrl(), nameFocus, item.getFocusMd5(), localImageLoader, localImageDecoder);	
									handlerPost(imageLoaderResultFocus, nameFocus, imageLoaded);																
								}
							}
						}
					}					
				});	
			}			
		});
	}
	
	private void loadCurrentMaster(final LoadCompleteListener loadComplete) {
		final StorageDAO localStorageDAO = storageDAO;
		mirabexHttpUtils.getCurrentMaster(stationProfile.getCurrentUrl(), handlerWrapper, new DataCallback<CurrentMaster>(){			
			@Override
			public void onReady(CurrentMaster data) {
				if (data != null) {
					LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
					// Keeps the current master in the field and saves it, then persists its
					// ad-interstitial image settings under SHARED_CURRENT_MASTER_AD_INTERSTITAL
					// before notifying.
					currentMaster = data;
					localStorageDAO.backupData(CurrentMaster.class, data);
					AdInterstitialData interstitialData = new AdInterstitialData();
					interstitialData.setLoadComplete(true);
					interstitialData.setParameters(data.getAdInterstitialImageParameters());
					interstitialData.setPartnerId(data.getAdInterstitialImagePartnerId());
					interstitialData.setSiteId(data.getAdInterstitialImageSiteId());
					storageDAO.backupDataToPersistence(SHARED_CURRENT_MASTER_AD_INTERSTITAL, interstitialData);
					handlerPost(data, loadComplete);
				} else {
					showError("loadCurrentMaster: current master is null");
				}																				
			}

			@Override
			public void onError(Exception exception) {
				showError("loadCurrentMaster: onError", exception);						
			}	
			
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				showError("loadCurrentMaster: onTimeout", exception);			
			}
		});	
	}
	
	private void loadTicker(final LoadCompleteListener loadComplete, int rssHeadlines) {
		final StorageDAO localStorageDAO = storageDAO;
		// rssHeadlines from the profile is passed through with the ticker request.
		mirabexHttpUtils.getTicker(stationProfile.getRssUrl(), handlerWrapper, new DataCallback<Ticker>(){

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				showError("loadTicker: onTimeout", exception);																																
			}

			@Override
			public void onReady(Ticker data) {
				if (data != null) {
					LogFactory.get().i(StationLoaderHelper.class, "Ticker has loaded");
					localStorageDAO.backupData(Ticker.class, data);
					handlerPost(data, loadComplete);
				} else {
					showError("loadTicker: ticker is null");
				}		
			}

			@Override
			public void onError(Exception exception) {
				showError("loadTicker: onError", exception);			
			}	
			
		}, rssHeadlines);		
	}	

	/**
	 * Load settings is first app run
	 * @return
	 */
	public boolean getIsFirstAppRun() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_FIRST_APP_RUN, true);
	}

	public void setIsFirstAppRun(boolean newValue) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_IS_FIRST_APP_RUN, newValue).commit();
	}
		
	/**
	 * Works, if all needed items download - run on UI thread 
	 */	
	private void finishLoad(int counter, Object data, LoadCompleteListener loadComplete){
		if (counter <= 0) {
			handlerPost(data, loadComplete);			
		}
	}

	public void handlerPost(final Runnable runnable) {
		if (handlerWrapper != null) {
			handlerWrapper.post(runnable);
		}
	}
	
	/**
	 * Run listener on UI thread
	 * @param data
	 * @param listener
	 */
	public void handlerPost(final Object data, final LoadCompleteListener listener) {
		// Does nothing when the wrapper or the listener is null, so callers may pass a null
		// listener.
		if (handlerWrapper != null && listener != null) {
			handlerWrapper.post(new Runnable(){
				@Override
				public void run() {
					listener.onComplete(data);					
				}				
			});						
		}
	}
	
	public void handlerPost(final Object image, final String name, final LoadImageComplete listener) {
		if (handlerWrapper != null && listener != null) {
			handlerWrapper.post(new Runnable(){
				@Override
				public void run() {
					listener.onComplete(image, name);					
				}				
			});						
		}
	}	
	
	/**
	 * True only when the config property "multistation" is exactly "1"; the answer is cached for
	 * the helper's lifetime.
	 */
	public boolean isMultistation() {
		if (cachedIsMultistation == null) {
			cachedIsMultistation = new Boolean("1".equals(config.getProperty("multistation")));
		}
		return cachedIsMultistation;
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}

	public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
		this.mirabexHttpUtils = mirabexHttpUtils;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public ImageDecoder getImageDecoder() {
		return imageDecoder;
	}

	public void setImageDecoder(ImageDecoder imageDecoder) {
		this.imageDecoder = imageDecoder;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public StorageDAO getStorageDAO() {
		return storageDAO;
	}

	public void setStorageDAO(StorageDAO storageDAO) {
		this.storageDAO = storageDAO;
	}

	public LoadCompleteListener getAfterStationsFirstLoaded() {
		return afterStationsFirstLoaded;
	}

	public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded) {
		this.afterStationsFirstLoaded = afterStationsFirstLoaded;
	}

	public Runnable getOpenMainActivity() {
		return openMainActivity;
	}

	public void setOpenMainActivity(Runnable openMainActivity) {
		this.openMainActivity = openMainActivity;
	}

	public Runnable getOnShowErrorMessage() {
		return onShowErrorMessage;
	}

	public void setOnShowErrorMessage(Runnable onShowErrorMessage) {
		this.onShowErrorMessage = onShowErrorMessage;
	}

	public int getMenuButtonHeight() {
		return menuButtonHeight;
	}

	public void setMenuButtonHeight(int menuButtonHeight) {
		this.menuButtonHeight = menuButtonHeight;
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public LoadImageComplete getStationProfileImageLoaded() {
		return stationProfileImageLoaded;
	}

	public void setStationProfileImageLoaded(
			LoadImageComplete stationProfileImageLoaded) {
		this.stationProfileImageLoaded = stationProfileImageLoaded;
	}

	public MultistationMaster getMultistationMaster() {
		return multistationMaster;
	}

	public void setMultistationMaster(MultistationMaster multistationMaster) {
		this.multistationMaster = multistationMaster;
	}

	public Runnable getContinueStartMaster() {
		return continueStartMaster;
	}

	public void setContinueStartMaster(Runnable continueStartMaster) {
		this.continueStartMaster = continueStartMaster;
	}

	public Runnable getContinueStartMultistation() {
		return continueStartMultistation;
	}

	public void setContinueStartMultistation(Runnable continueStartMultistation) {
		this.continueStartMultistation = continueStartMultistation;
	}

	public CurrentMaster getCurrentMaster() {
		return currentMaster;
	}

	public void setCurrentMaster(CurrentMaster currentMaster) {
		this.currentMaster = currentMaster;
	}
	
	public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
		this.omnitureHelper = omnitureHelper;
	}

	/**
	 * Logs and then runs onShowErrorMessage directly on the calling thread, which for several
	 * callers is a background thread.
	 */
	private void showError(String message) {
		LogFactory.get().e(StationLoaderHelper.class, message);
		onShowErrorMessage.run();				
	}

	private void showError(String message, Exception exception) {
		LogFactory.get().e(StationLoaderHelper.class, message, exception);
		onShowErrorMessage.run();				
	}

	/**
	 * Disposes the wrapper so getIsClosed-based loops stop, then drops references to loaded data
	 * and collaborators.
	 */
	public void dispose() {
		handlerWrapper.dispoce();
		stationProfile = null;
		mirabexHttpUtils = null;
		imageLoader = null;
		config = null;
		context = null;
		multistationMaster = null;
		storageDAO = null;
		omnitureHelper = null;
		executor = null;				
	}
	
	public static String getLastStationProfileKey(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_KEY, null);
	}

	public static void setLastStationProfileKey(Context context, String key) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();			
	}
	
	public static String getLastStationProfileUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_URL, null);
	}

	public static void setLastStationProfileUrl(Context context, String url) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_URL, url).commit();	
	}
	
	public static boolean getIsInterstitialShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_INTERSTITIAL_SHOWN, false);
	}

	public static void setIsInterstitialShown(Context context, boolean isShown) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_IS_INTERSTITIAL_SHOWN, isShown).commit();		
	}
	
	public static boolean getSkipInterstitialAfterBackground(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND, false);
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any case and false for null or other
	 * text, so the catch is not reached for plain strings.
	 */
	public static void setSkipInterstitialAfterBackground(Context context, String skip) {
		boolean needSkip = false;
		try {
			needSkip = Boolean.parseBoolean(skip); 
		} catch (Exception ex) {
			LogFactory.get().e(StationLoaderHelper.class, "Incorrect Skip Interstitial Delay = " + skip, ex);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND, needSkip).commit();			
	}

	public static boolean getSkipInterstitial(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_SKIP_INTERSTITIAL, false);
	}

	public static void setSkipInterstitial(Context context, String skip) {
		boolean needSkip = false;
		try {
			needSkip = Boolean.parseBoolean(skip); 
		} catch (Exception ex) {
			LogFactory.get().e(StationLoaderHelper.class, "Incorrect Background Skip Interstitial Delay = " + skip, ex);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_SKIP_INTERSTITIAL, needSkip).commit();			
	}
	
	public static long getShowInterstitialDelay(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_SHOW_INTERSTITIAL_DELAY, 0);
	}

	/**
	 * Long.parseLong throws on null or non-numeric text; the catch then logs and stores 0.
	 * Example: "1500" stores 1500, "abc" stores 0.
	 */
	public static void setShowInterstitialDelay(Context context, String delayString) {
		long delay = 0;
		try {
			delay = Long.parseLong(delayString); 
		} catch (Exception ex) {
			LogFactory.get().e(StationLoaderHelper.class, "Incorrect Show Interstitial Delay = " + delayString, ex);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SHARED_SHOW_INTERSTITIAL_DELAY, delay).commit();			
	}

	/**
	 * Receives loaded data on the handler; some network failures deliver null.
	 */
	public interface LoadCompleteListener {
		public void onComplete(Object data);
	}

	/**
	 * Receives an image result or null together with the name it was loaded under, such as
	 * "splash.png".
	 */
	public interface LoadImageComplete {
		public void onComplete(Object data, String name);
	}

}
