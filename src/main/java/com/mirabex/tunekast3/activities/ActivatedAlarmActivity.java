/*
 * Runs the screen that appears when an alarm fires. It wakes the screen, marks the stored
 * AlarmSetup as played, loads a web page and starts the alarm sound or radio according to the
 * pre-alarm type. A receiver listens for radio-started and stream-error broadcasts and falls back
 * to a looping beep when the stream fails first. Off and snooze both stop the audio, store an
 * updated setup with a new pending-intent code, schedule the next wait period, release the wake
 * lock and finish. The flags needStopAlarm, isRadioStarted and isBeepStartPlaying are shared by
 * the buttons, the receiver and the delayed runnable in setupAudio.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import roboguice.inject.InjectView;

public class ActivatedAlarmActivity extends BaseActivity {

    /**
     * Minutes added to the current time when snooze is pressed; pressing at 7:55 schedules the
     * next alarm for 8:05.
     */
    public static final int SNOOZE_DELAY = 10;

    /**
     * Taken at the start of onCreate and released by wakeUnlock, which also nulls it so a second
     * call does nothing.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The "hh" pattern gives a two-digit hour on the 1 to 12 clock, so 13:05 shows as "01";
     * initializeUi appends the AM or PM text separately.
     */
    private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");

    @Inject
    private CardUtils cardUtils;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.activated_alarm_now)
    private TextView alarmNow;

    @InjectView(R.id.activated_alarm_indicatior)
    private RelativeLayout indicatorLayout;

    @InjectView(R.id.activated_alarm_indicator_image_view)
    private ImageView indicatorImage;

    @InjectView(R.id.activated_alarm__webview)
    private WebView webView;

    @InjectView(R.id.activated_alarm_snooze_button)
    private Button snoozeButton;

    @InjectView(R.id.activated_alarm__off_button)
    private Button offButton;

    /**
     * Taken from the "alarm_url" extra, replaced by an empty string when absent, then passed
     * through setCommonDynamicParameters before it is loaded.
     */
    private String openingWebUrl;

    private AlarmSetup alarmSetup;

    /**
     * isRadioStarted is set when the PlayRadio broadcast arrives, and isBeepStartPlaying when the
     * receiver falls back to the beep. Together they keep that fallback from running twice or
     * after the radio has started.
     */
    private boolean isRadioStarted = false,
                    isBeepStartPlaying = false;

    /**
     * isExternalAlarm is copied from the stored radio flag in onCreate. isPlayCustom is true only
     * when the custom file was found and prepared, so the delayed runnable does not cut it off.
     */
    private boolean isExternalAlarm, isPlayCustom;

    @Inject
    private AudioUiController audioUiController;

    /**
     * Makes sure stopPlayAlarm runs at most once for the alarm sound. The off button, the snooze
     * button and the delayed runnable in setupAudio all clear it before stopping. Off and snooze
     * also stop the beep that a stream error starts after it is cleared.
     */
    private boolean needStopAlarm;

    /**
     * Registered on the application context in onCreate, unregistered when the screen finishes.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // PlayRadio is compared exactly and StreamError ignoring case; each action must match
            // one added in getIntentFilter.
            if ("AudioUiController.PlayRadio".equals(intentAction)) {
                isRadioStarted = true;
            } else if ("AudioUiController.StreamError".equalsIgnoreCase(intentAction)
                                        && !isRadioStarted && !isBeepStartPlaying) {
                // the radio stream failed before it started, fall back to the beep
                isBeepStartPlaying = true;
                audioUiController.onPauseRadio();
                audioUiController.playAlarmLoop();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any other setup so the screen turns on while the rest of onCreate runs.
        wakeLock();

        setContentView(R.layout.activated_alarm);

        // Clears both call flags, then saves them together with the reloaded breaking-news value.
        stateController.setCalledForAlarm(false);
        stateController.setCalledForPreAlarm(false);

        LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");

        stateController.loadBreakingNewsLastPlayed();
        stateController.save();

        openingWebUrl = getIntent().getStringExtra("alarm_url");

        if (openingWebUrl == null)
            openingWebUrl = "";

        // The played flag is written back at once, so the stored setup shows the alarm has gone
        // off before either button is pressed.
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        alarmSetup.setAlarmPlayed(true);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        isExternalAlarm = alarmSetup.isNeedPlayRadio();

        // Must be true before setupAudio so the delayed runnable and both buttons see a sound
        // still to stop.
        needStopAlarm = true;

        openingWebUrl = mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);

        // Both calls read alarmSetup and openingWebUrl, so they follow the lines above; the
        // receiver is registered after the audio has been started.
        initializeUi();
        initializeWeatherWebView();
        setupAudio();

        audioServiceReceiver.registerReceiver(getApplicationContext(), getIntentFilter());


    }

    private void initializeUi() {

        headerTitleTextView.setText(R.string.alarm_activated_title);

        // At 19:05 this gives hour "07", minute "05" and the PM string.
        String hour = getHourInFormated(Calendar.getInstance()), minute = String.format("%02d", Calendar
                .getInstance().get(Calendar.MINUTE)), amOrPm;

        if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM)
            amOrPm = getString(R.string.alarm_am);
        else amOrPm = getString(R.string.alarm_pm);

        alarmNow.setText(String.format(getString(R.string.alarm_activated_timer), hour, minute, amOrPm));

        offButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (needStopAlarm || isBeepStartPlaying) {
                    needStopAlarm = false;
                    audioUiController.stopPlayAlarm();
                }

                // The radio is paused only while it is still playing.
                if (!audioUiController.isRadioStopped())
                    audioUiController.onPauseRadio();

                wakeUnlock();

                // Off keeps the regular alarm time by resetting the pre-start time to the
                // configured hour and minute, unlike snooze, which moves it.
                alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
                alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());

                alarmSetup.setAlarmPlayed(false);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(true);

                // Incrementing gives the newly scheduled wait its own request code, different from
                // the one that fired this alarm.
                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode()+1);

                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                long timeToAlarm = AlarmSetup.getNextAlarmTime(alarmSetup.getAlarmHour(),
                                                                alarmSetup.getAlarmMinute(),
                                                                null);

                // A zero from getNextAlarmTime is replaced by ALARM_BIG_INTERVAL so the wait is
                // scheduled with a nonzero delay.
                if (timeToAlarm == 0)
                    timeToAlarm = AlarmSetup.ALARM_BIG_INTERVAL;

                AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this,
                                   alarmSetup.getAlarmHour(),
                                   alarmSetup.getAlarmMinute(),
                                   timeToAlarm,
                                   alarmSetup.getLastPendingIntentCode());

                Intent intent = new Intent();
                intent.setClass(ActivatedAlarmActivity.this, AlarmActivity.class);
                // AlarmActivity is opened before finish so it replaces this screen.
                MirabexAppUtils.openActivity(ActivatedAlarmActivity.this, AlarmActivity.class, intent);

                GoogleAnalytics.sendEvent(ActivatedAlarmActivity.this, "alarmActivated_android");

                finish();
            }
        });

        snoozeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (needStopAlarm || isBeepStartPlaying) {
                    needStopAlarm = false;
                    audioUiController.stopPlayAlarm();
                }

                if (!audioUiController.isRadioStopped())
                    audioUiController.onPauseRadio();

                // Calendar carries over into the hour and day, so pressing at 23:55 yields hour 0
                // and minute 5 of the next day.
                Calendar snoozeTime = Calendar.getInstance();
                snoozeTime.add(Calendar.MINUTE, SNOOZE_DELAY);

                int hour = snoozeTime.get(Calendar.HOUR_OF_DAY);
                int minute = snoozeTime.get(Calendar.MINUTE);

                alarmSetup.setPreStartHour(hour);
                alarmSetup.setPreStartMinute(minute);

                alarmSetup.setAlarmPlayed(false);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(true);


                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode()+1);

                storageDAO.backupData(AlarmSetup.class, alarmSetup);

                // Unlike the off button, a zero result is passed on unchanged.
                long timeToAlarm = AlarmSetup.getNextAlarmTime(hour, minute, null);

                AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this,
                                                hour,
                                                minute,
                                                timeToAlarm,
                                                alarmSetup.getLastPendingIntentCode());
                wakeUnlock();

                finish();
            }
        });
    }

    private void initializeWeatherWebView() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // FAR starts the page zoomed out.
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // Posted to the view so the indicator is shown once the view is attached; showLoadingimage
        // then posts again through handlerWrapper.
        webView.post(new Runnable() {

            @Override
            public void run() {
                showLoadingimage();
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hiding is repeatable, so it does no harm if onPageFinished fires more than once.
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        hideLoadingImage();
                    }
                });
            }
        });

        // With GPS on, the URL is loaded unchanged in each branch. A message is shown when GPS is
        // off in preferences, no location provider is enabled, or no last location pair exists.
        if (alarmSetup.isUseGPS())
            if (preferences.getBoolean("gps_enabled", false) && locationProvider.isAnyLocationProviderEnabled()) {
                if (locationProvider.getLastestLocationPair() != null) {
                    webView.loadUrl(openingWebUrl);
                } else {
                    webView.loadUrl(openingWebUrl);
                    DialogUtils.showMessageBox(this, getString(R.string.gps_get_location_problems));
                }
            } else {
                webView.loadUrl(openingWebUrl);
                DialogUtils.showMessageBox(this, getString(R.string.gps_get_location_problems));
            }
        else {
            // Without GPS the lat and lon parameters are emptied, so the page gets no coordinates.
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon","");
            webView.loadUrl(openingWebUrl);
        }

    }

    /**
     * With PRE_ALARM_OFF the radio starts at once and the default file is prepared without a
     * callback and not played here. With PRE_ALARM_CUSTOM the custom file plays once, or the
     * default loops when the card or file is missing; both pass the delayed-stop callback. Any
     * other type starts nothing here.
     */
    private void setupAudio() {

        // five seconds after the alarm is prepared, stop it and switch to the radio
        Runnable doStopPlayAfterPrepared = new Runnable() {

            @Override
            public void run() {
                // Without a handler the delayed switch to the radio is skipped.
                if (handlerWrapper != null)
                    handlerWrapper.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Does nothing if a button already cleared the flag in the five
                            // seconds before.
                            if (needStopAlarm) {
                                needStopAlarm = false;
                                // A custom sound is left to finish its single play; only the
                                // default sound is stopped.
                                if (!isPlayCustom)
                                    audioUiController.stopPlayAlarm();
                                // The radio is started only when it is not already playing.
                                if (audioUiController.isRadioStopped())
                                    audioUiController.onPlayRadio();
                            }
                        }
                    }, 5000);
            }
        };

        // Reset before the switch so it is true only for a found custom file.
        isPlayCustom = false;
        switch (alarmSetup.getPreAlarmType()) {
            case AlarmSetup.PRE_ALARM_OFF:
                audioUiController.onPlayRadio();
                audioUiController.prepareAlarm(AlarmSetup.PRE_ALARM_DEFAULT_FILE_NAME, true, null);
                audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                break;
            case AlarmSetup.PRE_ALARM_CUSTOM:
                boolean haveCustom = true;
                // A missing card and a missing file lead to the same message and default-sound
                // fallback.
                if (!cardUtils.isSDCardAvailable()) {
                    haveCustom = false;
                } else {
                    File customAlarm = cardUtils.getPathToAlarmsDir(this, AlarmSetup.PRE_ALARM_CUSTOM_FILE_NAME);
                    if (customAlarm.exists()) {
                        isPlayCustom = true;
                        audioUiController.prepareAlarm(customAlarm.getAbsolutePath(), false, doStopPlayAfterPrepared);
                        audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                        audioUiController.playAlarmOnce();
                    } else {
                        haveCustom = false;
                    }

                }
                if (!haveCustom) {
                    DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));
                    audioUiController.prepareAlarm(AlarmSetup.PRE_ALARM_DEFAULT_FILE_NAME, true, doStopPlayAfterPrepared);
                    audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                    audioUiController.playAlarmLoop();
                }
                break;
        }
    }


    private void wakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at full brightness. The lock is not reference
        // counted, so one release frees it, and acquire(5000) lets it time out after five seconds.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Alarm");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(5000);
    }

    private void wakeUnlock() {
        // After the timeout isHeld is false, so release is skipped and the field keeps its value.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("AudioUiController.PlayRadio");
        intentFilter.addAction("AudioUiController.StreamError");

        return intentFilter;
    }

    /**
     * An empty override means the back key does not leave this screen; only off or snooze finish
     * it.
     */
    public void onBackPressed() {

    }

    private String getHourInFormated(Calendar calendarForFormat) {
        return formatTimeTo12Hour.format(calendarForFormat.getTime());
    }

    /**
     * Shows the indicator and hides the web view; the animation is started in a later post on the
     * image view, after its background has been set.
     */
    private void showLoadingimage() {
        handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                indicatorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);

                indicatorImage.setBackgroundResource(R.drawable.activity_indicator_animation);
                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage.getBackground();
                if (indicatorAnimation != null) indicatorImage.post(new Runnable() {

                    @Override
                    public void run() {
                        indicatorAnimation.start();

                    }
                });
            }
        });

    }

    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                // The null check covers an image whose background was never set.
                AnimationDrawable loadingImage = (AnimationDrawable) indicatorImage.getBackground();

                if (loadingImage != null)
                    loadingImage.stop();

                indicatorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * The receiver is unregistered only when the screen is finishing; the wake lock is released on
     * every pause.
     */
    protected void onPause() {
        super.onPause();

        if (isFinishing())
            audioServiceReceiver.unregisterReceiver(getApplicationContext());

        wakeUnlock();
    }

    /**
     * onLoad, onSave and onRestore do nothing on this screen; the alarm state is stored directly
     * through storageDAO instead.
     */
    @Override
    protected void onLoad() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onRestore() {

    }

}
