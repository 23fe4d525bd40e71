/*
 * Runs the station's main player screen. onCreate reads the alarm flags from the launching intent
 * and may hold a partial wake lock. It then queues layout sizing, the current-item slider, the ad
 * banner and the ticker, sets up the menu, player and timer banner, and registers four broadcast
 * receivers. Station data, menu data, current-item data, ticker and alarm state are read from and
 * written to storageDAO in onLoad, onRestore and onSave. Current-item polling starts only once
 * both resume() and the slider setup have run. Choosing a new station starts a fresh copy of this
 * activity and finishes the old one.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.controllers.TickerController;
import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentMasterUIAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.UiCalculations;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class MainActivity extends BaseAdActivityGroup {

	public static final String SHARED_START_BACKGROUND = "SHARED_START_BACKGROUND";

	public static final String SHARED_WAS_GO_BACKGROUND = "SHARED_WAS_GO_BACKGROUND";

	public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";


	/**
	 * Delay in milliseconds, here 5 seconds, before updateStationProfile starts its background
	 * fetch of a newer station profile.
	 */
	private static final int GET_NEW_STATION_PROFILE = 5000;

	/**
	 * Count of per-part "sms_sent" broadcasts received for the message being sent; it is reset to
	 * 0 once all parts have reported.
	 */
	private int sentSmsParts = 0;
	/**
	 * Set when any part of the current message reports a result other than RESULT_OK, so one
	 * failed part makes the whole message count as failed.
	 */
	private boolean sentSmsWithError = false;
	public static final String ATN_TYPE = "action_type";
	public static final String ATN_URL = "action_url";
	public static final String IMG_URL = "img_url";
	public static final String IMG_MD5 = "img_md5";
	public static final String LINE1 = "line1";
	public static final String LINE2 = "line2";

	public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED =
			"com.tunekast3.sliderOrCurrentMasterItemClicked";

	public static final String EXTRA_START_ONE_MINUTE_BEFORE = "EXTRA_START_ONE_MINUTE_BEFORE";
	public static final String ACTION_CAR_MODE_CLOSED = "com.tunekast3.actionCarModeClosed";

	public static final String TYPE_CAR_MODE = "CarMode";

	public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";

	public static final String EXTRA_START_AND_PLAY_ALARM = "EXTRA_START_AND_PLAY_ALARM";

	/**
	 * Set only just before this activity replaces itself after a station choice; onDestroy then
	 * leaves the running-instance flag and the player controller to the new copy.
	 */
	boolean CloseFromMultistationNotCloseAudioService;

	private StationProfile stationProfile;
	/**
	 * Profile written by onSave; it starts as the loaded profile and is replaced by the one
	 * fetched in updateStationProfile, while stationProfile itself keeps driving the current UI.
	 */
	private StationProfile stationProfileForSave;
	private NavigationControl navigationControl;
	private CurrentMaster currentMaster;
	private Ticker ticker;
	private ViewSwitchController currentMasterController;
	private TickerController tickerController;
	private MenuController menuController;
	private CurrentMasterFactory currentMasterFactory;

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Set by onLoad and cleared by the first updateStationProfile call after it, so each load
	 * triggers at most one background refresh.
	 */
	private boolean needReloadStationProfile = false;

	private IntentFilter carModeClosedIntentFilter;
	private TunekastReceiver carModeClosedReceiver;

	private TunekastReceiver sliderOrCurrentMasterBroadcastReceiver;
	private TunekastReceiver menuBroadcastReceiver;
	private TunekastReceiver smsBroadcastReceiver;
	private IntentFilter sliderOrCurrentMasterIntentFilter;
	private IntentFilter menuIntentFilter;

	@InjectView(R.id.mainLayout)
	private RelativeLayout mainLayout;

	@InjectView(R.id.playerFrame)
	private RelativeLayout playerFrame;

	@InjectView(R.id.currentMasterLayout)
	private RelativeLayout currentMasterLayout;

	@InjectView(R.id.currentMasterViewSwitcher)
	private ViewSwitcher currentViewSwitcher;

	@InjectView(R.id.menuFrame)
	private FrameLayout menuFrameLayout;

	@InjectView(R.id.backingMainLayout)
	private RelativeLayout backingMainLayout;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adView;

	@InjectView(R.id.admarvel_view_layout)
	private RelativeLayout adLayout;

	@InjectView(R.id.admarvel_view_layout_background)
	private RelativeLayout adViewLayoutBackground;

	@InjectView(R.id.ticker_frame)
	private FrameLayout tickerFrame;

	@InjectView(R.id.timerLayout)
	public RelativeLayout timerLayout;

	@InjectView(R.id.timerTextViewLabel)
	public TextView timerTextLabel;

	@InjectView(R.id.timerTextViewTimer)
	public TextView timerTextTimer;

	@InjectView(R.id.timerTextViewHint)
	public TextView timerTextHint;

	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private CurrentPlayingPollingController currentMasterPollingController;

	@Inject
	private CurrentMasterModelAdapter currentMasterModelAdapter;

	@Inject
	private CurrentMasterUIAdapter currentMasterUIAdapter;

	private MetadataChangedReceiver metadataChangedReceiver;

	@Inject
	private DownloadServiceAccessor downloadServiceAccessor;

	/**
	 * These two flags form a handshake between resume() and the slider setup in
	 * initializeCurrentMasterUi; whichever of them runs second starts current-item polling.
	 */
	private boolean topSliderReady;
	private boolean resumed;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Both heights are computed in initializeSizesUi and read by initializeCurrentMasterUi; both
	 * steps are posted to mainLayout in that order, so the sizes are set before the factory reads
	 * them.
	 */
	private int resultCurrentMasterImageHeight;

	private int resultNowPlayingHeight;

	/**
	 * Runs on its own java.util.Timer thread; it is null whenever no banner refresh is scheduled,
	 * and cancelAdBannerTimer keeps it that way.
	 */
	private Timer adBannerTimer;

	@Inject
	private MediaServiceFacade mediaServiceFacadeForStopAudioFromMultistation;

	private AlarmSetup alarmSetup;

    private TimerViewSetup timerViewSetup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timerViewSetup = new TimerViewSetup(MainActivity.this);

		//init alarmSetup
		if (getIntent() != null) {
			// A missing extra counts as false, so only a launch that asks for the alarm marks it
			// as external and asks for the radio to play.
			alarmSetup.setAlarmSetExternal(getIntent().getBooleanExtra(EXTRA_START_AND_PLAY_ALARM,
                                                                          false));
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);

		}

		//init wakelock
		if ((alarmSetup.isAlarmSetExternal()) ||
				(stateController.isCalledForPreAlarm())) {
			// Releases any lock still held before a new one replaces the reference, so an earlier
			// lock is not left held.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
			                                                                                 "MainActivity");
			// With reference counting off, one release() frees the lock however many times
			// acquire() has run.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}

		//save alarm
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		// Registered before the UI setup below because initializeCurrentMasterUi later hands this
		// receiver to the current-item factory and UI adapter.
		metadataChangedReceiver = new MetadataChangedReceiver();
		metadataChangedReceiver.registerReceiver(this, new IntentFilter("MetadataReceived"));

		// Cleared on each create so a fresh copy starts out owning the player controller and the
		// running-instance flag.
		CloseFromMultistationNotCloseAudioService = false;

		downloadServiceAccessor.initialize();

		// Must come before initializeCurrentMasterUi: both post to mainLayout, and the sizing
		// runnable has to fill resultNowPlayingHeight and resultCurrentMasterImageHeight before
		// the factory reads them.
		initializeSizesUi();

		showFirstStartOverlay();

		initializeCurrentMasterUi();

		initializeMenuUi();

		initializeAudioService();

		initializeAdUi();

		initializeSliderAndTicker();

		initializeTimerUi();

		// Each receiver is created lazily by its getter; unregistreAllReceivers in onDestroy uses
		// the same getters, so it finds these same instances.
		registerSliderReceiver();
		registerMenuReceiver();
		registerSmsReceiver();
		registerCarModeClosedReceiver();
	}

	/**
	 * Fills the timer banner with either a shutdown countdown or the time left until the
	 * pre-alarm, hides it when neither applies, and makes the banner and its three text views open
	 * AlarmActivity on tap.
	 */
	private void initializeTimerUi() {
		View.OnClickListener openAlarmSetupListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmSetup(MainActivity.this);
			}
		};
		timerLayout.setOnClickListener(openAlarmSetupListener);
		timerTextHint.setOnClickListener(openAlarmSetupListener);
		timerTextLabel.setOnClickListener(openAlarmSetupListener);
		timerTextTimer.setOnClickListener(openAlarmSetupListener);

		boolean shutdownNeedShow = false;
        long delta = 0l;
        int minute = 0;
        int second = 0;
		String timerMessage = "";
		String hintMessage = "";
		String labelMessage = "";
        // A shutdown delay of -1 means no shutdown is scheduled; onLoad always writes -1, so a
        // fresh load starts with the shutdown part hidden.
        if (alarmSetup.getShutdownDelay() == -1) {
            shutdownNeedShow = false;
        } else if ( (( delta =  Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime()) > 0)) {
            // Reached only when the stored set time lies in the past; delta is the time elapsed
            // since then.
            shutdownNeedShow = true;
            // Once the elapsed time passes the delay, the set time is moved to now and saved, and
            // the shown value is capped at the delay.
            if (delta > alarmSetup.getShutdownDelay()) {
                alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                delta = alarmSetup.getShutdownDelay();
            }
            // Milliseconds become minutes and seconds, for example 125000 ms gives 125 s, shown as
            // 2 and 5.
            int totalSeconds = (int) (delta/1000);
            minute = totalSeconds / 60;
            second = totalSeconds % 60;
            timerMessage = String.format(getString(R.string.main_timer_shutdown_timer), minute, second);
            hintMessage = getString(R.string.main_timer_shutdown_hint);
            labelMessage = getString(R.string.main_timer_shutdown_label);

        }

		//show prealarm
		boolean alarmNeedShow = false;
        // An alarm set in settings or one passed in by the launching intent both turn the
        // countdown on.
        if ((!alarmSetup.isAlarmSet()) &&
                (!alarmSetup.isAlarmSetExternal())) {
            alarmNeedShow = false;
        } else {
            alarmNeedShow = true;
            // Works out the time until the next pre-start time as a time-of-day value: set today's
            // pre-start time, push it to tomorrow if already past, then subtract the current hour,
            // minute, second and millisecond.
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarAlarm = Calendar.getInstance();
            calendarAlarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
            calendarAlarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
            calendarAlarm.set(Calendar.SECOND, 0);
            calendarAlarm.set(Calendar.MILLISECOND, 0);
            // For example at 22:30 with a 06:00 pre-start, today's 06:00 has passed, so tomorrow's
            // is used.
            if (calendarNow.after(calendarAlarm)) {
                calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Continuing the example at 22:30:15: 06:00 minus 22 h, 30 min and 15 s leaves
            // 07:29:45, and adding a minute gives 07:30:45, shown as 7 hours 30 minutes.
            calendarAlarm.add(Calendar.HOUR_OF_DAY, - calendarNow.get(Calendar.HOUR_OF_DAY));
            calendarAlarm.add(Calendar.MINUTE, - calendarNow.get(Calendar.MINUTE));
            calendarAlarm.add(Calendar.SECOND, - calendarNow.get(Calendar.SECOND));
            calendarAlarm.add(Calendar.MILLISECOND, - calendarNow.get(Calendar.MILLISECOND));
            // The extra minute rounds up the seconds that the hour-and-minute display drops.
            calendarAlarm.add(Calendar.MINUTE, 1);

            int hour = 0;
            minute = 0;
            hour = calendarAlarm.get(Calendar.HOUR_OF_DAY);
            minute = calendarAlarm.get(Calendar.MINUTE);

            timerMessage = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);
            hintMessage = getString(R.string.main_timer_alarm_hint);
            labelMessage = getString(R.string.main_timer_alarm_label);
        }

        //if one of need shown
        if (!alarmNeedShow && !shutdownNeedShow) {
            // Hidden with GONE so the banner takes no room when there is nothing to count down.
            timerLayout.setVisibility(View.GONE);
        } else {
            timerLayout.setVisibility(View.VISIBLE);

            // The text views are filled for whichever is active. If both are, the alarm strings
            // were computed last and are the ones shown.
            if(shutdownNeedShow || alarmNeedShow) {
                timerTextLabel.setText(labelMessage);
                timerTextTimer.setText(timerMessage);
                timerTextHint.setText(hintMessage);
            }
            // timerViewSetup is posted here and again in resume(), so the banner is refreshed in
            // both paths.
            if (handlerWrapper != null) {
                handlerWrapper.post(timerViewSetup);
            }
        }
	}

	/**
	 * Opens the alarm and shutdown settings screen; it is the target of every timer-banner tap.
	 */
	public void openAlarmSetup(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AlarmActivity.class);
		MirabexAppUtils.openActivity(context, AlarmActivity.class, intent);
	}


	/**
	 * Request code 300 is matched in onActivityResult, where result code 600 signals that a
	 * station was chosen.
	 */
	public void openMultiStations(Context context) {
		// show screen of station selection
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.putExtra("is_first", false);
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request or result, or a null data intent, leaves this screen as it is.
		if (requestCode == 300
				&& resultCode == 600) {
			if (data != null) {
				// start selected station
				Intent stationIntent = new Intent(MainActivity.class.toString());
				stationIntent.setClass(getApplicationContext(), MainActivity.class);
				if (data.getExtras() != null) {
					stationIntent.putExtras(data.getExtras());
				}


				// Playback is stopped before the switch because the new copy finds the player
				// controller already initialised and only shows it as stopped.
				mediaServiceFacadeForStopAudioFromMultistation.stop(false);
				mediaServiceFacadeForStopAudioFromMultistation.stopNative(false);
				// Must be set before clean() and finish() so that the onDestroy of this copy skips
				// clearing the running-instance flag and disposing the player controller.
				CloseFromMultistationNotCloseAudioService = true;
				clean();
				startActivity(stationIntent);
				finish();
			}

		}
	}

	/**
	 * Tears down in dependency order: running-state flag and background timer, receivers, ad
	 * views, player (unless handed over), wake lock and controllers, then the handler, and only
	 * then drops references before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {

		// A copy replaced after a station choice leaves the flag to the new one, which is running.
		if (!CloseFromMultistationNotCloseAudioService) {
			MirabexAppUtils.setRunningInstance(this, false);
		}
		MirabexAppUtils.destroyRadioInBackgroundTimer();

		if (metadataChangedReceiver != null) {
			metadataChangedReceiver.unregisterReceiver(this);
		}

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		// The player controller is disposed only on a real exit; after a station switch the new
		// copy keeps using it.
		if (audioUiController != null && !CloseFromMultistationNotCloseAudioService) {
			audioUiController.dispose();
		}

		if (interstitialController != null) {
			interstitialController.dispose();
			interstitialController = null;
		}

		unregistreAllReceivers();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// clean() may already have run from onActivityResult; each step in it is null-guarded, so
		// a second call finds nothing left to dispose.
		clean();

		// Disposed after clean() and the receivers, since controllers and receivers may still post
		// to it until they are stopped.
		handlerWrapper.dispoce();

		mirabexHttpUtils = null;

		wakeLock = null;

		mediaServiceFacadeForStopAudioFromMultistation = null;

		currentMasterAtlasCache = null;

		imageLoader = null;
		imageDecoder = null;
		currentMasterPollingController = null;
		currentMasterModelAdapter = null;
		currentMasterUIAdapter = null;
		metadataChangedReceiver = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		currentMaster = null;
		ticker = null;
		currentMasterController = null;
		tickerController = null;
		menuController = null;
		currentMasterFactory = null;
		sliderOrCurrentMasterBroadcastReceiver = null;
		menuBroadcastReceiver = null;
		smsBroadcastReceiver = null;
		sliderOrCurrentMasterIntentFilter = null;
		menuIntentFilter = null;
		adBannerTimer = null;
		alarmSetup = null;
        timerViewSetup = null;

		super.onDestroy();

		LogFactory.get().i(MenuController.class, "Main activity... destroy end");
	}

	/**
	 * Disposes the menu, ticker and current-item controllers and nulls them, so repeated calls are
	 * harmless.
	 */
	private void clean() {
		if (menuController != null) {
			menuController.dispose();
			menuController = null;
		}

		if (tickerController != null) {
			tickerController.dispose();
			tickerController = null;
		}

		if (currentMasterFactory != null) {
			currentMasterFactory.dispose();
			currentMasterFactory = null;
		}
		getIntent().putExtras(new Bundle());
		System.gc();
	}

	/**
	 * Starts the external alarm: swaps any held lock for a partial wake lock that ends by itself
	 * after AlarmSetup.LOCK_BEFORE_ALARM_DELAY, then opens the alarm screen with the station's
	 * alarm URL.
	 */
	void runAlarm() {

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
		                                                                                 "MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(AlarmSetup.LOCK_BEFORE_ALARM_DELAY);
		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
	}

	/**
	 * True while the car-mode screen is up; resume() then skips the ad banner, and the
	 * car-mode-closed receiver clears it and restarts the banner.
	 */
	private boolean isCarModeShown = false;

	public void setCarModeShown(boolean isCarModeShown) {
		this.isCarModeShown = isCarModeShown;
	}

	public boolean isCarModeShown() {
		return isCarModeShown;
	}

	@Override
	protected void resume() {
        // Reloads the alarm state each time, since AlarmActivity may have changed it while this
        // screen was in the background.
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        handlerWrapper.post(timerViewSetup);
        if (!isCarModeShown) {
			startAdBannerTimer();
		}
		// An external alarm that has not played yet takes over the resume: the alarm screen opens
		// and super.resume() is skipped for this pass.
		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
			runAlarm();
		} else {
			// Without a pending alarm, the wake lock from onCreate or runAlarm is no longer
			// needed.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			startAdInterstitialTimer(false);
			super.resume();
		}
		// Posted rather than run at once so it runs after work already queued on the handler;
		// polling starts here only if the slider setup finished first.
		handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				resumed = true;
				if (topSliderReady) {
					currentMasterPollingController.start(currentMasterModelAdapter,
					                                     currentMasterUIAdapter,
					                                     true);
				}
			}
		});
		// Runs on every resume but fetches only after onLoad has set needReloadStationProfile.
		updateStationProfile();
	}

	private void showFirstStartOverlay() {
		// The stored flag is false before the first run; it is written true before the overlay is
		// shown, so the overlay appears once per install and a tap hides it.
		boolean showOverlay = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED",
		                                             false);
		if (!showOverlay) {
			preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED",
			                              true).commit();
			final View layout = findViewById(R.id.main_first_start_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
		} else {
			findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * After a 5-second delay a new thread fetches the station profile. If that succeeds the data
	 * goes to temporary storage under the last station key, the interstitial settings are updated,
	 * and on the handler stationProfileForSave is replaced so the next onSave writes it.
	 */
	private void updateStationProfile() {
		if (needReloadStationProfile) {
			needReloadStationProfile = false;
			handlerWrapper.postDelayed(new Runnable() {

				@Override
				public void run() {
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
							DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
								@Override
								public void onTimeout(SocketTimeoutException ex) {
									LogFactory.get().e(MainActivity.class,
									                   "can`t get new StationProfile, timeout.",
									                   ex);
								}

								@Override
								public void onReady(final StationProfile data) {
									if (data != null) {
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class,
										                   "Update Station Profile for: " + key);
										// Stored under the same key that onRestore reads, so a
										// later restore uses the refreshed profile.
										storageDAO.backupDataToTemp(key, data);
										StationLoaderHelper.setShowInterstitialDelay(MainActivity.this,
										                                             data.getAdInerstitialDelay());

										StationLoaderHelper.setSkipInterstitial(MainActivity.this,
										                                        data.getAdInerstitialSkip());

										StationLoaderHelper.setSkipInterstitialAfterBackground(MainActivity.this,
										                                                       data.getAdInerstitialBackgroundSkip());

										// The field assignment and the app-start call go back
										// through handlerWrapper instead of running on the fetch
										// thread.
										handlerWrapper.post(new Runnable() {

											@Override
											public void run() {
												stationProfileForSave = data;
												omnitureHelper.onAppStart(MainActivity.this,
												                          data.getCallSign());
											}
										});
									}
								}

								@Override
								public void onError(Exception ex) {
									LogFactory.get().e(MainActivity.class,
									                   "can`t get new StationProfile, error.",
									                   ex);
								}
							};

							// With no stored URL the generic profile request is used; otherwise
							// the URL-based request that skips current-item setup.
							if (TextUtils.isEmpty(url)) {
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							} else {
								mirabexHttpUtils.getStationProfileNoInitMaster(url,
								                                               handlerWrapper,
								                                               callback);
							}

						}
					});

					t.start();
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}

	/**
	 * Stops the banner timer at once; polling is stopped on the handler, and resumed is cleared
	 * there, so resume() must set it again before polling restarts.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cancelAdBannerTimer();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");
		handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				currentMasterPollingController.finish();
				resumed = false;
			}
		});
	}

	/**
	 * Back is turned into a choice: keep playing in the background, exit the app, or cancel.
	 */
	@Override
	public void onBackPressed() {
		showContinueInBackgroundDialog();
	}

	/**
	 * Initialize views and layouts but compute all required sizes.
	 */
	private void initializeSizesUi() {

		// Runs after layout so measured sizes exist. The current-item area is square (height
		// equals width); the block below it holds now-playing, ad and ticker and is placed by how
		// much height is left over beside the player.
		mainLayout.post(new Runnable() {
			@Override
			public void run() {

				// Stored screen sizes are the defaults, and the smaller of stored and measured
				// value is kept, so the layout never exceeds the current view.
				int screenHeight = preferences.getInt("SHARED_SCREEN_HEIGHT",
				                                      mainLayout.getMeasuredHeight());

				int screenWidth = preferences.getInt("SHARED_SCREEN_WIDTH",
                                                     mainLayout.getMeasuredWidth());

				if (mainLayout.getMeasuredHeight() < screenHeight)
					screenHeight = mainLayout.getMeasuredHeight();

				if (mainLayout.getMeasuredWidth() < screenWidth)
					screenWidth = mainLayout.getMeasuredWidth();

                // Without ad sizes the ad strip gets zero height, and the ad margins below then
                // collapse onto the ticker.
                Vector2i adSizes = UiCalculations.getOrCalcAdViewSizes(currentMaster, MainActivity.this, false);
                if (adSizes == null) {
                    adSizes = new Vector2i(screenWidth, 0);
                }

                int nowHeight = (int) getResources().getDimension(R.dimen.current_item_layout_height);
                int tickerHeight = (int) getResources().getDimension(R.dimen.ticker_height);
				int currentMasterHeight = screenWidth;

                Vector2i playerSizes = UiCalculations.getOrCalcPlayerSize(MainActivity.this, false);
                int playerTopPadding = (int) getResources().getDimension(R.dimen.player_radio_top_padding);

				// Height left after the square area and the player with its top padding, for
				// example 1280 - 720 - (200 + 20) = 340.
				int delta = screenHeight - currentMasterHeight - (playerSizes.y + playerTopPadding);

                // With an ad height of 50, now-playing 60 and ticker 40 the block is 150.
                final int blockHeight = adSizes.y + nowHeight + tickerHeight;
				final int resultCurrentMasterHeight;
				final int resultAdTopMarigin;
				final int resultTickerTopMariginHeight;
                int resultBackingHeight;
                resultCurrentMasterImageHeight = currentMasterHeight;
				// Everything fits below the square: with delta 340 the area grows to 780, the ad
				// starts at 780, the ticker at 830, and the backing behind the ad is 150 - 40 =
				// 110.
				if (delta > blockHeight) {
					resultCurrentMasterHeight = currentMasterHeight + nowHeight;
					resultNowPlayingHeight = nowHeight;
					resultAdTopMarigin = resultCurrentMasterHeight;
					resultTickerTopMariginHeight = resultAdTopMarigin + adSizes.y;
                    resultBackingHeight = blockHeight - tickerHeight;
				} else if (delta <= 0) {
					// No spare height: the whole block overlays the square's bottom, for example
					// ad top 720 - 150 + 60 = 630, ticker 680, no backing.
					resultCurrentMasterHeight = currentMasterHeight;
					resultNowPlayingHeight = blockHeight;
					resultAdTopMarigin = currentMasterHeight - blockHeight + nowHeight;
					resultTickerTopMariginHeight = resultAdTopMarigin + adSizes.y;
                    resultBackingHeight = 0;
				} else {
					resultCurrentMasterHeight = currentMasterHeight;
					// Partial room: the block is pushed up into the square by the part that
					// doesn't fit, blockHeight - delta.
					int allTopMarigin = currentMasterHeight - (blockHeight - delta);
					resultBackingHeight = delta;
					// If the overlap is smaller than the now-playing row, for example delta 100
					// gives 50 < 60, only the ad and ticker sit below: ad at 720, ticker at 770.
					if ((allTopMarigin + nowHeight) > currentMasterHeight) {
						resultNowPlayingHeight = nowHeight;
						resultAdTopMarigin = currentMasterHeight;
						resultTickerTopMariginHeight = resultAdTopMarigin + adSizes.y;
					} else {
						// Otherwise the overlap becomes the now-playing height, for example delta
						// 50 gives 100, with ad top 720 - 100 + 60 = 680 and ticker 730.
						resultNowPlayingHeight = blockHeight - delta;
						resultAdTopMarigin = (currentMasterHeight - resultNowPlayingHeight) + nowHeight;
						resultTickerTopMariginHeight = resultAdTopMarigin + adSizes.y;
					}
				}
				currentMasterLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				                                             ViewGroup.LayoutParams.MATCH_PARENT,
				                                             resultCurrentMasterHeight));

                RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adViewLayoutBackground.getLayoutParams();
                adLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                adLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adLayoutParams.topMargin = resultAdTopMarigin;
				adViewLayoutBackground.setLayoutParams(adLayoutParams);

                adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
				adLayoutParams.width = screenWidth;
                adLayoutParams.height = adSizes.y;
                adLayout.setLayoutParams(adLayoutParams);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                            tickerHeight);
                layoutParams.topMargin = resultTickerTopMariginHeight;
				tickerFrame.setLayoutParams(layoutParams);

                View view = findViewById(R.id.ticker_ad_backing);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               resultBackingHeight);
                layoutParams.topMargin = resultAdTopMarigin;
                view.setLayoutParams(layoutParams);

                // The first-start hint views are placed relative to the result: the tap hint
                // halfway down to the ad, and the RSS hint ending at the ticker's top.
                int margin = resultAdTopMarigin / 2;
                view = findViewById(R.id.main_first_start_tap_to_continue);
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = margin;
                view.setLayoutParams(layoutParams);

                view = findViewById(R.id.main_start_rss);
                margin = resultTickerTopMariginHeight - view.getMeasuredHeight();
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = margin;
                view.setLayoutParams(layoutParams);


                view = findViewById(R.id.main_first_start_mute);
                // The mute and station-site hints sit at 16% and 70% of the player height from the
                // bottom.
                margin = (int) (playerSizes.y * 0.16f);
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.bottomMargin = margin;
                view.setLayoutParams(layoutParams);

                view = findViewById(R.id.main_first_start_staton_site);
                margin = (int) (playerSizes.y * 0.7f);
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.bottomMargin = margin;
                view.setLayoutParams(layoutParams);
			}
		});
	}

	private void registerMenuReceiver() {
		getMenuBroadcastReceiver().registerReceiver(this, getMenuIntentFilter());
	}

	/**
	 * Created on first use and kept, so registering and unregistering work on the same instance.
	 */
	private TunekastReceiver getMenuBroadcastReceiver() {
		if (menuBroadcastReceiver == null) {
			menuBroadcastReceiver = new MenuBroadcastReceiver(this,
					omnitureHelper);
		}
		return menuBroadcastReceiver;
	}

	private IntentFilter getMenuIntentFilter() {
		if (menuIntentFilter == null) {
			menuIntentFilter = new IntentFilter();
			menuIntentFilter.addAction("com.tunekast3.menuItemClicked");
		}
		return menuIntentFilter;
	}

	// CARMODE BEGIN

	private TunekastReceiver getCarModeClosedReceiver() {
		// Lazily built, like the other receivers, so onDestroy's unregister reaches the instance
		// registered in onCreate.
		if (carModeClosedReceiver == null) {
			carModeClosedReceiver = new TunekastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
						String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
						// Only a car-mode type of "CarMode" counts; any other or missing type
						// leaves the banner off.
						if (!TextUtils.isEmpty(type) && TYPE_CAR_MODE.equals(type)) {
							// The flag change and banner restart run through the handler rather
							// than in onReceive.
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									isCarModeShown = false;
									startAdBannerTimer();
								}
							});
						}
					}
				}
			};
		}

		return carModeClosedReceiver;
	}

	private IntentFilter getCarModeClosedIntentFilter() {
		if (carModeClosedIntentFilter == null) {
			carModeClosedIntentFilter = new IntentFilter();
			carModeClosedIntentFilter.addAction(ACTION_CAR_MODE_CLOSED);
		}

		return carModeClosedIntentFilter;
	}

	private void registerCarModeClosedReceiver() {
		getCarModeClosedReceiver().registerReceiver(this, getCarModeClosedIntentFilter());
	}

	// CARMODE END

	private void unregistreAllReceivers() {
		// Each getter builds a receiver if none exists, so none of these calls deals with a null
		// field.
		getSliderOrCurrentMasterBroadcastReceiver().unregisterReceiver(this);
		getMenuBroadcastReceiver().unregisterReceiver(this);
		getSmsBroadcastReceiver().unregisterReceiver(this);
		getCarModeClosedReceiver().unregisterReceiver(this);
	}

	@Override
	protected void onLoad() {
		super.onLoad();

		// Loads the profile from permanent storage, copies it into stationProfileForSave, and
		// builds the ticker from its RSS headlines.
		stationProfile = storageDAO.restoreDataWithParam(StationProfile.class,
		                                                                   false);
		stationProfileForSave = stationProfile;
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		currentMaster = storageDAO.restoreData(CurrentMaster.class);
		ticker = storageDAO.restoreDataWithParam(Ticker.class,
		                                                  stationProfile.getRssHeadlines());
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        // Any shutdown countdown is dropped on load and saved that way, so initializeTimerUi hides
        // the shutdown part.
        alarmSetup.setShutdownDelay(-1);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);
		needReloadStationProfile = true;
	}

	@Override
	protected void onSave() {
		super.onSave();

		// The profile is stored in temporary storage under the last station key, where onRestore
		// and updateStationProfile use the same key.
		storageDAO.backupDataToTemp(StationLoaderHelper.getLastStationProfileKey(this),
		                            stationProfileForSave);
		storageDAO.backupData(NavigationControl.class, navigationControl);
		storageDAO.backupData(CurrentMaster.class, currentMaster);
		storageDAO.backupData(Ticker.class, ticker);
	}

	@Override
	protected void onRestore() {
		super.onRestore();

		// Unlike onLoad, the profile comes from temporary storage, and its interstitial settings
		// are copied into adInterstitialData.
		stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class,
		                                                                           StationLoaderHelper.getLastStationProfileKey(this),
		                                                                           false);

		adInterstitialData.copyParamsFromProfile(stationProfile);
		stationProfileForSave = stationProfile;
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		currentMaster = storageDAO.restoreData(CurrentMaster.class);
		ticker = storageDAO.restoreDataWithParam(Ticker.class,
		                                                  stationProfile.getRssHeadlines());
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
	}

	/**
	 * Built once on the first ad request and reused for later requests.
	 */
	private AdMarvelView.AdMarvelViewListener adMarvelViewListener = null;

	private void initializeAdUi() {

		// Posted to mainLayout, so a call from the banner's Timer thread still reaches the ad view
		// on the thread that drew the layout.
		mainLayout.post(new Runnable() {

			@Override
			public void run() {
				// An ad is requested only when current-item data exists and has both an ad width
				// and height.
				if (currentMaster != null && !TextUtils.isEmpty(currentMaster.getAdWidth()) &&
						!TextUtils.isEmpty(currentMaster.getAdHeight())) {
					if (adMarvelViewListener == null) {
						adMarvelViewListener = adMarvelFactory.createAdViewListener(null, null, "MainActivity");
					}
					ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();

					adViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					adViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					adView.setLayoutParams(adViewLayoutParams);

					adView.setListener(adMarvelViewListener);
					adView.setEnableAutoScaling(true);
					// The same extra parameters go to the factory and to the request itself.
					Map<String, Object> additionalInfo = MirabexAppUtils.createMapFromAdParameters(
							currentMaster.getAdParameters());
					adMarvelFactory.setAdditionalParams(additionalInfo);
					adView.requestNewAd(additionalInfo, currentMaster.getAdPartherId(),
					                    currentMaster.getAdSiteId(), MainActivity.this);
				}
			}
		});
	}

	private void startAdBannerTimer() {
		// Requests an ad right away, then schedules repeats.
		initializeAdUi();
		// Cancelling first leaves adBannerTimer null, so the check below depends only on the poll
		// value.
		cancelAdBannerTimer();
		if ((adBannerTimer == null) && (currentMaster != null) &&
				(!TextUtils.isEmpty(currentMaster.getAdPoll()))) {
			// The poll value is in seconds, for example "30" gives a first refresh after 30000 ms
			// and then every 30000 ms; a non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			final long startAdPoll = Long.valueOf(currentMaster.getAdPoll()) * 1000;
			adBannerTimer = new Timer("MainAdBannerTimer");
			adBannerTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if ((currentMaster != null)
							&& !TextUtils.isEmpty(currentMaster.getAdPoll())) {
						final long nowAdPoll = Long.valueOf(currentMaster.getAdPoll()) * 1000;
						// A changed poll interval restarts the timer with the new period;
						// otherwise the banner is just re-requested.
						if (nowAdPoll != startAdPoll) {
							startAdBannerTimer();
						} else {
							initializeAdUi();
						}
					} else {
						initializeAdUi();
					}

				}
			}, startAdPoll, startAdPoll);
		}
	}

	/**
	 * Called from onPause and before each reschedule; afterwards no refresh task remains
	 * scheduled.
	 */
	public void cancelAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	private void initializeSliderAndTicker() {

		// Posted so the ticker is built after layout, when tickerFrame's position from
		// initializeSizesUi has been applied.
		backingMainLayout.post(new Runnable() {

			@Override
			public void run() {
				initializeTickerUi();

			}
		});
	}

	private void initializeCurrentMasterUi() {
		// Without current-item data no slider is built and topSliderReady stays false, so polling
		// never starts.
		if (currentMaster != null) {
			mainLayout.post(new Runnable() {

				@Override
				public void run() {
					currentMasterFactory = new CurrentMasterFactory(MainActivity.this,
					                                                currentMaster,
					                                                currentMasterAtlasCache,
					                                                mainLayout.getWidth());
					// These values come from initializeSizesUi, which was posted to mainLayout
					// earlier.
					currentMasterFactory.setNowPlayingBlockHeight(resultNowPlayingHeight);
					currentMasterFactory.setCurrentMasterImageHeight(resultCurrentMasterImageHeight);
					metadataChangedReceiver.setCurrentMasterAccess(currentMasterFactory);

					currentMasterController = new ViewSwitchController(MainActivity.this,
					                                                   currentViewSwitcher,
                                                                       handlerWrapper,
					                                                   null,
					                                                   currentMasterFactory,
					                                                   false);
					currentMasterController.initilize();

					// Connects the UI adapter, model adapter and polling model, then sets
					// topSliderReady; if resume() already ran, polling starts here.
					handlerWrapper.post(new Runnable() {

						@Override
						public void run() {
							currentMasterUIAdapter.setFirstCurrentMasterController(
									currentMasterController);
							LogFactory.get().i(MainActivity.class,
							                   "setFirstMasterController. controller = " +
									                   currentMasterController.toString());
							currentMasterUIAdapter.setCurrentMasterViewSwitcher(
									currentViewSwitcher);
							currentMasterUIAdapter.setMainLayoutWidth(
									mainLayout.getWidth());
							currentMasterUIAdapter.setMetadataChangedReceiver(
									metadataChangedReceiver);
							currentMasterModelAdapter.setMainLayoutWidth(mainLayout.getWidth());
							currentMasterPollingController.setModel(currentMaster);
							topSliderReady = true;
							if (resumed) {
								currentMasterPollingController.start(currentMasterModelAdapter,
								                                     currentMasterUIAdapter,
								                                     true);
							}
						}
					});
				}
			});

		}
	}

	private void initializeMenuUi() {
		// Without navigation data menuController stays null, and the menu-key handler checks for
		// that.
		if (navigationControl != null) {
			menuController = new MenuController(this, navigationControl, menuFrameLayout);
		}
	}

	private void initializeAudioService() {
		// A controller already set up, as after a station switch, keeps its state; it is attached
		// to this player frame and shown as stopped.
		if (audioUiController.isInited()) {
			audioUiController.addRadioPlayerView(playerFrame);
			audioUiController.displayRadioStopped();
		} else {
			audioUiController.initialize(getApplicationContext(),
			                             stationProfile.getStreamUrls(),
			                             stationProfile.getPrerollAudioUrl(),
			                             stationProfile.getBreakingNewsUrl());
			audioUiController.addRadioPlayerView(playerFrame);
			// Any alarm source, including a pre-alarm call, makes the player wait instead of
			// playing, unless the alarm has already played.
			boolean useAlarm = (alarmSetup.isAlarmSet()) ||
					alarmSetup.isAlarmSetExternal() ||
					stateController.isCalledForPreAlarm();
			if (useAlarm && !alarmSetup.isAlarmPlayed()) {
				// wait for the alarm instead of starting playback now
				audioUiController.displayRadioWaiting();
			} else {
				audioUiController.onPlayRadio();
			}
		}
	}

	private void registerSliderReceiver() {
		getSliderOrCurrentMasterBroadcastReceiver().registerReceiver(this,
																	 getSliderOrCurrentMasterIntentFilter());
	}

	private void registerSmsReceiver() {
		getSmsBroadcastReceiver().registerReceiver(this, new IntentFilter("sms_sent"));
	}

	private TunekastReceiver getSmsBroadcastReceiver() {
		if (smsBroadcastReceiver == null) {
			smsBroadcastReceiver = new TunekastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// Each part of a multipart message reports separately; one failed part marks
					// the whole message as failed.
					if (getResultCode() != Activity.RESULT_OK) {
						sentSmsWithError = true;
					}
					sentSmsParts ++;
					// A missing part count defaults to 1; for example with 3 parts and the second
					// failing, the third broadcast shows the failure message.
					if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1)) {
						if (sentSmsWithError) {
							NotificationUtils.showMessage(MainActivity.this.getApplicationContext(),
							                              handlerWrapper.getHandler(),
							                              MainActivity.this.getString(R.string.sms_send_failed_message));
						} else {
							NotificationUtils.showMessage(MainActivity.this.getApplicationContext(),
							                              handlerWrapper.getHandler(),
							                              MainActivity.this.getString(R.string.sms_send_success_message));
						}
						// Reset after the message so the next send counts from zero.
						sentSmsParts = 0;
						sentSmsWithError = false;
					}
				}
			};
		}
		return smsBroadcastReceiver;
	}

	private IntentFilter getSliderOrCurrentMasterIntentFilter() {
		if (sliderOrCurrentMasterIntentFilter == null) {
			sliderOrCurrentMasterIntentFilter = new IntentFilter();
			sliderOrCurrentMasterIntentFilter.addAction(ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		}
		return sliderOrCurrentMasterIntentFilter;
	}

	private TunekastReceiver getSliderOrCurrentMasterBroadcastReceiver() {
		if (sliderOrCurrentMasterBroadcastReceiver == null) {
			sliderOrCurrentMasterBroadcastReceiver = new SliderOrCurrentMasterBroadcastReceiver(this);
		}
		return sliderOrCurrentMasterBroadcastReceiver;
	}

	private void initializeTickerUi() {
		// Without a ticker model no ticker controller is made, and onDestroy's clean() skips it.
		if (ticker != null) {
			tickerFrame.post(new Runnable() {
				@Override
				public void run() {
					tickerController = new TickerController(MainActivity.this,
							handlerWrapper,
					                                        tickerFrame,
					                                        mirabexHttpUtils,
					                                        stationProfile,
					                                        new StationLoaderHelper.LoadCompleteListener() {
						                                        // Fresh headlines arrive here; the field and the
						                                        // controller are updated together on the handler so
						                                        // they stay in step.
						                                        @Override
						                                        public void onComplete(
								                                        Object data) {
							                                        final Ticker newTicker = (Ticker) data;
							                                        handlerWrapper.post(new Runnable() {

								                                        @Override
								                                        public void run() {
									                                        ticker = newTicker;
									                                        tickerController.setTickerAndReset(
											                                        newTicker);

								                                        }
							                                        });
						                                        }
					                                        });
					// Starts with the ticker built in onLoad or onRestore until the listener
					// supplies a newer one.
					tickerController.initialize(ticker);
				}
			});

		}
	}

	@Override
	protected int getContentViewId() {
		return R.id.main_empty_layout;
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.main_screen;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// When onExiting() returns false, Back is consumed here and never reaches
					// onBackPressed.
					if (!onExiting()) {
						return true;
					}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the app menu only when debug logging is off; either way the key is
		// passed to super.
		if (!Application.DEBUG_LOG) {
			if (keyCode == KeyEvent.KEYCODE_MENU && menuController != null) {
				menuController.optionsButtonIsPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On confirm, stops the download service and download manager before finishing; onDestroy then
	 * tears down the rest.
	 */
	public void showExitDialog() {
		String stationName = stationProfile.getDisplayStationName();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exit " + stationName + "?");

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				downloadServiceAccessor.destroy();
				downloadManager.setNeedStop();
				finish();

			}
		});

		builder.setNegativeButton(R.string.cancel_button, null);

		builder.show();
	}

	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.continue_radio_in_background));

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Moves the whole task to the back without finishing, so the activity and its
				// playback remain.
				moveTaskToBack(true);
			}
		});

		// Same shutdown as the exit dialog's confirm.
		builder.setNeutralButton("Exit app", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				downloadServiceAccessor.destroy();
				downloadManager.setNeedStop();
				finish();

			}
		});

		builder.setNegativeButton("Cancel", null);

		builder.show();
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public HandlerWrapper getHandler() {
		return handlerWrapper;
	}

	public StorageDAO getStorageDAO() {
		return storageDAO;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}

	public CurrentMaster getCurrentMaster() {
		return currentMaster;
	}

	/**
	 * Measured size is 0 until mainLayout has been laid out.
	 */
	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}

}
