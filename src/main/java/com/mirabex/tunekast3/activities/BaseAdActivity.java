/*
 * Base for activities that coordinate ads with audio playback and usage-session reporting. When
 * the app returns to the foreground with the player stopped or paused, after being away at least
 * the restart-in-background number of seconds, it shows a resume splash and requests a video
 * interstitial. onAdVideoComplete runs only once both the splash delay and the ad request have
 * finished, using flags guarded by the activity's monitor. Before showing the video it saves per
 * activity whether radio or an episode was playing and pauses it, and the close callback reads
 * that value to resume playback. Separately, an image interstitial is scheduled on a timer, and a
 * session is started on load or foreground and stopped after a delay in background if the player
 * is idle.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdActivity extends BaseActivity {

    // We can customize start interstitial video delay here.
    public final static int START_VIDEO_AD_DELAY = 2000; //ms

    /**
     * Play-state codes saved under the SHARED_WAS_PLAY_BUT_MANUALY_STOPPED key for each activity
     * name; IS_STOPPED_PLAY is also the value read when the key is absent, and it resumes nothing.
     */
    public final static int IS_RADIO_PLAY = 0;
    public final static int IS_EPISODE_PLAY = 1;
    public final static int IS_STOPPED_PLAY = 2;

    public final static int SHOW_RESUME_SPLASH_TIME = 3000; //ms

    /**
     * After this delay the session is stopped only if the player is still stopped or paused when
     * the timer fires.
     */
    public final static long DELEAY_BEFORE_STOP_SESSION = 10000; //ms

    @Inject
    protected AudioUiController audioUiController;

    @Inject
    protected InterstitialController interstitialController;

    protected AdInterstitialData adInterstitialData = new AdInterstitialData();

    /**
     * Handshake flags between the video ad request and the splash delay, read and written only
     * inside synchronized(BaseAdActivity.this); onGoForaground resets them each round, and
     * videoAdCalled lets onAdVideoComplete run at most once per round.
     */
    private boolean videoAdPrepared;
    private boolean videoAdPrepareResult;
    private boolean videoAdCalled;

    private boolean resumeSplashClosed;

    /**
     * True between startSession and stopSession, so repeated starts send the analytics event and
     * the comScore active call only once.
     */
    private boolean sessionInActive = false;

    private Timer sessionTimer;

    private Timer adInterstitialTimer;

    /**
     * Result callback of the video interstitial request: marks the ad side done and, if the splash
     * side already finished, claims the single call to onAdVideoComplete; otherwise the delayed
     * splash runnable makes that call using the stored result.
     */
    private InterstitialController.OperationComplete interstitialRequestComplete = new InterstitialController.OperationComplete() {
        @Override
        public void onComplete(final boolean result) {
            // Recorded before the handshake, whichever side ends up calling onAdVideoComplete.
            stateController.setAudioAdPlayed(result);
            boolean needCallVideo = false;

            //Because we need to show both Video Interstitial and resume splash, we need to call onAdVideoComplete() only when
            //both are done. Those methods can call in any sequence.
            synchronized (BaseAdActivity.this) {
                videoAdPrepared = true;
                videoAdPrepareResult = result;
                // Example: if the request finishes first, resumeSplashClosed is still false and
                // nothing is called here; 2000 ms after the splash opens, the splash runnable sees
                // videoAdPrepared and makes the call with videoAdPrepareResult.
                if (!videoAdCalled && resumeSplashClosed) {
                    videoAdCalled = true;
                    needCallVideo = true;
                }
            }

            if (needCallVideo) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdVideoComplete(result);
                    }
                });
            }
        }
    };

    /**
     * Passed as the on-closed runnable of the video interstitial, so it runs when that ad closes.
     */
    private Runnable interstitialOnClosed = new Runnable() {
        @Override
        public void run() {
            // Read now: resume() runs this from resumeNotSound(), and resumeSound() removes the
            // saved state before the posted work runs.
            final int playState = preferences.getInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), IS_STOPPED_PLAY);
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                    // Restarts the image interstitial countdown with the after-background flag, so
                    // the skip-after-background setting decides whether it is scheduled.
                    startAdInterstitialTimer(true);

                    if (audioUiController != null) {
                        // Playback is restored only if nothing was started while the video was
                        // showing: the player's current radio or episode is paused or stopped.
                        if (audioUiController.isRadioStopped() || audioUiController.isEpisodeStoppedy()) {
                            // audio was playing before interstitial, start again
                            preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
                            // Only the radio and episode codes restart audio; IS_STOPPED_PLAY
                            // leaves playback off, though the key has already been removed.
                            if (playState == IS_RADIO_PLAY) {
                                audioUiController.onPlayRadio();
                            } else if (playState == IS_EPISODE_PLAY) {
                                audioUiController.onPlayEpisode();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Restores the persisted ad settings, falling back to an empty AdInterstitialData so later
     * getters have an object, and starts the session on the next handler turn.
     */
    @Override
    protected void onLoad() {
        stateController.load();
        adInterstitialData = storageDAO.restoreData(AdInterstitialData.class);
        if (adInterstitialData == null) {
            adInterstitialData = new AdInterstitialData();
            LogFactory.get().e(StationProfile.class, "problem adInterstitialData after StorageDAO is null");
        }
        interstitialController.init(this, locationProvider);

        // With both keys removed, onGoForaground reads wasGoBackground as false and a time away of
        // 0 until onGoBackground writes them again.
        preferences.edit().remove("SHARED_WAS_GO_BACKGROUND" + getMyName()).remove("SHARED_START_BACKGROUND" + getMyName()).commit();

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                startSession();
            }
        });
    }

    /**
     * Same restore as onLoad, without initialising the interstitial controller, clearing the
     * background keys or starting a session.
     */
    @Override
    protected void onRestore() {
        stateController.load();
        adInterstitialData = storageDAO.restoreData(AdInterstitialData.class);
        if (adInterstitialData == null) {
            adInterstitialData = new AdInterstitialData();
            LogFactory.get().e(StationProfile.class, "problem adInterstitialData after StorageDAO is null");
        }
    }

    @Override
    protected void onSave() {
        stateController.save();
    }

    /**
     * Arms the delayed session stop and records when the activity went to background;
     * onGoForaground reads and removes these two keys to compute time away.
     */
    @Override
    public void onGoBackground() {
        super.onGoBackground();

        createStopSessionTimer();

        long now = Calendar.getInstance().getTimeInMillis();
        preferences.edit().putLong("SHARED_START_BACKGROUND" + getMyName(), now).putBoolean("SHARED_WAS_GO_BACKGROUND" + getMyName(), true).commit();
    }

    /**
     * Schedules the image interstitial after StationLoaderHelper's delay in seconds, for example 5
     * gives 5000 ms. A true flag checks the skip-after-background setting and false checks the
     * first-start skip; nothing is scheduled if an interstitial is already marked shown or the
     * activity was started for an alarm.
     */
    protected void startAdInterstitialTimer(boolean isFromBackgroundOrFirstStart) {
        boolean isInterstitialShown = StationLoaderHelper.getIsInterstitialShown(this);
        boolean skipInterstitialBackground = StationLoaderHelper.getSkipInterstitialAfterBackground(this);
        boolean skipInterstitialFirstStart = StationLoaderHelper.getSkipInterstitial(this);

        boolean doShowInterstitialImage = true;
        if (isFromBackgroundOrFirstStart && skipInterstitialBackground) {
            doShowInterstitialImage = false;
        }
        if (!isFromBackgroundOrFirstStart && skipInterstitialFirstStart) {
            doShowInterstitialImage = false;
        }

        if (doShowInterstitialImage && !isInterstitialShown && !stateController.isStartedForAlarm()) {
            // Replaces any pending schedule so at most one image interstitial timer is pending.
            cancelAdInterstitialTimer();
            adInterstitialTimer = new Timer("AdInterstitialTimer_" + getMyName());
            Long delay = StationLoaderHelper.getShowInterstitialDelay(this);
            adInterstitialTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer thread; marking the interstitial shown here makes later
                    // calls to startAdInterstitialTimer schedule nothing until onGoForaground
                    // clears the flag after a background return.
                    final AdInterstitialData interstitialData = storageDAO.restoreDataFromPersistence(AdInterstitialData.class, "CurrentMaster.AdInterstital");
                    StationLoaderHelper.setIsInterstitialShown(BaseAdActivity.this, true);

                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            if (interstitialData != null) {
                                LogFactory.get().i(BaseAdActivity.class, "Request Image Interstitial");
                                // The image ad uses the fixed tag MainImage, and on success it is
                                // displayed under that same tag.
                                interstitialController.createInterstitial("MainImage", BaseAdActivity.this,
                                        MirabexAppUtils.createMapFromAdParameters(interstitialData.getParameters()), interstitialData.getPartnerId(), interstitialData.getSiteId(), new InterstitialController.OperationComplete() {
                                            @Override
                                            public void onComplete(boolean result) {
                                                if (result) {
                                                    LogFactory.get().i(InterstitialController.class, "Image Interstitial (MainImage)" + getMyName() + " getted, display");
                                                    interstitialController.tryDisplayInterstitial("MainImage", BaseAdActivity.this);
                                                } else {
                                                    LogFactory.get().i(InterstitialController.class, "Fail to get Image Interstitial (MainActivity)");
                                                }
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                LogFactory.get().i(InterstitialController.class, "Image Interstitial closed");
                                            }
                                        });
                            } else {
                                LogFactory.get().e(InterstitialController.class, "Can`t request Image interstitial: Ad Interstitial Data");
                            }
                        }
                    });

                }
            }, (delay * 1000L));
        }
    }

    private void cancelAdInterstitialTimer() {
        // Nulling the field makes a second cancel do nothing.
        if (adInterstitialTimer != null) {
            adInterstitialTimer.cancel();
            adInterstitialTimer = null;
        }
    }

    /**
     * Computes seconds spent in background from the saved timestamp (0 when none was saved, since
     * now is the default), then parses restartInBackground as the threshold, leaving -1 if it does
     * not parse. Once the audio controller is ready, the branch taken depends on player state.
     */
    @Override
    public void onGoForaground() {
        super.onGoForaground();

        long now = Calendar.getInstance().getTimeInMillis();

        long was = preferences.getLong("SHARED_START_BACKGROUND" + getMyName(), now);
        final boolean wasGoBackground = preferences.getBoolean("SHARED_WAS_GO_BACKGROUND" + getMyName(), false);
        preferences.edit().remove("SHARED_START_BACKGROUND" + getMyName()).remove("SHARED_WAS_GO_BACKGROUND" + getMyName()).commit();
        final long delta = (now - was) / 1000;
        LogFactory.get().i(MainActivity.class, "resume after: " + delta + " seconds");
        long timeout = -1;

        if (adInterstitialData == null) {
            LogFactory.get().e(StationProfile.class, "problem adInterstitialData is null");
        }

        try {
            timeout = Long.parseLong(adInterstitialData.getRestartInBackground());
        } catch (Exception e) {
            LogFactory.get().e(StationProfile.class, "fail to parse getAdPrerollVideoRestartInBackground=" + adInterstitialData.getRestartInBackground());
        }
        final long localTimeout = timeout;

        audioUiController.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                // With the player idle the session restarts, and after a background return the
                // shown flag is cleared so an image interstitial may appear again.
                if (isPlayerStopped()) {
                    startSession();

                    stateController.clearOnResume();
                    if (wasGoBackground) {
                        StationLoaderHelper.setIsInterstitialShown(BaseAdActivity.this, false);

                        // Example: threshold 30 and 45 s away gives splash plus video ad; 20 s
                        // away, or a threshold of -1, only restarts the image interstitial timer.
                        if (localTimeout > 0 && delta >= localTimeout) {
                            // Reset before either side of the handshake can run for this round.
                            synchronized (BaseAdActivity.this) {
                                videoAdPrepared = false;
                                videoAdPrepareResult = false;
                                resumeSplashClosed = false;
                                videoAdCalled = false;
                            }

                            showResumeSplash();
                            // When started for an alarm the splash still shows, but no video ad is
                            // requested and onAdVideoComplete is never called.
                            if (!stateController.isStartedForAlarm()) {
                                createAdVideoRequest();

                                // Marks the splash side done START_VIDEO_AD_DELAY ms after it
                                // opens, and calls onAdVideoComplete directly if the ad request
                                // has already finished.
                                handlerWrapper.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean needCallVideo = false;
                                        boolean prepareResult = false;

                                        //Because we need to show both Video Interstitial and resume splash, we need to call onAdVideoComplete() only when
                                        //both are done. Those methods can call in any sequence.
                                        synchronized (BaseAdActivity.this) {
                                            resumeSplashClosed = true;

                                            if (!videoAdCalled && videoAdPrepared) {
                                                videoAdCalled = true;
                                                prepareResult = videoAdPrepareResult;
                                                needCallVideo = true;
                                            }
                                        }

                                        if (needCallVideo) {
                                            onAdVideoComplete(prepareResult);
                                        }
                                    }
                                }, START_VIDEO_AD_DELAY);
                            }
                        } else {
                            startAdInterstitialTimer(true);
                        }
                    }

                } else {
                    // Audio is playing: no session restart and no video ad, only the image
                    // interstitial schedule after a background return.
                    if (wasGoBackground) {
                        StationLoaderHelper.setIsInterstitialShown(BaseAdActivity.this, false);
                        startAdInterstitialTimer(true);
                    }
                }
            }
        }, handlerWrapper.getHandler());
    }

    private void showResumeSplash() {
        Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        startActivityForResult(intent, ResumeSplashActivity.REQUEST_CODE);
    }

    /**
     * Suffix for preference keys, timer names and ad tags, so each subclass keeps its own saved
     * state.
     */
    protected String getMyName() {
        return this.getClass().getSimpleName();
    }

    protected boolean isPlayerStopped() {
        int state = audioUiController.getRawAudioServiceState();
        // raw audio service states 0 and 3 mean nothing is playing
        return state == MediaPlayerService.STATE_STOPPED || state == MediaPlayerService.STATE_PAUSED;
    }

    /**
     * Captures what is playing before the video ad: any state other than paused or stopped maps to
     * radio if radio isn't stopped, else to episode, else stays IS_STOPPED_PLAY. On success it
     * saves that code, pauses both sources and shows the ad tagged adVideo_ plus the activity
     * name; on failure the key is removed so no later close restarts audio.
     */
    private void onAdVideoComplete(final boolean result) {
        int playState = IS_STOPPED_PLAY;

        if (audioUiController.getRawAudioServiceState() != MediaPlayerService.STATE_PAUSED && audioUiController.getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED) {
            if (!audioUiController.isRadioStopped()) {
                playState = IS_RADIO_PLAY;
            } else if (!audioUiController.isEpisodeStoppedy()) {
                playState = IS_EPISODE_PLAY;
            } else {
                //impossible case but we can handle
            }
        }

        final int finalPlayState = playState;

        if (result) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), finalPlayState).commit();
                    if (!audioUiController.isRadioStopped()) {
                        // audio was playing before advertisement, stop it
                        audioUiController.onPauseRadio();
                    }

                    if (!audioUiController.isEpisodeStoppedy()) {
                        // audio was playing before advertisement, stop it
                        audioUiController.onPauseEpisode();
                    }

                    LogFactory.get().i(InterstitialController.class, "Video Interstitial getted, display (" + getMyName() + ")");
                    interstitialController.tryDisplayInterstitial("adVideo_" + getMyName(), BaseAdActivity.this);
                }
            });
        } else {
            preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
            LogFactory.get().i(InterstitialController.class, "Fail to get Video Interstitial (" + getMyName() + ")");
        }
    }

    private void createAdVideoRequest() {
        LogFactory.get().i(InterstitialController.class, "Request Video Interstitial (" + getMyName() + ")");
        if (adInterstitialData == null) {
            LogFactory.get().e(StationProfile.class, "problem adInterstitialData after StorageDAO is null");
            return;
        }

        interstitialController.createInterstitial("adVideo_" + getMyName(), this,
                MirabexAppUtils.createMapFromAdParameters(adInterstitialData.getParameters()), adInterstitialData.getPartnerId(), adInterstitialData.getSiteId(), interstitialRequestComplete, interstitialOnClosed);

    }

    /**
     * Resumes the interstitial controller, which can run interstitialOnClosed.
     */
    protected void resumeNotSound() {
        interstitialController.resume(this);
    }

    /**
     * With the key removed, a later read gets IS_STOPPED_PLAY and no audio is restarted.
     */
    protected void resumeSound() {
        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
    }


    /**
     * resumeNotSound must come first so any close callback it triggers reads the saved play state
     * before resumeSound removes it.
     */
    protected void resume() {
        resumeNotSound();
        resumeSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the image interstitial timer is cancelled; the session timer and the video
        // handshake keep running.
        cancelAdInterstitialTimer();
    }

    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    /**
     * The Timer thread only posts to the handler, so the player check and stopSession run there;
     * startSession cancels this timer, so returning within the delay keeps the session active.
     */
    private void createStopSessionTimer() {
        cancelSessionTimer();
        sessionTimer = new Timer("Stop session Timer");
        sessionTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlayerStopped()) {
                            stopSession();
                        }
                    }
                });
            }
        }, DELEAY_BEFORE_STOP_SESSION);
    }

    private void startSession() {
        // A pending stop is cancelled even when a session is already active.
        cancelSessionTimer();

        if (sessionInActive == false) {
            sessionInActive = true;

            GoogleAnalytics.sendEvent(this, "appStartFg2");

            comScoreHelper.onUxActive();
        }
    }

    private void stopSession() {
        // Repeated stops have no effect once the session is inactive.
        if (sessionInActive == true) {
            sessionInActive = false;

            comScoreHelper.onUxInactive();
        }
    }
}
