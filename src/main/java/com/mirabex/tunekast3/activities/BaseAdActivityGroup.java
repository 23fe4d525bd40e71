/*
 * Runs the interstitial ads and the analytics session for an activity group. On load it restores
 * ad settings, prepares the interstitial controller and starts a session. Going to the background
 * saves a timestamp and flag in preferences and schedules a delayed session stop. Coming back
 * reads and clears them, and once audio is ready either shows a resume splash plus a video
 * interstitial, when the player is idle and the time away reached the configured timeout, or
 * schedules the delayed image interstitial. The video is shown only after both the ad request and
 * the splash delay finish, coordinated by lock-guarded flags, and the play state saved before it
 * lets the close callback restart radio or episode.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.StateController;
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

public abstract class BaseAdActivityGroup extends BaseExtendedActivity {

	/**
	 * Starts as an empty instance so the field is usable before onLoad or onRestore replaces it
	 * with stored data.
	 */
	protected AdInterstitialData adInterstitialData = new AdInterstitialData();
	private Timer adInterstitialTimer;

	/**
	 * True while the analytics session is active; startSession and stopSession check it so each
	 * fires its event only on a real transition.
	 */
	private boolean sessionInActive = false;

	@Inject
	protected InterstitialController interstitialController;

	@Inject
	protected AudioUiController audioUiController;

	/**
	 * These four flags are a handshake between the ad request callback and the delayed splash
	 * runnable; every read and write happens under the instance lock, and onGoForaground resets
	 * all four before each new request.
	 */
	private boolean videoAdPrepared;
	private boolean videoAdPrepareResult;
	private boolean videoAdCalled;
	private boolean resumeSplashClosed;

	/**
	 * Completion callback given to createAdVideoRequest; it records the result and resets the
	 * pre-roll and breaking-news states whether or not an ad was obtained.
	 */
	private InterstitialController.OperationComplete interstitialRequestComplete = new InterstitialController.OperationComplete() {

		@Override
		public void onComplete(boolean isComplete) {

			boolean needCallVideo = false;

			stateController.setAudioAdPlayed(isComplete);
			stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
			stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);

			// The check-and-set of videoAdCalled runs under the same lock as the splash
			// runnable's, so onAdVideoComplete runs at most once per reset, from whichever side
			// finishes second; e.g. if the splash delay already ran, resumeSplashClosed is true
			// here and this callback triggers the video.
			synchronized (BaseAdActivityGroup.this) {
				videoAdPrepared = true;
				videoAdPrepareResult = isComplete;

				// the video is shown only once both the ad is ready and the resume splash is closed
				if (!videoAdCalled && resumeSplashClosed) {
					videoAdCalled = true;
					needCallVideo = true;
				}

			}

			// The video step is posted outside the lock so display work does not run while holding
			// it.
			if (needCallVideo) {
				final boolean finalisComplete = isComplete;
				handlerWrapper.post(new Runnable() {
					public void run() {
						onAdVideoComplete(finalisComplete);
					}
				});
			}

		}
	};

	/**
	 * Close callback for the video interstitial: restarts the image timer and resumes whatever
	 * audio onAdVideoComplete saved as playing.
	 */
	private Runnable interstitialOnClosed = new Runnable() {
		public void run() {
			// Reads the play state saved by onAdVideoComplete, defaulting to 2 (nothing playing).
			// It is read now because resume() runs this from resumeNotSound(), and resumeSound()
			// removes the key before the posted work runs.
			final int resumePlayState = preferences.getInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(),
					BaseAdActivity.IS_STOPPED_PLAY);

			handlerWrapper.post(new Runnable() {
				public void run() {
					startAdInterstitialTimer(true);
					LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
					// Audio restarts only if the controller reports radio or episode stopped; a
					// saved IS_STOPPED_PLAY matches neither branch, so nothing restarts.
					if (audioUiController != null && (audioUiController.isRadioStopped()
							|| audioUiController.isEpisodeStoppedy())) {
						// The key is removed so that one close uses it only once.
						preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
						if (resumePlayState == BaseAdActivity.IS_RADIO_PLAY) {
							audioUiController.onPlayRadio();
						} else if (resumePlayState == BaseAdActivity.IS_EPISODE_PLAY) {
							audioUiController.onPlayEpisode();
						}
					}
				}
			});

		}
	};

	@Override
	protected void onLoad() {
		stateController.load();
		// A missing stored object falls back to an empty instance so later getters do not hit
		// null.
		adInterstitialData = storageDAO.restoreData(AdInterstitialData.class);
		if (adInterstitialData == null) {
			adInterstitialData = new AdInterstitialData();
			LogFactory.get().e(StationProfile.class, "problem adInterstitialData after StorageDAO is null");
		}
		interstitialController.init(this, locationProvider);
		// Clearing the background markers makes a fresh start read as not returning from
		// background: onGoForaground then sees the flag false and the start time default to now.
		preferences.edit().remove("SHARED_WAS_GO_BACKGROUND" + getMyName())
				.remove("SHARED_START_BACKGROUND" + getMyName()).commit();
		// startSession is posted, so it runs after onLoad returns.
		handlerWrapper.post(new Runnable() {
			public void run() {
				startSession();
			}
		});
	}

	/**
	 * Same restore as onLoad, without controller setup or session start.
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
	 * The flag picks which skip setting applies: true checks skip-after-background, false checks
	 * skip-first-start. Nothing is scheduled if the interstitial is already marked shown or the
	 * app started for an alarm; e.g. true with skip-after-background set returns without a timer.
	 */
	protected void startAdInterstitialTimer(boolean isFromBackgroundOrFirstStart) {

		boolean isInterstitialShown = StationLoaderHelper.getIsInterstitialShown(this);
		boolean skipBackground = StationLoaderHelper.getSkipInterstitialAfterBackground(this);
		boolean skipFirstStart = StationLoaderHelper.getSkipInterstitial(this);
		boolean needToShow = true;

		if (isFromBackgroundOrFirstStart && skipBackground)
			needToShow = false;

		if (!isFromBackgroundOrFirstStart && skipFirstStart)
			needToShow = false;

		if (needToShow && !isInterstitialShown && !stateController.isStartedForAlarm()) {
			// Cancelling first keeps at most one pending image timer.
			cancelAdInterstitialTimer();
			adInterstitialTimer = new Timer("AdInterstitialTimer_" + getMyName());
			Long delay = StationLoaderHelper.getShowInterstitialDelay(this);

			adInterstitialTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					// Runs on the Timer thread; the shown flag is set before posting, so later
					// calls skip scheduling until onGoForaground clears it.
					final AdInterstitialData interstitialData = storageDAO
							.restoreDataFromPersistence(AdInterstitialData.class, "CurrentMaster.AdInterstital");

					StationLoaderHelper.setIsInterstitialShown(BaseAdActivityGroup.this, true);

					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {

							if (interstitialData != null) {
								LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial");

								// The same "MainImage" id is used to create and then display the
								// ad, so the controller can match them.
								interstitialController.createInterstitial("MainImage", BaseAdActivityGroup.this,
										MirabexAppUtils.createMapFromAdParameters(interstitialData.getParameters()),
										interstitialData.getPartnerId(), interstitialData.getSiteId(),
										new InterstitialController.OperationComplete() {
											@Override
											public void onComplete(boolean isComplete) {
												if (isComplete) {
													LogFactory
															.get()
															.i(InterstitialController.class,
																	"Image Interstitial (MainImage)" + getMyName()
																			+ " getted, display");
													interstitialController.tryDisplayInterstitial("MainImage",
															BaseAdActivityGroup.this);
												} else
													LogFactory.get().i(InterstitialController.class,
															"Fail to get Image Interstitial (MainActivity)");

											}
										}, new Runnable() {
											@Override
											public void run() {
												LogFactory.get().i(InterstitialController.class,
														"Image Interstitial closed");
											}
										});
							}

							else
								LogFactory
										.get()
										.e(InterstitialController.class,
												"Can`t request Image interstitial: Ad Interstitial Data");
						}
					});
				}
			}, delay * 1000);
		}
	}

	private void cancelAdInterstitialTimer() {
		if (adInterstitialTimer != null) {
			adInterstitialTimer.cancel();
			adInterstitialTimer = null;
		}
	}

	/**
	 * Starts the delayed session stop and records when and that the app left the foreground, for
	 * onGoForaground to read.
	 */
	public void onGoBackground() {
		super.onGoBackground();

		createStopSessionTimer();

		long now = Calendar.getInstance().getTimeInMillis();
		preferences.edit().putLong("SHARED_START_BACKGROUND" + getMyName(), now)
				.putBoolean("SHARED_WAS_GO_BACKGROUND" + getMyName(), true).commit();
	}

	public void onGoForaground() {
		super.onGoForaground();

		long now = Calendar.getInstance().getTimeInMillis();
		// Defaulting to now makes delta 0 when no background time was saved.
		final long was = preferences.getLong("SHARED_START_BACKGROUND" + getMyName(), now);
		final boolean wasGoBackground = preferences.getBoolean("SHARED_WAS_GO_BACKGROUND" + getMyName(), false);
		preferences.edit().remove("SHARED_START_BACKGROUND" + getMyName())
				.remove("SHARED_WAS_GO_BACKGROUND" + getMyName()).commit();

		// Seconds spent away; e.g. leaving at 10:00:00 and returning at 10:05:30 gives 330.
		final long delta = (now - was) / 1000;
		LogFactory.get().i(MainActivity.class, "resume after: " + delta + " seconds");
		// Stays -1 if parsing fails, which disables the restart branch below.
		long timeout = -1;
		if (adInterstitialData == null)
			LogFactory.get().e(StationProfile.class, "problem adInterstitialData is null");
		try {
			timeout = Long.parseLong(adInterstitialData.getRestartInBackground());
		} catch (Exception e) {
			LogFactory.get().e(
					StationProfile.class,
					"fail to parse getAdPrerollVideoRestartInBackground="
							+ adInterstitialData.getRestartInBackground());
		}
		final long localTimeout = timeout;

		audioUiController.isReadyAsync(new Runnable() {
			public void run() {
				// Stopped or paused: the session restarts, which also cancels a pending stop.
				if (isPlayerStopped()) {
					startSession();

					stateController.clearOnResume();
					if (wasGoBackground) {
						StationLoaderHelper.setIsInterstitialShown(BaseAdActivityGroup.this, false);

						// Restart needs a positive timeout reached: with timeout 300, delta 330
						// shows splash and video, delta 120 only schedules the image timer; a
						// timeout of 0 or -1 always takes the timer path.
						if (localTimeout > 0 && delta >= localTimeout) {
							synchronized (BaseAdActivityGroup.this) {
								videoAdPrepared = false;
								videoAdPrepareResult = false;
								resumeSplashClosed = false;
								videoAdCalled = false;
							}
							showResumeSplash();
							// When started for an alarm the splash still shows but no video is
							// requested, so the handshake never completes.
							if (!stateController.isStartedForAlarm()) {
								createAdVideoRequest();
								// Splash side of the handshake: after START_VIDEO_AD_DELAY it
								// marks the splash closed and, if the ad already finished, shows
								// the video with the stored result.
								handlerWrapper.postDelayed(new Runnable() {

									@Override
									public void run() {

										boolean needCallVideo = false;
										boolean prepareResult = false;

										synchronized (BaseAdActivityGroup.this) {
											resumeSplashClosed = true;

											if (!videoAdCalled && videoAdPrepared) {
												videoAdCalled = true;
												prepareResult = videoAdPrepareResult;
												needCallVideo = true;
											}
										}

										if (needCallVideo)
											onAdVideoComplete(prepareResult);
									}
								}, BaseAdActivity.START_VIDEO_AD_DELAY);
							}
						} else
							startAdInterstitialTimer(wasGoBackground);

					}
				} else {
					// While audio plays no splash or video is shown; only the image interstitial
					// is re-armed.
					if (wasGoBackground) {
						StationLoaderHelper.setIsInterstitialShown(BaseAdActivityGroup.this, false);
						startAdInterstitialTimer(wasGoBackground);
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
	 * Used as a suffix for preference keys and interstitial ids, so each subclass keeps separate
	 * state.
	 */
	protected String getMyName() {
		return getClass().getSimpleName();
	}

	/**
	 * Paused counts as stopped here, for session handling and the resume decision.
	 */
	protected boolean isPlayerStopped()
	{
		int state = audioUiController.getRawAudioServiceState();
		return state == MediaPlayerService.STATE_STOPPED || state == MediaPlayerService.STATE_PAUSED;
	}

	/**
	 * Captures what is playing just before the video: stopped or paused gives IS_STOPPED_PLAY,
	 * otherwise radio is checked before episode.
	 */
	private void onAdVideoComplete(boolean isComplete) {

		// 0 - radio was playing, 1 - episode was playing, 2 - nothing was playing
		int playState;

		if (audioUiController.getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED
				|| audioUiController.getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED)
			playState = BaseAdActivity.IS_STOPPED_PLAY;
		else {
			if (!audioUiController.isRadioStopped())
				playState = BaseAdActivity.IS_RADIO_PLAY;
			else if (!audioUiController.isEpisodeStoppedy())
				playState = BaseAdActivity.IS_EPISODE_PLAY;
			else
				playState = BaseAdActivity.IS_STOPPED_PLAY;
		}
		final int finalPlayState = playState;

		// On success the state is saved for the close callback, audio is paused, and the ad is
		// displayed under the same id createAdVideoRequest used.
		if (isComplete) {
			handlerWrapper.post(new Runnable() {
				public void run() {
					preferences.edit()
							.putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), finalPlayState).commit();
					if (!audioUiController.isRadioStopped())
						audioUiController.onPauseRadio();
					if (!audioUiController.isEpisodeStoppedy())
						audioUiController.onPauseEpisode();

					LogFactory.get().i(InterstitialController.class,
							"Video Interstitial getted, display (" + getMyName() + ")");
					interstitialController.tryDisplayInterstitial("adVideo_" + getMyName(), BaseAdActivityGroup.this);
				}
			});
		} else {
			// On failure the saved state is removed so a later close cannot resume from stale
			// data.
			preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
			LogFactory.get().i(InterstitialController.class, "Fail to get Video Interstitial (" + getMyName() + ")");
		}
	}

	private void createAdVideoRequest() {
		if (adInterstitialData == null) {
			LogFactory.get().e(StationProfile.class, "problem adInterstitialData after StorageDAO is null");
		} else {
			LogFactory.get().i(InterstitialController.class, "Request Video Interstitial (" + getMyName() + ")");

			interstitialController.createInterstitial("adVideo_" + getMyName(), BaseAdActivityGroup.this,
					MirabexAppUtils.createMapFromAdParameters(adInterstitialData.getParameters()),
					adInterstitialData.getPartnerId(), adInterstitialData.getSiteId(), interstitialRequestComplete,
					interstitialOnClosed);

		}

	}

	protected void resumeNotSound() {
		interstitialController.resume(BaseAdActivityGroup.this);
	}

	protected void resumeSound() {
		preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
	}

	/**
	 * resumeNotSound runs before resumeSound, which removes the saved play state.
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
		// The image timer is cancelled while paused; it is only re-armed by foreground or
		// video-close paths.
		cancelAdInterstitialTimer();
	}

	private Timer sessionTimer;

	private void cancelSessionTimer() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	/**
	 * The stop is delayed and rechecks the player, so audio still playing in the background keeps
	 * the session; startSession cancels this timer.
	 */
	private void createStopSessionTimer() {
		cancelSessionTimer();
		sessionTimer = new Timer("Stop session Timer");
		sessionTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				handlerWrapper.post(new Runnable() {
					public void run() {
						if (isPlayerStopped()) {
							stopSession();
						}
					}
				});

			}
		}, BaseAdActivity.DELEAY_BEFORE_STOP_SESSION);
	}

	private void startSession() {
		cancelSessionTimer();
		if (!sessionInActive) {
			sessionInActive = true;
			GoogleAnalytics.sendEvent(this, "appStartFg2");
			comScoreHelper.onUxActive();
		}
	}

	private void stopSession() {
		if (sessionInActive) {
			sessionInActive = false;
			comScoreHelper.onUxInactive();
		}
	}

}
