/*
 * Sequences audio playback through MediaServiceFacade. Before the radio stream starts it can fetch
 * and play breaking news items and then a pre-roll audio ad. It also plays episodes natively and
 * plays alarm sounds on a separate MediaPlayer. runNextPlay drives the sequence: it reads the news
 * and ad states in StateController, starts a request or a playback, and returns. HTTP callbacks
 * and the broadcast receiver's stop, pause and resume events call it again to move on. Request ids
 * let stale HTTP results be dropped. UI changes go out as broadcasts from updateUi. initialize
 * must run first, because it sets appContext and handlerWrapper and registers the receiver, and
 * dispose tears all of this down.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.RoboInjector;

/**
 * Guice keeps one instance per injector, so the fields below are state shared by every caller that
 * injects the controller.
 */
@Singleton
public class AudioServiceController implements ClosableEntity
{

	public final static int ADD_PLAYER_TYPE_ASSETS = 0;
	public final static int ADD_PLAYER_TYPE_RESOURSES = 1;
	public final static int ADD_PLAYER_TYPE_FILE = 2;
	public final static int ADD_PLAYER_TYPE_URI = 3;
	/**
	 * Initial delay and period, in ms, of the Timer that rebroadcasts the playing breaking news
	 * item's metadata.
	 */
	private final static long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	// Context
	private boolean isClosed;
	/**
	 * Set by initialize; updateUi and every other broadcast in this class use it, so initialize
	 * must come before them.
	 */
	private Context appContext;
	/**
	 * Passed as the first argument of playNative for pre-roll and news playback; episodes pass an
	 * empty string instead.
	 */
	@InjectResource(R.string.default_play_context)
	private String defaultPlayContext;

	// Handler and request services
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	/**
	 * Wraps a Handler on the main looper, so posted sequencer steps, request outcomes and timer
	 * ticks all run on the main thread.
	 */
	private HandlerWrapper handlerWrapper;

	// MediaService and broadcast
	@Inject
	private MediaServiceFacade mediaServiceFacade;
	/**
	 * Built lazily once by getMediaServiceReceiver, registered in initialize and unregistered in
	 * dispose.
	 */
	private TunekastReceiver mediaServiceReceiver;
	/**
	 * Static so the static playClickSound can reach it; it holds the service fetched by the latest
	 * initialize and stays null before that.
	 */
	private static AudioManager audioManager;

	// TestingHelper
	@Inject
	private TestingHelper testingHelper;

	// Played source information
	private List<String> streamUrlList = new ArrayList<String>();
	/**
	 * Set by changeEpisodeUrl and cleared to "" by stopEpisode; playEpisode does nothing while it
	 * is empty.
	 */
	private String currentEpisodeUrl;
	/**
	 * An empty or null value makes requestPreRollAudio mark the ad finished and continue the
	 * sequence.
	 */
	private String prerollAudioUrl;
	/**
	 * An empty or null value makes loadnAndStartBreakingNews mark news failed, which the sequencer
	 * then turns into finished.
	 */
	private String breakingNewsUrl;

	// For alarm play
	private MediaPlayer additionalMediaPLayer;

	// received pre roll audio data, waits for play
	private PrerollAudio preRollAudioData;

	// Controller logic
	private boolean streamInterrupt = false;

	// RequestId
	private int nextRequestId = 0;
	/**
	 * The id of the one request whose callbacks are honoured. nextRequestId is incremented before
	 * use, so the first id issued is 1, and the -1 set by resetCurrentRequestId matches no
	 * request.
	 */
	private int currentRequestId;

	// Tracking urls
	private int currentTrackingUrlIndex = 0;

	/**
	 * Holds the last list received; onBreakingNewsFinishPlaying sets it back to null.
	 */
	private BreakingNews breakingNews;
	/**
	 * Non-null only between startTimer... and stopTimer...; both are synchronized so that at most
	 * one timer exists.
	 */
	private Timer timerForPeriodicallyBreakingNewsUIUpdate;
	/**
	 * Holds the news and ad states, their last-request times and intervals; initialize restores it
	 * with load and then resets the states.
	 */
	@Inject
	private StateController stateController;

	/**
	 * True between the alarm player's onPrepared and the next stopPlayAlarm; play calls made while
	 * it is false retry later.
	 */
	private boolean isMediaPlayerPrepeared = false;
	/**
	 * Records a stop asked for while the alarm player was not prepared; waitAndRun consumes it
	 * instead of playing.
	 */
	private boolean isMediaPlayerStoping = false;

	/**
	 * The alarm mode asked for last, which waitAndRun uses when it retries.
	 */
	private boolean isMediaPLayerLoop = false;
	/**
	 * Index of the next news item to try. After playBreakingNews starts an item it points one past
	 * that item, so the item playing is currentBreakingNews - 1.
	 */
	private int currentBreakingNews = 0;

	/**
	 * The last action sent by updateUi; null until the first update and again after dispose.
	 */
	private String currentUiState = null;

	private void log(String string)
	{
		LogFactory.get().i(AudioServiceController.class, string);
	}

	private void log_e(String string)
	{
		LogFactory.get().e(AudioServiceController.class, string);
	}

	/**
	 * Labels a play context for logs by name plus number; for example 4 gives "News(4)" and 3
	 * gives "Unknown(3)".
	 */
	private String contextToStr(int playContext)
	{
		String result = "";
		switch (playContext)
		{
		case 0:
			result = "Stream";
			break;
		case 1:
			result = "Episode";
			break;
		case 2:
			result = "PreRoll";
			break;
		case 4:
			result = "News";
			break;
		default:
			result = "Unknown";
			break;
		}
		result += "(" + playContext + ")";
		return result;
	}

	/**
	 * Play contexts: 0 - stream, 1 - episode, 2 - pre roll audio, 4 - breaking news.<br/>
	 * Stop contexts: 0 - by user, 1 - by end, 2 - by interrupt, 3 - by error.
	 */
	private TunekastReceiver getMediaServiceReceiver()
	{
		// Created once and reused, so registerReceiver and unregisterReceiver work on the same
		// instance.
		if (mediaServiceReceiver == null)
		{
			// Turns service and video broadcasts into UI broadcasts and sequencer steps, choosing
			// the branch by action, then by play context (0 stream, 1 episode, 2 ad, 4 news) and
			// stop context.
			mediaServiceReceiver = new TunekastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Drops events once dispose has set the facade to null.
					if (mediaServiceFacade != null)
					{
						String action = intent.getAction();
						// Both extras default to -1 when missing, and -1 matches no branch below.
						int playContext = intent.getIntExtra("context", -1);
						int stopContext = intent.getIntExtra("stop_context", -1);

						if ("com.mirabex.MediaPlayerService.BufferingNative".equals(action))
						{
							// Native buffering is shown as radio buffering while an ad or news
							// item plays or buffers, and as episode buffering otherwise.
							if (isPlayingNotRadio())
							{
								log("buffering radio, playContext=" + contextToStr(playContext));
								updateUi(AudioUiController.BUFFERING_RADIO, null);
							} else
							{
								log("buffering episode, playContext=" + contextToStr(playContext));
								updateUi(AudioUiController.BUFFERING_EPISODE, null);
							}

						} else if ("com.mirabex.MediaPlayerService.BufferingCLib".equals(action))
						{
							// Buffering on the CLib player is always reported as the radio stream.
							updateUi(AudioUiController.BUFFERING_RADIO, null);
						} else if ("com.mirabex.MediaPlayerService.StartNative".equals(action))
						{
							log("Start native: context = " + contextToStr(playContext));
							if (playContext == 1)
							{
								log("Start native: play file");
								updateUi(AudioUiController.PLAY_EPISODE, null);
							}

							// Once an ad or news item starts, an earlier interruption no longer
							// asks an episode or video stop to resume the radio.
							if (playContext == 2)
							{
								streamInterrupt = false;
								log("Start native: ad before stream");
								updateUi(AudioUiController.PLAY_RADIO, null);
							}

							if (playContext == 4)
							{
								streamInterrupt = false;
								log("Start native: breaking news");
								updateUi(AudioUiController.PLAY_RADIO, null);
							}
						} else if ("com.mirabex.MediaPlayerService.StopNative".equals(action))
						{
							log("Native stop, context = " + contextToStr(playContext));
							if (playContext == 1)
							{
								updateUi(AudioUiController.STOP_EPISODE, null);

								log("Stop episode");
								// When an episode stops by end, by the user or by error, the radio
								// sequence resumes only if streamInterrupt is set. An episode
								// stopped by interrupt leaves the radio alone.
								if (stopContext == MediaPlayerService.STOP_BY_END || stopContext == MediaPlayerService.STOP_BY_USER || stopContext == MediaPlayerService.STOP_BY_ERROR)
								{
									if (isStreamInterrupt())
									{
										log("Stop episode: and call next play");
										runNextPlay();
									} else
									{
										log("Stop episode: stream not interrupt - not call play next");
									}
								} else
								{
									log("Stop episode: unknown stop context = " + stopContext);
								}
							}

							if (playContext == 2)
							{
								log("Stop ad before stream");

								// Stop events that arrive after the ad was finished, or before it
								// started, are only logged.
								if (stateController.isProcessingPreRollAudio())
								{
									stateController.setAudioAdPlayed(false);

									log("Stopping Ad Audio....");
									// An interrupt or a user stop finishes the ad without going
									// on, and an interrupt also marks the stream interrupted so a
									// later episode or video stop resumes it. An end or an error
									// finishes the ad and runs the sequencer at once, so the next
									// step (usually the stream) starts.
									if (stopContext == MediaPlayerService.STOP_BY_INTERRUPT)
									{
										log("Ad Audio Stop by interupt");

										streamInterrupt = true;
										updateUi(AudioUiController.PAUSE_RADIO, null);
										onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
									} else
									{
										if (stopContext == MediaPlayerService.STOP_BY_USER)
										{
											log("Ad Audio Stop by user");

											updateUi(AudioUiController.PAUSE_RADIO, null);
											onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
										} else if (stopContext == MediaPlayerService.STOP_BY_END)
										{
											log("Ad Audio Stop by end");

											onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
										} else if (stopContext == MediaPlayerService.STOP_BY_ERROR)
										{
											log("Ad Audio Stop by error");

											onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
										} else
										{
											log("Stop preRoll, stop context - unknown");
										}
									}
								} else
								{
									log("Stop preRoll, beacuse finished or Not started");
								}

							}

							if (playContext == 4)
							{
								log("Stop breaking news");

								// Same split as the ad branch, except that an end or an error
								// calls playBreakingNews, which moves on to the next item with
								// audio and finishes the news when none is left.
								if (stateController.isProcessingBreakingNews())
								{
									log("Stopping news....");
									if (stopContext == MediaPlayerService.STOP_BY_INTERRUPT)
									{
										log("Stop news by interupt");
										stopTimerForPeriodicallyBreakingNewsUIUpdate();
										streamInterrupt = true;
										updateUi(AudioUiController.PAUSE_RADIO, null);
										onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
									} else
									{
										if (stopContext == MediaPlayerService.STOP_BY_USER)
										{
											log("Stop news by User");
											stopTimerForPeriodicallyBreakingNewsUIUpdate();
											updateUi(AudioUiController.PAUSE_RADIO, null);
											onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
										} else if (stopContext == MediaPlayerService.STOP_BY_END)
										{
											log("Stop news by end");
											stopTimerForPeriodicallyBreakingNewsUIUpdate();
											playBreakingNews();
										} else if (stopContext == MediaPlayerService.STOP_BY_ERROR)
										{
											log("Stop news by error - play");
											stopTimerForPeriodicallyBreakingNewsUIUpdate();
											playBreakingNews();
										} else
										{
											log("Stop news, stop context - unknown");
										}
									}
								} else
								{
									log("Stop breaking news, beacuse finished");
								}
							}

						} else if ("com.mirabex.MediaPlayerService.PauseNative".equals(action))
						{
							log("Paused native conext=" + contextToStr(playContext));
							// Pausing an ad or a news item counts as finishing it: its time is
							// recorded and its state becomes finished, with no next step.
							if (playContext == 1)
							{
								log("Paused episode");
								updateUi(AudioUiController.PAUSE_EPISODE, null);
							}

							if (playContext == 2)
							{
								log("Paused ad before strea - call finished");
								updateUi(AudioUiController.PAUSE_RADIO, null);
								onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
							}

							if (playContext == 4)
							{
								log("Paused breaking news - call finished");
								updateUi(AudioUiController.PAUSE_RADIO, null);
								onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
							}
						} else if ("com.mirabex.MediaPlayerService.ResumeNative".equals(action))
						{
							log("Resume native, playContext=" + contextToStr(playContext));
							if (playContext == 1)
							{
								log("Resume: episode");
								updateUi(AudioUiController.RESUME_EPISODE, null);
							}

							// A resume in ad or news context runs the sequencer; because the pause
							// finished that step, the sequence goes on past it.
							if (playContext == 2)
							{
								log("Resume: ad before stream - call next");
								runNextPlay();
							}

							if (playContext == 4)
							{
								log("Resume: breaking news - call next");
								runNextPlay();
							}
						} else if ("com.mirabex.MediaPlayerService.BufferingUpdate".equals(intent.getAction()))
						{
							// Only while an episode plays; for example, 40 percent of a 300000 ms
							// episode is sent as 120000.
							if (isEpisodePlaying())
							{
								// The player reports percent; the UI takes the buffered position in ms.
								int bufferedPosition = intent.getIntExtra("BufferPercent", 0) * getEpisodeDuration() / 100;

								Bundle extras = new Bundle();
								extras.putInt("BufferPercent", bufferedPosition);
								updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, extras);
							}
						} else if ("com.mirabex.MediaPlayerService.StartCLib".equals(action))
						{
							log("Start c_lib (radio), context=" + contextToStr(playContext));
							// The stream has started, so there is no longer an interruption to
							// undo.
							streamInterrupt = false;

							GoogleAnalytics.sendEvent(context, "radioOn_android");

							updateUi(AudioUiController.PLAY_RADIO, null);
						} else if ("com.mirabex.MediaPlayerService.StopCLib".equals(action))
						{
							log("stop c_lib (radio), context=" + contextToStr(playContext));
							LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
							// Only a stop by interrupt sets streamInterrupt. Any stop of the
							// stream also calls resetStartSequence, which hands over to
							// stateController.clearOnResume.
							if (stopContext == MediaPlayerService.STOP_BY_INTERRUPT)
							{
								log("stop c_lib, by interupt.");
								streamInterrupt = true;
							}
							resetStartSequence();

							GoogleAnalytics.sendEvent(context, "radioOff_android");

							updateUi(AudioUiController.PAUSE_RADIO, null);
						} else if ("com.mirabex.MediaPlayerService.ReconnectedStream".equals(action))
						{
							log("Reconnect stream, context=" + contextToStr(playContext));
							updateUi(AudioUiController.RECONNECTED_STREAM, null);
						} else if (MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION.equals(action))
						{
							// runNextPlay sends this same action when the stream url list is
							// empty, so that case also ends here with a toast and a STREAM_ERROR
							// broadcast.
							log("Error - notify stop action - call stream_error broadcast, context=" + playContext);
							Toast.makeText(appContext, appContext.getString(R.string.stream_error), Toast.LENGTH_LONG).show();
							Intent streamErrorIntent = new Intent(AudioUiController.STREAM_ERROR);
							appContext.sendBroadcast(streamErrorIntent);
						} else if (VideoActivity.VIDEO_START_ACTION.equals(action))
						{
							log("video started, context=" + contextToStr(playContext));

							if (isEpisodePlaying())
							{
								log("stop episode");
								stopEpisode();
							}

							if (isRadioPlaying())
							{
								log("stop radio");
								pauseRadio();
								// Set after pauseRadio because pauseRadio can clear the flag;
								// VIDEO_STOP_ACTION reads it to decide whether to resume.
								streamInterrupt = true;
							}

						} else if (VideoActivity.VIDEO_STOP_ACTION.equals(action))
						{
							log("video stopped, context=" + contextToStr(playContext));

							if (isStreamInterrupt())
							{
								log("resume radio after video");
								runNextPlay();
							}
						}

					}

				}
			};
		}

		return mediaServiceReceiver;
	}

	/**
	 * Lists every action the receiver handles; an action that is left out here never reaches
	 * onReceive.
	 */
	private IntentFilter getIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingNative");
		intentFilter.addAction("com.mirabex.MediaPlayerService.StartNative");
		intentFilter.addAction("com.mirabex.MediaPlayerService.StopNative");
		intentFilter.addAction("com.mirabex.MediaPlayerService.PauseNative");
		intentFilter.addAction("com.mirabex.MediaPlayerService.ResumeNative");
		intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingUpdate");

		intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingCLib");
		intentFilter.addAction("com.mirabex.MediaPlayerService.StartCLib");
		intentFilter.addAction("com.mirabex.MediaPlayerService.StopCLib");


		intentFilter.addAction("com.mirabex.MediaPlayerService.ReconnectedStream");
		intentFilter.addAction(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION);

		
		intentFilter.addAction(VideoActivity.VIDEO_START_ACTION);
		intentFilter.addAction(VideoActivity.VIDEO_STOP_ACTION);

		
		return intentFilter;
	}

	/**
	 * Stores the action before broadcasting it, so getCurrentUiState reports the latest update.
	 */
	private void updateUi(String action, Bundle extras)
	{
		currentUiState = action;
		Intent intent = new Intent(action);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		appContext.sendBroadcast(intent);
	}

	// service states: 0 - stopped, 1 - playing, 2 - buffering, 3 - paused
	private boolean isPlaying()
	{
		boolean result = false;
		if (mediaServiceFacade != null)
		{
			// Reports false when there is no facade, the same as the three checks below.
			result = mediaServiceFacade.getState() == MediaPlayerService.STATE_PLAYING;
		}
		return result;
	}

	private boolean isBuffering()
	{
		return mediaServiceFacade != null && mediaServiceFacade.getState() == MediaPlayerService.STATE_BUFFERING;
	}

	private boolean isPaused()
	{
		return mediaServiceFacade != null && mediaServiceFacade.getState() == MediaPlayerService.STATE_PAUSED;
	}

	private boolean isStopped()
	{
		return mediaServiceFacade != null && mediaServiceFacade.getState() == MediaPlayerService.STATE_STOPPED;
	}

	/**
	 * True while an ad (context 2) or a news item (context 4) plays or buffers, as opposed to the
	 * stream itself.
	 */
	private boolean isPlayingNotRadio()
	{
		boolean result = false;

		boolean adBeforeStream = (mediaServiceFacade.getContext() == 2);
		boolean breakingNews = (mediaServiceFacade.getContext() == 4);

		if (mediaServiceFacade != null)
		{
			result = (isPlaying() || isBuffering()) && (adBeforeStream || breakingNews);
		}

		return result;
	}

	/***
	 * UI for internal state
	 * 
	 * @return
	 */
	public boolean getRawIsMediaServiceAvalable()
	{
		return mediaServiceFacade != null;
	}
	
	public String getCurrentUiState()
	{
		return currentUiState;
	}
	
	public int getRawAudioServiceState()
	{
		// Gives 0 when there is no facade, which the state list above reads as stopped.
		return mediaServiceFacade != null ? mediaServiceFacade.getState() : 0;
	}

	public int getRawAudioServiceContext()
	{
		// Gives 0 when there is no facade, which is the same number as the stream context.
		return mediaServiceFacade != null ? mediaServiceFacade.getContext() : 0;
	}

	/**
	 * Initializes controller state, media service and broadcast receiver.<br/>
	 * 
	 * @param appContext - application context. Can`t be null!
	 * @param streamUrlList - urls of the radio stream
	 * @param prerollAudioUrl - url for pre roll audio
	 * @param breakingNewsUrl - url for breaking news
	 */
	public void initialize(Context appContext, List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl)
	{
		// Every later broadcast goes through this context.
		this.appContext = appContext;
		isClosed = false;
		// A new wrapper on each initialize, tied to this controller as its ClosableEntity.
		handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), this);

		// Copies the urls into the controller's own list; a null list leaves it empty, and
		// runNextPlay then reports a stream error.
		this.streamUrlList.clear();
		if (streamUrlList != null)
			this.streamUrlList.addAll(streamUrlList);
		this.prerollAudioUrl = prerollAudioUrl;
		this.breakingNewsUrl = breakingNewsUrl;

		// Set to initial state
		breakingNews = null;
		// Earlier news and ad data are dropped, so every session requests them anew once their
		// intervals allow it.
		preRollAudioData = null;

		// restore and set state
		stateController.load();
		// States are reset after load, so only the stored times and intervals carry over into the
		// new session.
		stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
		stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
		stateController.setBreakingNewsPlayed(false);
		stateController.setAudioAdPlayed(false);
		stateController.setAppContext(appContext);

		// elapsedRealtime restarts at boot, so a stored time later than now predates a reboot;
		// setting it to 0 makes the next interval check use a zero start.
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime())
		{
			stateController.setLastRequestBreakingNewsTime(0);
		}

		if (SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollAudioTime())
		{
			stateController.setLastRequestPreRollAudioTime(0);
		}

		// init and set MediaService
		if (mediaServiceFacade == null)
		{
			// dispose sets the facade to null, so a later initialize builds a new one and injects
			// its members by hand.
			mediaServiceFacade = new MediaServiceFacade();
			RoboInjector injector = RoboGuice.getInjector(appContext);
			injector.injectMembers(mediaServiceFacade);
		}
		// Then fills the static audioManager and registers the receiver with getIntentFilter.
		mediaServiceFacade.initialize(appContext);
		// fill audioManager
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// register broadcast receiver
		getMediaServiceReceiver().registerReceiver(appContext, getIntentFilter());

		log("Initialize");
	}

	/**
	 * Needs a prior initialize, because it uses handlerWrapper and mediaServiceReceiver. It stops
	 * the news timer and handler work, destroys the facade, releases the alarm player, unregisters
	 * the receiver and then clears all session fields.
	 */
	public void dispose()
	{
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		handlerWrapper.dispoce();
		if (mediaServiceFacade != null)
		{
			mediaServiceFacade.onDestroy();
			mediaServiceFacade = null;
		}
		if (additionalMediaPLayer != null)
		{
			additionalMediaPLayer.stop();
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}

		isClosed = true;
		isMediaPlayerPrepeared = false;
		stateController.clearOnResume();
		mediaServiceReceiver.unregisterReceiver(appContext);

		if (streamUrlList != null)
			streamUrlList.clear();
		currentEpisodeUrl = null;
		prerollAudioUrl = null;
		breakingNewsUrl = null;

		preRollAudioData = null;
		streamInterrupt = false;

		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		isMediaPLayerLoop = false;
		
		currentUiState = null;
	}

	/***
	 * Change episode file.
	 * 
	 * @param url
	 */
	public void changeEpisodeUrl(String url)
	{
		// Only stores the url; playEpisode and isEpisodeSame read it.
		currentEpisodeUrl = url;
	}

	public void playRadio()
	{
		// Posts to the handler, so the sequence starts on the main thread after the current work
		// there.
		callNextPlay();
	}

	private synchronized int getCurrentRequestId()
	{
		return currentRequestId;
	}

	private synchronized int setNextCurrentRequestId()
	{
		currentRequestId = getNextRequestId();
		return currentRequestId;
	}

	/**
	 * Makes callbacks of any request issued so far fail their id check.
	 */
	private synchronized void resetCurrentRequestId()
	{
		currentRequestId = -1;
	}

	private synchronized int getNextRequestId()
	{
		nextRequestId++;
		return nextRequestId;
	}

	/**
	 * Round robin over the tracking urls. With 3 urls and index 0 it returns urls[0] and moves the
	 * index to 1; after urls[2] the index wraps to (2+1)%3 = 0. An empty list returns "". Taking
	 * the modulo when reading keeps a saved index in range for a shorter list: index 2 with 2 urls
	 * reads urls[0].
	 */
	private synchronized String getNextTrackingUrl(List<String> urls)
	{
		String result = "";
		if (urls.size() > 0)
		{
			result = urls.get(Math.abs(currentTrackingUrlIndex) % urls.size());
			currentTrackingUrlIndex = (Math.abs(currentTrackingUrlIndex + 1)) % urls.size();
		}
		return result;
	}

	// pre roll audio states: 0 - not requested, 1 - processing, 2 - received, 3 - fail to receive, 4 - playing, 6 - finished
	private void requestPreRollAudio()
	{
		log("requestPreRollAudio.");
		// With no url the ad is marked finished and the sequencer is posted, so the stream can
		// start.
		boolean prerollUrlNotNull = StringUtils.isNotEmpty(prerollAudioUrl);

		if (prerollUrlNotNull)
		{
			log("request breaking news url=" + prerollAudioUrl);
			// The stream waits for this request, so the UI shows buffering until the request's
			// outcome comes back.
			updateUi(AudioUiController.BUFFERING_RADIO, null);

			// The callbacks compare their id with currentRequestId under this same monitor. A
			// mismatch means pauseRadio or a newer request has replaced this one, and the result
			// is dropped.
			synchronized (this)
			{
				final int requestId = setNextCurrentRequestId();
				log("Requesting pre roll");
				// Every accepted outcome posts its state change and runNextPlay to the handler, so
				// the sequencer only runs on the main thread.
				mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>()
				{
					@Override
					public void onTimeout(SocketTimeoutException cause)
					{
						log("Requesting pre-roll - onTimeout");
						synchronized (AudioServiceController.this)
						{
							// A timeout counts as a failure; the sequencer then marks the ad
							// finished and moves on to the stream.
							if (requestId == getCurrentRequestId())
							{
								log_e("Preroll audio url timout" + cause);
								handlerWrapper.post(new Runnable()
								{

									@Override
									public void run()
									{
										stateController.setPreRollAudioState(StateController.STATE_FAIL_TO_RECEIVE);
										runNextPlay();
									}
								});
							}
						}
					}

					@Override
					public void onReady(PrerollAudio data)
					{
						log("Requesting pre-roll - onReady");
						synchronized (AudioServiceController.this)
						{
							if (requestId == getCurrentRequestId())
							{
								if (data != null)
								{
									log("received pre roll audio: " + data);
									// Stored before the post, so playPreRollAudio finds it when
									// the sequencer runs.
									preRollAudioData = data;
									// The interval comes in seconds and is stored in ms; for
									// example 300 becomes 300000.
									stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval() * 1000);
									handlerWrapper.post(new Runnable()
									{

										@Override
										public void run()
										{
											stateController.setPreRollAudioState(StateController.STATE_RECEIVED);
											log("Requesting pre-roll - ready - call play");
											runNextPlay();
										}
									});
								} else
								{
									log("Pre roll audio: receive null");
									handlerWrapper.post(new Runnable()
									{

										@Override
										public void run()
										{
											stateController.setPreRollAudioState(StateController.STATE_FAIL_TO_RECEIVE);
											runNextPlay();
										}
									});
								}
							} else
							{
								log("requestId != getCurrentRequestId(). requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
							}
						}
					}

					@Override
					public void onError(Exception ex)
					{
						log("Requesting pre-roll - onError");
						synchronized (AudioServiceController.this)
						{
							log_e("Preroll audio url error" + ex);
							if (requestId == getCurrentRequestId())
							{
								handlerWrapper.post(new Runnable()
								{

									@Override
									public void run()
									{
										stateController.setPreRollAudioState(StateController.STATE_FAIL_TO_RECEIVE);
										runNextPlay();
									}
								});
							} else
							{
								log_e("Preroll audio url error and requests not equals!" + " requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
							}

						}
					}
				});
			}

		} else
		{
			handlerWrapper.post(new Runnable()
			{

				@Override
				public void run()
				{
					log("Requesting pre-roll - url is empty, call play");
					stateController.setPreRollAudioState(StateController.STATE_FINISHED);
					runNextPlay();
				}
			});
		}
	}

	private void playPreRollAudio()
	{
		log("Play pre roll");
		// Missing data, an empty audio url or no facade all mark the ad finished and post the
		// sequencer, so the stream still starts.
		if (mediaServiceFacade != null && preRollAudioData != null)
		{
			boolean audioUrlNotNull = StringUtils.isNotEmpty(preRollAudioData.getAudioUrl());

			if (audioUrlNotNull)
			{
				log("play pre roll url: " + preRollAudioData.getAudioUrl());
				stateController.setPreRollAudioState(StateController.STATE_PLAYING);

				// Play context 2 tags the ad, so the receiver sends its start, stop and pause
				// events to the ad branches.
				mediaServiceFacade.playNative(defaultPlayContext, preRollAudioData.getAudioUrl(), 0, 2, true);
				// Each playback fires the next tracking url in round-robin order.
				callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
			} else
			{
				log("play pre roll url is null - finish");
				stateController.setPreRollAudioState(StateController.STATE_FINISHED);
				callNextPlay();
			}

		} else
		{
			log("Play pre roll: no pre roll data or service is null - call finish pre roll");
			stateController.setPreRollAudioState(StateController.STATE_FINISHED);
			callNextPlay();
		}
	}

	private void resetStartSequence()
	{
		log("resetStartSequence");
		// Called when the stream stops, before the UI is paused.
		stateController.clearOnResume();
	}

	/**
	 * Finishes ad audio processing: saves finish time, sets state and starts next media in queue.<br/>
	 * 
	 * @param time - finish time, not saved if negative
	 * @param callNext - post next play to Handler
	 * @param runNext - call next play in current thread
	 */
	private void onPreRollAudioFinished(long time, boolean callNext, boolean runNext)
	{
		log("onPreRollAudioFinished, will call next: " + callNext + ", will runNext: " + runNext);
		// A negative time is not recorded; every current caller passes elapsedRealtime.
		if (time >= 0)
		{
			log("onPreRollAudioFinished: save time (" + time + ")");
			stateController.setLastRequestPreRollAudioTime(time);
		} else
			log("onPreRollAudioFinished: don`t save time >= 0 = " + time);
		// Finished states make runNextPlay skip the ad. callNext posts the next step and runNext
		// runs it on the current thread.
		stateController.setPreRollAudioState(StateController.STATE_FINISHED);
		if (callNext)
		{
			callNextPlay();
		}

		if (runNext)
		{
			this.runNextPlay();
		}
	}

	/***
	 * 
	 * @param time
	 * @param callNext
	 * @param runNext
	 */
	private void onBreakingNewsFinishPlaying(long time, boolean callNext, boolean runNext)
	{
		// Cleared first so the UI timer finds no item, and so playBreakingNews has nothing left to
		// play.
		breakingNews = null;
		log("onBreakingNewsFinishPlaying, will call next: " + callNext + ", will runNext: " + runNext);
		// playBreakingNews passes -1 when no news was received, so a failed fetch does not record
		// a request time.
		if (time >= 0)
		{
			log("onBreakingNewsFinishPlaying: save time (" + time + ")");
			stateController.setLastRequestBreakingNewsTime(time);
		} else
			log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + time);

		// Tells the metadata panel that news playback is over.
		Intent toPanel = new Intent("MetadataReceived");
		toPanel.putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
		appContext.sendBroadcast(toPanel);

		stateController.setBreakingNewsState(StateController.STATE_FINISHED);

		if (callNext)
		{
			callNextPlay();
		}

		if (runNext)
		{
			this.runNextPlay();
		}
	}

	private void callPrerollTrackUrl(final String url)
	{
		// Fire-and-forget GET on a new thread; the response is ignored and errors are only logged,
		// so tracking never holds up playback. An empty url sends nothing.
		if (StringUtils.isNotEmpty(url))
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(url);
						httpClient.execute(httpGet);
					} catch (ClientProtocolException e)
					{
						LogFactory.get().e(getClass(), "", e);
					} catch (IOException e)
					{
						LogFactory.get().e(getClass(), "", e);
					}
				}
			}).start();
		}
	}

	private void callNextPlay()
	{
		// Posting defers the step until the current handler work has finished, unlike a direct
		// runNextPlay call.
		handlerWrapper.post(new Runnable()
		{

			@Override
			public void run()
			{
				runNextPlay();
			}
		});
	}

	private void runNextPlay()
	{
		// Steps, in order, are breaking news, then the pre-roll ad, then the stream; a step that
		// is requesting or playing holds up the ones after it. Example with both urls set and both
		// intervals passed: news goes to requesting, its callback sets received, the next call
		// plays item 0 (playing), each end plays the next item until none is left (finished), then
		// the ad is requested, played and finished, and at last the stream is played.
		log("--NextPlay--");

		// start play breaking news
		boolean breakingNewsProcessed = false;
		
		// breaking news states: 0 - not requested, 1 - processing, 2 - received, 3 - fail to receive, 4 - playing, 6 - finished
		switch (stateController.getBreakingNewsState())
		{
		case StateController.STATE_NOT_REQUESTED:
			log("Action: not requested news");
			// The request is made only when StateController reports that the news interval has
			// passed; otherwise the sequence goes straight to the ad.
			if (stateController.isItTimeToBreakingNews())
			{
				log("Action: request news times: ( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " ), delay = "
						+ stateController.getRequestIntervalForBreakingNews());

				// Set before the request, so a runNextPlay that comes in meanwhile finds it in
				// process and starts nothing.
				stateController.setBreakingNewsState(StateController.STATE_PROCESS_REQUEST);

				loadnAndStartBreakingNews();
				breakingNewsProcessed = true;
			} else
			{
				log("Action: need`t request news - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime())
						+ " ), delay = " + stateController.getRequestIntervalForBreakingNews());
				breakingNewsProcessed = false;
			}
			break;
		case StateController.STATE_PROCESS_REQUEST:
			// The request's callback calls this again, so nothing more is started meanwhile.
			breakingNewsProcessed = true;
			log("Action: news in process");
			break;
		case StateController.STATE_RECEIVED:// need play
			log("Action: news received - play news");
			playBreakingNews();
			breakingNewsProcessed = true;
			break;
		case StateController.STATE_FAIL_TO_RECEIVE:// finished
			log("Action: fail to receive news");
			// A failure is turned into finished, and the same call goes on to the ad.
			stateController.setBreakingNewsState(StateController.STATE_FINISHED);
			breakingNewsProcessed = false;
			break;
		case StateController.STATE_PLAYING:
			log("Action: news playing");
			// The receiver's stop or pause event for context 4 moves the sequence on from here.
			breakingNewsProcessed = true;
			break;
		case StateController.STATE_FINISHED:// finished
			breakingNewsProcessed = false;
			log("Action: finish with news");
			break;
		}
		log("NextPlay: Breaking news - ok");
		// if dont process news - go to ad
		if (!breakingNewsProcessed)
		{
			log("NextPlay: breaking news - WAS");
			boolean adAudioProcessed = false;
			// The ad step runs only when no video ad was displayed, or when news has already
			// played after one. With a video ad displayed and no news played, the ad is skipped
			// and adAudioProcessed stays false, so the stream starts.
			boolean afterAdVideo = stateController.isAdVideoDisplayed() && stateController.isBreakingNewsPlayed();
			boolean notAdVideo = !stateController.isAdVideoDisplayed();
			if (afterAdVideo || notAdVideo)
			{
				// if breaking news was played after video ad or there was no video ad
				log("NextPlay: Pre roll audio");
				switch (stateController.getPreRollAudioState())
				{
				case StateController.STATE_NOT_REQUESTED:
					log("Action: audio ad - not requested");
					
					// The same interval gate as for news, using the ad's last-request time and
					// interval.
					if (stateController.isItTimeToPreRollAudio())
					{
						log("Action: audio ad - request times( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime()) + " ), delay = "
								+ stateController.getRequestIntervalForPreRollAudio());

						// Marked before the request, for the same reason as the news step.
						stateController.setPreRollAudioState(StateController.STATE_PROCESS_REQUEST);

						requestPreRollAudio();
						adAudioProcessed = true;
					} else
					{
						log("Action: need`t ad audio - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime())
								+ " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
						adAudioProcessed = false;
					}
					break;
				case StateController.STATE_PROCESS_REQUEST:
					log("Action: audio ad - in process");
					// The request's callback calls this again; the stream waits for it.
					adAudioProcessed = true;
					break;
				case StateController.STATE_RECEIVED:
					log("Action: audio ad - received - play");
					playPreRollAudio();
					adAudioProcessed = true;
					break;
				case StateController.STATE_FAIL_TO_RECEIVE:
					log("Action: audio ad - fail to receive");
					// A failed ad is turned into finished, and the same call goes on to the
					// stream.
					stateController.setPreRollAudioState(StateController.STATE_FINISHED);
					adAudioProcessed = false;
					break;
				case StateController.STATE_PLAYING:
					log("Action: audio ad is playing");
					adAudioProcessed = true;
					break;
				case StateController.STATE_FINISHED:
					log("Action: audio ad - finished");
					adAudioProcessed = false;
					break;
				}

			}

			if (adAudioProcessed)
			{
				log("NextPlay: Pre roll audio - not used!");
			} else
			{
				log("NextPlay: Pre roll audio - was");
				if (mediaServiceFacade != null)
				{
					log("Action: play radio!");
					if (streamUrlList != null && !streamUrlList.isEmpty())
					{
						if (mediaServiceFacade != null)
						{
							log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
							// Waits until the service is ready, runs the callback on the main
							// handler, and checks the facade again there because dispose may have
							// set it to null in the meantime.
							mediaServiceFacade.isReadyAsync(new Runnable()
							{
								@Override
								public void run()
								{
									if (mediaServiceFacade != null)
									{
										log("NextPlay: START PLAY STREAM");
										mediaServiceFacade.play(streamUrlList, 0, true);
									} else
									{
										log("NextPlay: can`t start stream - facade == null");
									}
								}
							}, handlerWrapper.getHandler());
						}
					} else
					{
						// No stream urls: the UI is paused, both players are stopped, and the
						// error action is broadcast, which the receiver shows as a toast.
						log("Radio url is mepty!");
						updateUi(AudioUiController.PAUSE_RADIO, null);
						mediaServiceFacade.stopNative(false);
						mediaServiceFacade.stop(false);
						Intent intentErrorAndStop = new Intent(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION);
						appContext.sendBroadcast(intentErrorAndStop);
					}

				}
			}

		}

	}

	/**
	 * Load and start breaking news
	 */
	private void loadnAndStartBreakingNews()
	{
		// Mirrors requestPreRollAudio: the url check, the buffering UI, the request id under the
		// monitor, and posting the outcome to the handler.
		log("loadnAndStartBreakingNews");
		boolean breakingNewsNotNull = StringUtils.isNotEmpty(breakingNewsUrl);

		if (breakingNewsNotNull)
		{
			log("breakign news url:" + breakingNewsUrl);
			updateUi(AudioUiController.BUFFERING_RADIO, null);

			synchronized (this)
			{
				final int requestId = setNextCurrentRequestId();

				// receiving result
				OnDataReady<BreakingNews> receivingBreakingNews = new OnDataReady<BreakingNews>()
				{

					@Override
					public void onReady(BreakingNews data)
					{
						log("receive breaking news: " + data);
						synchronized (AudioServiceController.this)
						{
							// A stale result is dropped without a log, unlike the pre-roll path.
							if (requestId == getCurrentRequestId())
							{
								if (data != null)
								{
									breakingNews = data;
									// The interval comes in seconds and is stored in ms. The item
									// index goes back to 0 so playback begins with the first item
									// of the new list.
									stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000);
									currentBreakingNews = 0;
									handlerWrapper.post(new Runnable()
									{

										@Override
										public void run()
										{
											log("receive breaking news: call next play");
											stateController.setBreakingNewsState(StateController.STATE_RECEIVED);
											runNextPlay();
										}
									});
								} else
								{
									log_e("Breaking news: receive null");
									handlerWrapper.post(new Runnable()
									{
										@Override
										public void run()
										{
											stateController.setBreakingNewsState(StateController.STATE_FAIL_TO_RECEIVE);
											runNextPlay();
										}
									});
								}
							}
						}
					}
				};

				// request breaking news

				mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>()
				{
					@Override
					public void onTimeout(SocketTimeoutException cause)
					{
						log_e("Breaking news url timout " + cause);
						synchronized (AudioServiceController.this)
						{
							if (requestId == getCurrentRequestId())
							{
								handlerWrapper.post(new Runnable()
								{

									@Override
									public void run()
									{
										stateController.setBreakingNewsState(StateController.STATE_FAIL_TO_RECEIVE);
										runNextPlay();
									}
								});
							}
						}
					}

					@Override
					public void onReady(BreakingNews data)
					{
						// Hands the data to the local handler above, which does the id check and
						// the posting.
						receivingBreakingNews.onReady(data);
					}

					@Override
					public void onError(Exception ex)
					{
						log_e("Breaking news url error " + ex);
						synchronized (AudioServiceController.this)
						{
							if (requestId == getCurrentRequestId())
							{
								handlerWrapper.post(new Runnable()
								{

									@Override
									public void run()
									{
										stateController.setBreakingNewsState(StateController.STATE_FAIL_TO_RECEIVE);
										runNextPlay();
									}
								});
							}
						}
					}
				});

			}
		} else
		{
			log("breaking news url is null");
			// A missing url counts as a failure, which the next runNextPlay turns into finished
			// before moving on to the ad.
			stateController.setBreakingNewsState(StateController.STATE_FAIL_TO_RECEIVE);
			callNextPlay();
		}
	}

	private void playBreakingNews()
	{
		log("playBreakingNews");
		if (mediaServiceFacade != null)
		{
			boolean searchDone = false;
			boolean success = false;
			BreakingNewsItem theBreakingNewsItem = null;
			// Set before the search; if no item is found, onBreakingNewsFinishPlaying then sets it
			// to finished.
			stateController.setBreakingNewsState(StateController.STATE_PLAYING);
			// Skips items with no audio url. The index goes up on every pass, including the one
			// that starts playback. Example: with items [no audio, A, B] and index 0, item 1 plays
			// and the index becomes 2; the end of A plays B and the index becomes 3; the next call
			// finds 3 >= 3 and finishes the news with the current time.
			while (!searchDone)
			{
				if (breakingNews == null || currentBreakingNews >= breakingNews.itemsCount())
				{
					searchDone = true;
				} else
				{
					theBreakingNewsItem = breakingNews.itemAt(currentBreakingNews);
					if (theBreakingNewsItem != null && !TextUtils.isEmpty(theBreakingNewsItem.getAudioUrl()))
					{
						searchDone = true;
						success = true;
						stateController.setBreakingNewsPlayed(true);
						log("play breaking news item: " + theBreakingNewsItem.getAudioUrl());

						// Play context 4 tags the news item for the receiver's branches.
						mediaServiceFacade.playNative(defaultPlayContext, theBreakingNewsItem.getAudioUrl(), 0, 4, true);

						Intent toPanel = new Intent("MetadataReceived");
						toPanel.putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_BREAKING_NEWS);
						toPanel.putExtra(CurrentMasterFactory.INTENT_BREAING_NEWS_DATA, theBreakingNewsItem.getJsonData());
						appContext.sendBroadcast(toPanel);

						startTimerForPeriodicallyBreakingNewsUIUpdate();
					}
				}
				currentBreakingNews++;
			}

			if (success)
			{
				log("Play breaking news index=" + (currentBreakingNews - 1) + ", audio url=" + theBreakingNewsItem.getAudioUrl());
			} else
			{
				if (breakingNews == null)
				{
					// No news at all: -1 keeps the last-request time unchanged, and runNext lets
					// the sequence carry on.
					LogFactory.get().i(AudioServiceController.class, "no breaking news");
					onBreakingNewsFinishPlaying(-1, false, true);
				} else
				{
					onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
				}
			}
		}
	}

	/**
	 * Cancels any running timer first, so only one is ever active. The Timer thread only posts;
	 * the work happens on the main thread.
	 */
	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate()
	{
		log("startTimerForPeriodicallyBreakingNewsUIUpdate");

		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");

		timerForPeriodicallyBreakingNewsUIUpdate = new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
		timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handlerWrapper.post(new Runnable()
				{
					@Override
					public void run()
					{
						log("updating breaking news UI");
						// Stops the timer once news is no longer reported as processing, but still
						// sends the update for this tick.
						if (stateController != null && !stateController.isProcessingBreakingNews())
						{
							log("currently not breaking news - stopping timer");
							stopTimerForPeriodicallyBreakingNewsUIUpdate();
						}

						BreakingNewsItem breakingNewsItem = null;
						// The playing item is at currentBreakingNews - 1; an index out of range
						// means nothing is sent.
						if (breakingNews == null || (currentBreakingNews - 1) >= breakingNews.itemsCount() || (currentBreakingNews - 1) < 0)
						{
							log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
						} else
						{
							breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
						}

						if (breakingNewsItem == null || TextUtils.isEmpty(breakingNewsItem.getAudioUrl()))
						{
							log("breakingNewsItem = null or item.audioUrl is empty");
						} else
						{
							Intent toPanel = new Intent("MetadataReceived");
							toPanel.putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_BREAKING_NEWS);
							toPanel.putExtra(CurrentMasterFactory.INTENT_BREAING_NEWS_DATA, breakingNewsItem.getJsonData());
							appContext.sendBroadcast(toPanel);
							log("sending breaking news update UI");
						}
					}
				});

			}
		}, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}

	/**
	 * Safe to call repeatedly; it does nothing when no timer is set.
	 */
	private synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate()
	{
		log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
		if (timerForPeriodicallyBreakingNewsUIUpdate != null)
		{
			timerForPeriodicallyBreakingNewsUIUpdate.cancel();
			timerForPeriodicallyBreakingNewsUIUpdate = null;
			log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
		}
	}

	/**
	 * Pause radio, or stop breaking news / ad audio that is in process.
	 */
	public void pauseRadio()
	{
		log("pauseRadio");
		// While news or an ad is being requested or played, pausing ends that step instead of
		// pausing the stream.
		if (stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio())
		{
			log("stopping (episode / radio / ad) radio.");
			// Invalidates any in-flight news or ad request so its callback cannot restart playback
			// after the pause; such a request then counts as not made, so play can start again.
			resetCurrentRequestId();
			// A request in flight goes back to not requested, so the next play asks again.
			if (stateController.getBreakingNewsState() == StateController.STATE_PROCESS_REQUEST)
				stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
			if (stateController.getPreRollAudioState() == StateController.STATE_PROCESS_REQUEST)
				stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);

			updateUi(AudioUiController.PAUSE_RADIO, null);
			// A pause by the user clears the interruption, so a later episode or video stop does
			// not resume the radio.
			streamInterrupt = false;
			// The stop arrives as a StopNative event with STOP_BY_USER, and the receiver then
			// finishes the news or ad.
			mediaServiceFacade.stopNative(MediaPlayerService.STOP_BY_USER, false);
		} else
		{
			if (mediaServiceFacade != null && isRadioPlaying())
			{
				log("pauseRadio: radio is playing");
				// An ad or news item is playing natively: pausing it makes the receiver's
				// PauseNative branch finish that step.
				if (isPlayingNotRadio())
				{
					log("pauseRadio: radio not stopping.");
					mediaServiceFacade.pauseNative(false);
					if (stateController.getBreakingNewsState() == StateController.STATE_PLAYING)
					{
						// Marks the news as finished right away.
						stateController.setBreakingNewsState(StateController.STATE_FINISHED);
					}
					if (stateController.getBreakingNewsState() == StateController.STATE_PLAYING)
					{
						stateController.setPreRollAudioState(StateController.STATE_FINISHED);
					}
				} else
				{
					// The stream itself stops by the user, and the start sequence is cleared.
					stateController.clearOnResume();
					mediaServiceFacade.stop(MediaPlayerService.STOP_BY_USER, false);
				}
			}

		}

	}

	/***
	 * Play current episode, or resume it if it is paused.
	 */
	public void playEpisode()
	{
		log("playEpisode");
		if (StringUtils.isNotEmpty(currentEpisodeUrl))
		{
			log("playEpisode: url = " + currentEpisodeUrl);
			if (mediaServiceFacade != null)
			{
				stateController.clearOnResume();
				// A paused episode resumes only if its url matches the one loaded in the service;
				// any other case starts the episode from 0 in context 1.
				if (isEpisodeSame() && isPaused())
				{
					log("playEpisode: resume native");
					mediaServiceFacade.resumeNative(false);
				} else
				{
					log("playEpisode: play native");
					mediaServiceFacade.playNative("", currentEpisodeUrl, 0, 1, false);
				}
			}
		} else
		{
			log("playEpisode: url is empty!");
		}
	}

	/**
	 * Stop or pause current episode
	 */
	public void pauseEpisode()
	{
		log("pauseEpisode");
		if (mediaServiceFacade != null)
		{
			if (isEpisodeSame())
			{
				log("pauseEpisode: same episode");
				// A playing episode is paused; a buffering one is stopped instead. An episode with
				// a different url is left alone, but the sequence state is still cleared.
				if (isPlaying())
				{
					log("pauseEpisode: pause episode");
					mediaServiceFacade.pauseNative(false);
				} else if (isBuffering())
				{
					log("pauseEpisode: stop episode");
					mediaServiceFacade.stopNative(false);
				}
			} else
			{
				log("pauseEpisode: not same episodes");
			}
			stateController.clearOnResume();
		}
	}

	/**
	 * Try to stop episode.<br/>
	 * The episode will be started again only after user play it again.
	 */
	public void stopEpisode()
	{
		log("stopEpisode");
		// Acts on a playing or buffering episode, or on any paused state. Clearing the url makes
		// playEpisode do nothing until changeEpisodeUrl is called again.
		if (isEpisodePlaying() || isPaused())
		{
			log("episode palying or pause -> call");
			if (mediaServiceFacade != null)
			{
				mediaServiceFacade.stopNative(MediaPlayerService.STOP_BY_USER, false);
				changeEpisodeUrl("");
				stateController.clearOnResume();
			}
		}
	}

	/**
	 * @return whether radio was interrupted not to stop
	 */
	public boolean isRadioInterrupted()
	{
		// Reads the same flag as isStreamInterrupt.
		return streamInterrupt;
	}

	public boolean isRadioPlaying()
	{
		boolean result = false;
		if (mediaServiceFacade != null)
		{
			boolean stream = (mediaServiceFacade.getContext() == 0);
			boolean adBeforeStream = (mediaServiceFacade.getContext() == 2);
			boolean breakingNews = (mediaServiceFacade.getContext() == 4);

			LogFactory.get().i(MediaPlayerService.class, "========================= isPlaying=" + isPlaying() + " isBuffering=" + isBuffering() + " adBeforeStream=" + adBeforeStream + "breakingNews"
					+ breakingNews + " stream=" + stream);
			// Also true while news or an ad is being processed without the service playing yet,
			// for example while its HTTP request is pending, so the UI treats the radio as on.
			result = ((isPlaying() || isBuffering()) && (adBeforeStream || stream || breakingNews)) || stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
		}

		return result;
	}

	public boolean isRadioStopped()
	{
		boolean result = false;
		if (mediaServiceFacade != null)
		{
			boolean stream = (mediaServiceFacade.getContext() == 0);
			boolean adBeforeStream = (mediaServiceFacade.getContext() == 2);
			boolean breakingNews = (mediaServiceFacade.getContext() == 4);
			// Paused or stopped in the stream, ad or news context.
			result = (isPaused() || isStopped()) && (breakingNews || adBeforeStream || stream);
		}

		return result;
	}

	public boolean isEpisodePlaying()
	{
		boolean result = false;
		if (mediaServiceFacade != null)
		{
			boolean episode = (mediaServiceFacade.getContext() == 1);
			// Playing or buffering in the episode context (1).
			result = (isPlaying() || isBuffering()) && episode;
		}

		return result;
	}

	public boolean isEpisodeStopped()
	{
		boolean result = false;
		if (mediaServiceFacade != null)
		{
			boolean episode = (mediaServiceFacade.getContext() == 1);
			result = (isPaused() || isStopped()) && episode;
		}

		return result;
	}

	public boolean isEpisodeSame()
	{
		boolean result = false;
		String currentPlayingUrl = "";
		if (mediaServiceFacade != null)
		{
			currentPlayingUrl = mediaServiceFacade.getUrl();
		}
		boolean bothNotEmpty = StringUtils.isNotEmpty(currentEpisodeUrl) && StringUtils.isNotEmpty(currentPlayingUrl);
		// Both urls must be non-empty, so after stopEpisode clears the url this is false even if
		// the service still holds that url.
		result = bothNotEmpty && currentEpisodeUrl.equals(currentPlayingUrl);
		return result;
	}

	/**
	 * @return the url of service
	 */
	public String getCurrentServiceUrl()
	{
		// Returns "" when there is no facade.
		return mediaServiceFacade != null ? mediaServiceFacade.getUrl() : "";
	}

	public int getEpisodeDuration()
	{
		int result = 0;
		if (mediaServiceFacade != null)
		{
			// Returns 0 without a facade; the BufferingUpdate branch multiplies the percent by
			// this value.
			result = mediaServiceFacade.getNativeDuration();
		}
		return result;
	}

	public int getEpisodePosition()
	{
		int result = 0;
		if (mediaServiceFacade != null)
		{
			result = mediaServiceFacade.getNativePosition();
		}
		return result;
	}

	public void seekPlayingPosition(int position)
	{
		LogFactory.get().i(AudioServiceController.class, "Seeking #1 to " + position);
		if (mediaServiceFacade != null)
		{
			LogFactory.get().i(AudioServiceController.class, "Seeking #2 to " + position);
			// Without a facade the seek is dropped.
			mediaServiceFacade.seekNative(position);
		}
	}


	public int getMaxVolume()
	{
		int result = 0;
		if (audioManager != null)
		{
			// Returns 0 before initialize, while audioManager is still null.
			result = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return result;
	}

	public int getVolume()
	{
		int result = 0;
		if (audioManager != null)
		{
			result = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return result;
	}

	public void setVolume(int value)
	{
		if (audioManager != null)
		{
			// A flags value of 0 changes the volume without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
		}
	}

	/**
	 * @return the interruptStream
	 */
	public boolean isStreamInterrupt()
	{
		return streamInterrupt;
	}

	/***
	 * Play click sounds
	 */
	public static void playClickSound()
	{
		// Uses the static audioManager, so initialize must have run first; a volume of -1 plays
		// the effect at its default volume.
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
	}

	public void prepareAlarm(String alarmSound, boolean isAsset, final Runnable onPrepareComplete)
	{
		// Releases any earlier player and resets both flags, so state from an earlier sound does
		// not carry over to this one.
		if (additionalMediaPLayer != null)
			additionalMediaPLayer.release();

		additionalMediaPLayer = new MediaPlayer();
		isMediaPlayerPrepeared = false;
		// A stop recorded for an earlier sound does not hold for this one.
		isMediaPlayerStoping = false;

		FileDescriptor fd = null;
		// an asset is a section of the APK file
		long fdOffset = 0;
		long fdLength = 0;
		if (isAsset)
		{
			try
			{
				// The offset and length mark where the asset lies inside the APK; a failure to
				// open it leaves no player and returns.
				AssetFileDescriptor descriptor = appContext.getAssets().openFd(alarmSound);
				fd = descriptor.getFileDescriptor();
				fdOffset = descriptor.getStartOffset();
				fdLength = descriptor.getLength();
			} catch (IOException ex)
			{
				LogFactory.get().e(AudioServiceController.class, "prepare alarm : can`t open file from assets.", ex);
				additionalMediaPLayer.release();
				additionalMediaPLayer = null;
				return;
			}
		}

		additionalMediaPLayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		additionalMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Set only here; play calls made before this point retry every 200 ms through
				// waitAndRun while a player is kept.
				isMediaPlayerPrepeared = true;
				if (onPrepareComplete != null)
					onPrepareComplete.run();
			}
		});

		// Prepared without looping; playAlarmLoop turns looping on later by stopping and preparing
		// the player again.
		additionalMediaPLayer.setLooping(false);
		try
		{
			if (isAsset)
			{
				additionalMediaPLayer.setDataSource(fd, fdOffset, fdLength);
			} else
			{
				additionalMediaPLayer.setDataSource(alarmSound);
			}

			// Preparation is asynchronous; only the listener above marks the player ready.
			additionalMediaPLayer.prepareAsync();
		} catch (Exception ex)
		{
			LogFactory.get().e(AudioServiceController.class, "prepare alarm : can`t open play from assets.", ex);
			// The source can't be played, so no player is kept and play calls don't wait for it.
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	public void setAlarmVolume(float value)
	{
		// value is a fraction of the alarm stream's maximum, truncated; for example a max of 7 and
		// 0.5 give 3.
		int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		int currentValue = (int) (maxValue * value);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentValue, 0);
	}

	/**
	 * The delayed retry behind the play methods: it consumes a pending stop, or else repeats the
	 * last requested mode, which itself retries every 200 ms until the player is prepared.
	 */
	private Runnable waitAndRun = new Runnable()
	{

		@Override
		public void run()
		{
			if (isMediaPlayerStoping)
			{
				isMediaPlayerStoping = false;
			} else
			{
				if (isMediaPLayerLoop)
				{
					playAlarmLoop();
				} else
				{
					playAlarmOnce();
				}
			}
		}
	};

	public void playAlarmOnce()
	{
		isMediaPLayerLoop = false;
		// Switching a prepared, looping player to once means stopping it; stopPlayAlarm prepares
		// it again, and the retry 200 ms later plays it once that is done. A player that is
		// already non-looping restarts from 0.
		if (isMediaPlayerPrepeared)
		{
			if (additionalMediaPLayer.isLooping())
			{
				additionalMediaPLayer.setLooping(false);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else
			{
				additionalMediaPLayer.seekTo(0);
				additionalMediaPLayer.start();
			}
		} else if (additionalMediaPLayer != null)
		{
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	public void playAlarmLoop()
	{
		isMediaPLayerLoop = true;
		// The mirror image of playAlarmOnce, except that a player already looping continues from
		// its current position without seeking.
		if (isMediaPlayerPrepeared)
		{
			if (!additionalMediaPLayer.isLooping())
			{
				additionalMediaPLayer.setLooping(true);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else
			{
				additionalMediaPLayer.start();
			}
		} else if (additionalMediaPLayer != null)
		{
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	public void stopPlayAlarm()
	{
		if (isMediaPlayerPrepeared)
		{
			// After stop the player must be prepared before it can start again. The listener from
			// prepareAlarm then fires again, which also runs its onPrepareComplete again.
			isMediaPlayerPrepeared = false;
			if (additionalMediaPLayer != null)
			{
				additionalMediaPLayer.stop();
				additionalMediaPLayer.prepareAsync();
			}
		} else
		{
			// Not prepared yet: a pending waitAndRun reads this and stops instead of playing.
			isMediaPlayerStoping = true;
		}

	}

	public void isReadyAsync(Runnable readyListener, Handler handler)
	{
		// Delegates to the facade, so it needs a prior initialize and no dispose since then.
		mediaServiceFacade.isReadyAsync(readyListener, handler);
	}

	public void shutdownAlarm()
	{
		if (additionalMediaPLayer != null)
		{

			// An unprepared player gets the stop flag instead, so a retry already posted does not
			// try to play.
			if (isMediaPlayerPrepeared)
			{
				additionalMediaPLayer.stop();
			} else
			{
				isMediaPlayerStoping = true;
			}
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	@Override
	public boolean isClosed()
	{
		// True after dispose until the next initialize.
		return isClosed;
	}
}
