/*
 * Binds the audio service's state to player views. Radio player layouts and episode (podcast)
 * player layouts register here and get their click, touch and seek-bar listeners. They are then
 * redrawn together whenever a broadcast with one of the action constants arrives. User actions go
 * out through the injected AudioServiceController, and state changes come back as broadcast
 * actions that the receiver maps onto update methods, each looping over every registered
 * ViewContainer. Three Timer objects drive periodic work: a 500 ms volume poll, a 1 s episode
 * position poll, and a 1 s counter while a skip button is held; each tick posts its view work to
 * the main looper through the HandlerWrapper. initialize must run before views are added, and
 * dispose unregisters the receiver, clears both view maps and cancels the timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.UiCalculations;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.mirabex.tunekast3.utils.vector.Vector3i;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

//////////////////////////////////////////////////////////////////////////////////////////////////
// AudioUiController class
//////////////////////////////////////////////////////////////////////////////////////////////////
@Singleton
public class AudioUiController implements ClosableEntity {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Controllers
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Inject
    private AudioServiceController audioServiceController;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Settings
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Update timer
    private static final int TIMER_PERIOD = 1000;
    /**
     * Interval in ms between counting ticks while a skip button is held; each tick moves the
     * pending position by one 30 s step, and TIMER_PERIOD above sets the position poll the same
     * way.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Inject
    private ImageLoader imageLoader;

    // Handler Wrapper
    private HandlerWrapper handlerWrapper;

    // Context
    private Context appContext;
    /**
     * True from dispose until the next initialize, and reported through isClosed.
     */
    private boolean isClosed;

    // Update timer
    private Timer audioUpdateTimer;
    /**
     * Used for counting the seek position while user holds forward or rewind button
     */
    private Timer countingTimer;
    /**
     * Step in ms added on each counting tick: +30000 while forward is held, -30000 while rewind is
     * held.
     */
    private int currentDelta;
    /**
     * Position in ms counted while a skip button is held; seeded from the service on ACTION_DOWN
     * and sent to tryToSeekOn on ACTION_UP.
     */
    private int currentPosition;
    /**
     * Polls the episode position while an episode plays; started on PLAY_EPISODE, cancelled on
     * STOP_EPISODE and in dispose.
     */
    private Timer positionTimer;
    /**
     * Set while a skip button is held so the position poll does not overwrite the counted
     * position; read and written under the instance lock.
     */
    private boolean stopAutoRefreshSeekBar = false;

    /**
     * True only between a completed initialize and the start of dispose.
     */
    private boolean inited = false;

    /**
     * -1 means the mute button is not holding a level; any other value is the volume restored on
     * the next mute tap.
     */
    private int beforeMuteSoundLevel = -1;

    /**
     * To mark podcast is local or not
     */
    private boolean isLocal = false;

    // Storage
    @Inject
    private StorageDAO storageDAO;

    /**
     * Maximum allowed seek position for non-local episodes, updated from the buffering progress
     */
    private volatile int maxAllowedPosition;

    // UI fields
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    /**
     * Registered episode views and, just above, radio views, each keyed by its root ViewGroup; the
     * update methods loop over these maps while holding the instance lock.
     */
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * Guarded by messageBoxLocker; set when a dialog is posted and cleared when that dialog is
     * cancelled.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();

    // Intents
    public static final String EPISODE_INFO = "AudioUiController.EpisodeInfo";

    /**
     * Action strings for the broadcasts this controller receives; the same strings are passed to
     * updateRadioUi and updateEpisodeUi to pick which icons and layouts show.
     */
    public static final String BUFFERING_RADIO = "AudioUiController.BufferingRadio";
    public static final String BUFFERING_EPISODE = "AudioUiController.BufferingEpisode";
    public static final String BUFFERING_EPISODE_PERCENT = "AudioUiController.BufferingEpisodePercent";

    public static final String PLAY_RADIO = "AudioUiController.PlayRadio";
    public static final String PLAY_EPISODE = "AudioUiController.PlayEpisode";
    public static final String RESUME_EPISODE = "AudioUiController.ResumeEpisode";

    public static final String PAUSE_RADIO = "AudioUiController.PauseRadio";
    public static final String PAUSE_EPISODE = "AudioUiController.PauseEpisode";
    public static final String STOP_EPISODE = "AudioUiController.StoppedEpisode";

    public static final String RECONNECTED_STREAM = "AudioUiController.ReconnectedStream";
    public static final String STREAM_ERROR = "AudioUiController.StreamError";

    /**
     * Maps each received action to UI work: radio actions redraw the radio views, episode actions
     * redraw the episode views and drive the position poll.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                // Buffer broadcasts are ignored unless an episode is playing, so while paused or
                // stopped both maxAllowedPosition and the secondary progress keep their old
                // values.
                if (!audioServiceController.isEpisodePlaying()) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    int bufferProgress = bundle.getInt("BufferPercent");
                    // The BufferPercent extra is stored as received: it caps tryToSeekOn for
                    // non-local episodes and, as the secondary progress, caps seek-bar drags too.
                    // Bundle.getInt gives 0 for a missing key.
                    maxAllowedPosition = bufferProgress;
                    updateProgressBuffer(bufferProgress);
                }
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also zeroes every episode seek bar and its time labels.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // startPositionTimer cancels any running poll before starting a new one. Position
                // and duration are then loaded from the service into the labels and bar maximum
                // before the icons switch to the pause state.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE);
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The poll is cancelled first, then every episode bar and label is zeroed and the
                // play icon shown.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE);
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // A reconnect is reported through the same one-at-a-time dialog as other messages.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Power methods - initializing and disposing player
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void initialize(Context appContext, List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl) {

        // The context is stored first; receiver registration, the volume thumb drawable,
        // broadcasts and string lookups all use it.
        this.appContext = appContext;
        isClosed = false;

        // Initializing audio service
        audioServiceController.initialize(appContext, streamUrlList, prerollAudioUrl, breakingNewsUrl);

        // Initializing Handler
        handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), this);

        // Registering audio service receiver
        audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
        // The HandlerWrapper is created on the main looper just before this call, because every
        // timer tick posts through it; the volume poll runs until dispose or
        // cancelVolumeUpdateTimer.
        startVolumeUpdateTimer();

        // Set last, so isInited reports true only once the service, handler, receiver and volume
        // poll are all in place.
        inited = true;
    }

    public boolean isInited() {
        return inited;
    }

    public void dispose() {
        // Cleared first so isInited reports false while teardown runs.
        inited = false;
        audioServiceController.dispose();

        // dispose needs a prior initialize: the handler wrapper and the stored context are both
        // used in the next steps.
        isClosed = true;
        handlerWrapper.dispoce();
        audioServiceReceiver.unregisterReceiver(appContext);

        // With both maps empty, later broadcasts and timer ticks find no views to update.
        radioViewContainers.clear();
        episodeViewContainers.clear();

        cancelVolumeUpdateTimer();

        // Both episode timers are cancelled here, after the volume poll.
        stopCountingTimer();
        stopPositionTimer();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Control methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void onPlayRadio() {
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Alarm
    public void prepareAlarm(String alarmSound, boolean fromAssets, Runnable completed) {
        audioServiceController.prepareAlarm(alarmSound, fromAssets, completed);
    }

    public void setAlarmVolume(float volume) {
        audioServiceController.setAlarmVolume(volume);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public void onPlayEpisode(String url) {
        audioServiceController.changeEpisodeUrl(url);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * Wires the buttons, sizes and volume bar of a radio layout and registers it under its
     * ViewGroup; adding the same ViewGroup again replaces its previous container.
     */
    public void addRadioPlayerView(ViewGroup viewGroup) {
        synchronized (this) {
            ViewContainer viewContainer = createStreamViewContainer(viewGroup);
            radioViewContainers.put(viewGroup, viewContainer);
        }
    }

    /**
     * An unregistered or null ViewGroup is only logged; the map is left unchanged.
     */
    public void removeRadioPlayerView(ViewGroup viewGroup) {
        synchronized (this) {
            if (radioViewContainers != null) {
                ViewContainer viewContainer = radioViewContainers.get(viewGroup);
                if (viewContainer != null) {
                    radioViewContainers.remove(viewGroup);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewGroup == null ? "null" : viewGroup.toString()));
                }
            }
        }
    }

    /**
     * Picks one of three container kinds from the service's raw state, its context and whether its
     * URL matches episodeUrl, registers it under viewGroup and returns it. isLocal is overwritten
     * on every call, so the seek caps follow the most recently added episode view.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewGroup, String episodeUrl, boolean isLocal) {
        this.isLocal = isLocal;
        ViewContainer viewContainer = null;
        String currentUrl = audioServiceController.getCurrentServiceUrl();
        int serviceState = audioServiceController.getRawAudioServiceState();
        int serviceCurrentContext = audioServiceController.getRawAudioServiceContext();
        // Service states: 1 - playing, 2 - connecting, 3 - paused; context 1 - podcast player
        boolean playing = serviceState == MediaPlayerService.STATE_PLAYING || serviceState == MediaPlayerService.STATE_BUFFERING;
        boolean paused = serviceState == MediaPlayerService.STATE_PAUSED;
        boolean inPodcastContext = serviceCurrentContext == 1;
        // URLs match case-insensitively; an empty or null service URL never matches, so the view
        // is then treated as another episode.
        boolean sameUrls = !TextUtils.isEmpty(currentUrl) && currentUrl.equalsIgnoreCase(episodeUrl);

        // Example: the service is in the podcast context, buffering, with the same URL, so this
        // view gets a current-episode container and the spinner. In the same state with a
        // different URL it gets an other-episode container whose only live control is the play
        // button.
        if (inPodcastContext) {
            if (playing) {
                if (sameUrls) {
                    String uiAction;
                    if (serviceState == MediaPlayerService.STATE_BUFFERING) {
                        uiAction = BUFFERING_EPISODE;
                    } else {
                        uiAction = PLAY_EPISODE;
                    }
                    // The current-episode container syncs its bar with the service duration and
                    // position; updateEpisodeUi then redraws every registered episode view, this
                    // one included.
                    viewContainer = createEpisodeViewContainerForCurrent(viewGroup, episodeUrl);
                    episodeViewContainers.put(viewGroup, viewContainer);
                    updateEpisodeUi(uiAction);
                } else {
                    viewContainer = createEpisodeViewContainerForOther(viewGroup, true, episodeUrl);
                    episodeViewContainers.put(viewGroup, viewContainer);
                }
            } else if (paused) {
                if (sameUrls) {
                    viewContainer = createEpisodeViewContainerForCurrent(viewGroup, episodeUrl);
                    episodeViewContainers.put(viewGroup, viewContainer);
                    updateEpisodeUi(PAUSE_EPISODE);
                } else {
                    viewContainer = createEpisodeViewContainerForOther(viewGroup, false, episodeUrl);
                    episodeViewContainers.put(viewGroup, viewContainer);
                }
            } else {
                // Stopped in episode context
                viewContainer = createEpisodeViewContainerForOther(viewGroup, false, episodeUrl);
                episodeViewContainers.put(viewGroup, viewContainer);
            }
        } else {
            // Outside the podcast context the service is pointed at this episode at once, so the
            // plain play button will start it.
            audioServiceController.changeEpisodeUrl(episodeUrl);
            synchronized (this) {
                viewContainer = createEpisodeViewContainer(viewGroup);
                episodeViewContainers.put(viewGroup, viewContainer);
            }
        }

        return viewContainer;
    }

    public void removeEpisodePlayerView(ViewGroup viewGroup) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer viewContainer = episodeViewContainers.get(viewGroup);
                if (viewContainer != null) {
                    episodeViewContainers.remove(viewGroup);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewGroup == null ? "null" : viewGroup.toString()));
                }
            }
        }
    }

    /**
     * Restarts the radio only when the service reports it was interrupted; otherwise nothing
     * happens.
     */
    public void playInterruptedRadio() {
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    public void displayRadioWaiting() {
        updateRadioUi(AudioUiController.BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(AudioUiController.PAUSE_RADIO);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    private ViewContainer createStreamViewContainer(View view) {
        // Radio container: play, pause, connect, menu, mute, share and station buttons and layout
        // sizes, then the volume bar.
        ViewContainer viewContainer = new ViewContainer(view);

        initializeStreamButton(viewContainer);
        initializeVolumeBar(viewContainer);

        return viewContainer;
    }

    /**
     * For a view showing the episode the service already holds; setting up the play button points
     * the service at url again.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewGroup, String url) {
        ViewContainer viewContainer = new ViewContainer(viewGroup);

        initializeEpisodePlayButtonForCurrent(viewContainer, url);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBarForCurrent(viewContainer);

        return viewContainer;
    }

    /**
     * Container with fully working controls; resetEpisodeProgress then zeroes the bars and labels
     * of every registered episode view.
     */
    private ViewContainer createEpisodeViewContainer(View view) {
        ViewContainer viewContainer = new ViewContainer(view);

        initializeEpisodePlayButton(viewContainer);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBar(viewContainer);
        resetEpisodeProgress();

        return viewContainer;
    }

    /**
     * For a view whose episode is not the one in the service: the skip buttons lose their touch
     * listeners and the bar is emptied, so only the play button reacts, and it switches playback
     * to playUrl.
     */
    private ViewContainer createEpisodeViewContainerForOther(final ViewGroup viewGroup, final boolean podcastIsPlaying, final String playUrl) {
        ViewContainer viewContainer = new ViewContainer(viewGroup);

        initializeEpisodePlayButtonEpisodeOther(viewGroup, viewContainer, podcastIsPlaying, playUrl);
        // findViewById can return null in a layout without this button; the resulting exception is
        // logged and the setup goes on.
        try {
            viewGroup.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable e) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }
        try {
            viewGroup.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable e) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }
        initializeEpisodeProgressBarForOther(viewContainer);
        return viewContainer;
    }

    private void initializeStreamButton(final ViewContainer viewContainer) {
        // Play and pause share one toggle, so a tap on either does what the current radio state
        // calls for.
        viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });
        viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });
        // The connect button always asks the service to pause the radio, whatever its state.
        viewContainer.getView(R.id.connect_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioServiceController.pauseRadio();
            }
        });
        ((ImageView) (viewContainer.getView(R.id.play_image_view_background))).setAlpha(128);
        (viewContainer.getView(R.id.menu_image_view)).setOnClickListener(new View.OnClickListener() {
            // The menu button only broadcasts an OPEN_MENU item click; the receiver of
            // ACTION_MENU_ITEM_CLICKED decides what opens.
            @Override
            public void onClick(View view) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(MenuController.ACTION_MENU_ITEM_CLICKED);
                broadcastIntent.putExtra(MenuController.EXTRAS_MENU_ITEM, MenuController.OPEN_MENU);
                appContext.sendBroadcast(broadcastIntent);
            }
        });

        (viewContainer.getView(R.id.mute_image_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: at volume 7 the first tap stores 7 and sets 0; the next tap restores 7
                // and resets the flag to -1.
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }

                checkSoundMute((ImageView) v);
            }
        });
        // Share
        (viewContainer.getView(R.id.share_image_view)).setOnClickListener(new View.OnClickListener() {
            // Share works like the menu button, broadcasting a DO_SHARE item click.
            @Override
            public void onClick(View view) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(MenuController.ACTION_MENU_ITEM_CLICKED);
                broadcastIntent.putExtra(MenuController.EXTRAS_MENU_ITEM, MenuController.DO_SHARE);
                appContext.sendBroadcast(broadcastIntent);
            }
        });

        // The station logo and its click listener are set from a background thread, so they can
        // appear after this method has returned.
        initializeStationButton(viewContainer);
        initializePlayerSizes(viewContainer);

    }

    /**
     * Each UiCalculations result gives width in x, height in y and, for the Vector3i results, top
     * margin in z; the layout params are reassigned so the new sizes take effect.
     */
    private void initializePlayerSizes(ViewContainer viewContainer) {
        RelativeLayout playerLayout = (RelativeLayout) viewContainer.getView(R.id.main_player);
        FrameLayout buttonsFrame = (FrameLayout) viewContainer.getView(R.id.player_button_frame_layout);

        Vector2i playerSizes = UiCalculations.getOrCalcPlayerSize(appContext, false);
        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerLayout.getLayoutParams();
        playerParams.width = playerSizes.x;
        playerParams.height = playerSizes.y;
        playerLayout.setLayoutParams(playerParams);

        Vector3i buttonSizes = UiCalculations.getOrCalculatePlayerButtonSizeAndTopMarigin(appContext, false);
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) buttonsFrame.getLayoutParams();
        buttonParams.width = buttonSizes.x;
        buttonParams.height = buttonSizes.y;
        buttonParams.topMargin = buttonSizes.z;
        buttonsFrame.setLayoutParams(buttonParams);

        ImageView menuImageView = (ImageView) viewContainer.getView(R.id.menu_image_view);
        buttonSizes = UiCalculations.getOrCalculatePlayerButtonMenuTopMarigin(appContext, false);
        RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuImageView.getLayoutParams();
        menuParams.width = buttonSizes.x;
        menuParams.height = buttonSizes.y;
        menuParams.topMargin = buttonSizes.z;
        menuImageView.setLayoutParams(menuParams);
    }

    private void initializeStationButton(final ViewContainer viewContainer) {
        // Storage is read off the main thread; only the click listener is attached on the main
        // looper, through the handler wrapper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If no StationProfile is stored, neither the logo nor the station click listener
                // is set.
                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if (stationProfile != null) {
                    loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
                    handlerWrapper.post(new Runnable() {
                        public void run() {
                            (viewContainer.getView(R.id.station_image_view)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // A tap on the station logo broadcasts a WEB1 action carrying
                                    // the station's website URL.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
                                    broadcastIntent.putExtra(MainActivity.ATN_TYPE, SliderController.CELL_ATN_TYPE_WEB1);
                                    broadcastIntent.putExtra(MainActivity.ATN_URL, stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(broadcastIntent);
                                }
                            });
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Loads through ImageLoader with the md5 and the logo-icon key. The bytes are decoded inside
     * the loader callback, and only setImageBitmap is posted to the main looper. A null result or
     * an undecodable image leaves the current logo as it is.
     */
    private void loadLogoImage(final ViewContainer viewContainer, final String url, String md5) {
        final ImageView logoView = viewContainer.getImageView(R.id.station_image_view);

        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
        imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
                if (imageLoaderResult != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    if (bitmap != null) {
                        handlerWrapper.post(new Runnable() {
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                logoView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * The icon follows the service volume, not beforeMuteSoundLevel, so a volume of 0 reached by
     * dragging also shows the muted speaker.
     */
    private void checkSoundMute(ImageView muteButton) {
        if (audioServiceController.getVolume() == 0) {
            muteButton.setImageResource(R.drawable.speaker_mute);
        } else {
            muteButton.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Pauses only when the service holds the same episode and it is playing; in every other case
     * it calls playEpisode.
     */
    private void initializeEpisodePlayButton(ViewContainer viewContainer) {

        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * The service URL is set once, when the container is built, not on each click.
     */
    private void initializeEpisodePlayButtonForCurrent(ViewContainer viewContainer, String url) {
        audioServiceController.changeEpisodeUrl(url);
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewGroup, final ViewContainer viewContainer, final boolean podcastIsPlaying, final String url) {

        // The click drops this view's inert container, registers a fully wired one under the same
        // ViewGroup, shows the spinner and starts playback of url.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // changeEpisodeUrl and dispose ViewContainer
                audioServiceController.changeEpisodeUrl(url);
                removeEpisodePlayerView(viewGroup);

                // Start playing episode
                audioServiceController.changeEpisodeUrl(url);
                synchronized (this) {
                    ViewContainer viewContainer = createEpisodeViewContainer(viewGroup);
                    episodeViewContainers.put(viewGroup, viewContainer);
                }
                // The spinner is shown at once, before any BUFFERING_EPISODE broadcast arrives.
                updateEpisodeUi(BUFFERING_EPISODE);
                onPlayEpisode();
            }
        });
    }

    /**
     * Holding forward skips in 30 s steps. The touch is consumed only when the service holds this
     * same episode and it is playing; otherwise returning false leaves the event to the button.
     */
    private void initializeEpisodeForwardButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    result = handleRewindForward(event, 30 * 1000);
                }
                return result;
            }
        });
    }

    /**
     * Same as the forward button, with a step of -30 s.
     */
    private void initializeEpisodeBackButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                boolean result = false;
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    result = handleRewindForward(event, -30 * 1000);
                }
                return result;
            }
        });
    }

    /**
     * Reads position and duration once, right after PLAY_EPISODE, so the labels and bar maximum
     * are set before the first poll tick lands.
     */
    private void initializeEpisodeInfoIndicators() {
        int episodePlayingPosition = audioServiceController.getEpisodePosition();
        int episodeDuration = audioServiceController.getEpisodeDuration();
        updateProgressTime(episodePlayingPosition, episodeDuration);
        updateProgressMaxPosition(episodeDuration);
    }

    /**
     * Max, progress and secondary progress are all 0 and the listener is removed, so the bar shows
     * nothing and cannot seek; the time text is hidden and its placeholder backgrounds shown.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer) {
        SeekBar episodeProgressBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        episodeProgressBar.setOnSeekBarChangeListener(null);
        episodeProgressBar.setSecondaryProgress(0);
        episodeProgressBar.setMax(0);
        episodeProgressBar.setProgress(0);
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * The bar maximum is not set here; initializeEpisodeInfoIndicators sets it when PLAY_EPISODE
     * arrives.
     */
    private void initializeEpisodeProgressBar(ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        SeekBar episodeProgressBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        episodeProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
                // Drags are ignored unless an episode is playing. Non-local episodes are capped at
                // the buffered mark: progress 70000 with secondary progress 50000 seeks to 50000.
                if (audioServiceController.isEpisodePlaying()) {
                    if (isLocal) {
                        audioServiceController.seekPlayingPosition(bar.getProgress());
                    } else {
                        audioServiceController.seekPlayingPosition(Math.min(bar.getProgress(), bar.getSecondaryProgress()));
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            // Every change, including the poll's setProgress, rewrites the time labels from the
            // bar's own progress and max.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateProgressTime(bar.getProgress(), bar.getMax());
            }
        });
    }

    /**
     * Unlike the plain bar, this one is loaded at once with the service's duration and position,
     * since that episode is already under way.
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        SeekBar episodeProgressBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        episodeProgressBar.setMax(audioServiceController.getEpisodeDuration());
        episodeProgressBar.setProgress(audioServiceController.getEpisodePosition());
        episodeProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
                if (audioServiceController.isEpisodePlaying()) {
                    if (isLocal) {
                        audioServiceController.seekPlayingPosition(bar.getProgress());
                    } else {
                        audioServiceController.seekPlayingPosition(Math.min(bar.getProgress(), bar.getSecondaryProgress()));
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateProgressTime(bar.getProgress(), bar.getMax());
            }
        });
    }

    /**
     * Hold-to-skip. ACTION_DOWN freezes the poll's bar updates and starts counting from the
     * service position. ACTION_UP seeks to the counted position, and ACTION_CANCEL drops it
     * without seeking. Returning true on DOWN keeps the gesture's later events coming to this
     * listener.
     */
    private boolean handleRewindForward(MotionEvent event, int deltaPosition) {
        boolean result = false;

        // Example: position 60000 with forward held; the first tick runs at once and gives 90000,
        // the next after 1 s gives 120000, and releasing then seeks to 120000.
        if (audioServiceController.isEpisodePlaying()) {
            // Handling fast forward and rewind
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                result = true;

                synchronized (this) {
                    // Written under the instance lock because the position poll reads it under the
                    // same lock.
                    stopAutoRefreshSeekBar = true;
                }

                currentDelta = deltaPosition;
                currentPosition = audioServiceController.getEpisodePosition();

                // startCountingTimer cancels any earlier counting timer, so a second DOWN restarts
                // the count instead of running two.
                startCountingTimer();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                result = true;

                // The counting timer is cancelled before the seek, and the poll resumes bar
                // updates only after it.
                stopCountingTimer();
                tryToSeekOn(currentPosition);

                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                result = true;

                // Cancel stops counting without seeking, so the service keeps its old position and
                // the poll resumes.
                stopCountingTimer();

                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            }
        }

        return result;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Other methods
    //////////////////////////////////////////////////////////////////////////////////////////////

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
        intentFilter.addAction(AudioUiController.PLAY_RADIO);
        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
        intentFilter.addAction(AudioUiController.PAUSE_RADIO);
        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
        intentFilter.addAction(AudioUiController.STOP_EPISODE);
        intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
        intentFilter.addAction(AudioUiController.STREAM_ERROR);

        return intentFilter;
    }

    /**
     * Any running poll is cancelled first. The new timer fires at once and then TIMER_PERIOD ms
     * after each run, each time posting a read of the service position to the main looper.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Getting current position
                        final int episodePlayingPosition = audioServiceController.getEpisodePosition();

                        boolean localStopAutoRefreshSeekBar;
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }

                        // While a skip button is held the poll leaves the bar alone, so it does
                        // not jump back between counting ticks.
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(episodePlayingPosition);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Counting ticks only move currentPosition and the time labels; the seek bar and the service
     * are left untouched until the button is released.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clamps to the range 0 to duration minus 1000. With duration 100000,
                        // 95000 + 30000 = 125000 becomes 99000; rewinding from 20000 by 30000
                        // gives -10000, which becomes 0.
                        currentPosition += currentDelta;
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        // The duration is read again on every tick rather than once at
                        // ACTION_DOWN.
                        int episodeDuration = audioServiceController.getEpisodeDuration();

                        //If sum current position is more than Episode Duration - 1 second
                        if (currentPosition > (episodeDuration - 1000)) {
                            currentPosition = episodeDuration - 1000;
                        }

                        updateProgressTime(currentPosition, episodeDuration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);

    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Nothing happens unless an episode is playing. Local episodes seek to position unchanged, and
     * non-local ones are clamped between 0 and maxAllowedPosition. With maxAllowedPosition 50000,
     * a request for 90000 seeks to 50000 and one for -5 seeks to 0.
     */
    public void tryToSeekOn(int position) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                audioServiceController.seekPlayingPosition(position);
            } else {
                audioServiceController.seekPlayingPosition(Math.max(Math.min(maxAllowedPosition, position), 0));
            }
        }
    }

    /**
     * A layout without player_seekbar gets no volume control. Otherwise the bar is scaled to the
     * service's maximum volume and starts at its current level.
     */
    private void initializeVolumeBar(ViewContainer viewContainer) {
        final ImageView radioMuteButon = (ImageView) viewContainer.getView(R.id.mute_image_view);
        SeekBar audioSeekBar = (SeekBar) viewContainer.getView(R.id.player_seekbar);

        if (audioSeekBar != null) {
            // Initializing
            ScaleDrawable thumb = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
            // ScaleDrawable draws nothing at level 0, so the thumb is given level 1 to be visible.
            thumb.setLevel(1);
            audioSeekBar.setThumb(thumb);

            audioSeekBar.setMax(audioServiceController.getMaxVolume());
            audioSeekBar.setProgress(audioServiceController.getVolume());

            audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar bar) {
                    // Release applies the final level and copies it to every registered radio
                    // volume bar.
                    audioServiceController.setVolume(bar.getProgress());
                    updateVolumeSeekbar(bar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // setProgress from the volume poll also lands here with fromUser false, so the
                    // service volume is set again to the value it already reports.
                    audioServiceController.setVolume(progress);
                    updateVolumeSeekbar(bar.getProgress());

                    // A user drag cancels any pending unmute level, so the next mute tap stores
                    // the new level instead of restoring an old one.
                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }
                    checkSoundMute(radioMuteButon);
                }
            });
        }
    }

    /**
     * Polls the service volume every 500 ms at a fixed rate and mirrors it onto every radio volume
     * bar, so volume changes not made through these bars still show.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();
        // The cancel above clears any previous timer, so calling this again restarts the poll
        // instead of adding a second one.
        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            int volumeLevel = audioServiceController.getVolume();
                            updateVolumeSeekbar(volumeLevel);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Shows one of the play, loading and pause layouts in each radio container: PLAY pulses the
     * play image, BUFFERING spins the loading image, PAUSE clears both animations. Other actions
     * leave the views unchanged.
     */
    private synchronized void updateRadioUi(String action) {
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(action)) {
                View imageView = viewContainer.getView(R.id.loading_image_view);
                imageView.clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                imageView = viewContainer.getView(R.id.play_image_view);
                setAnimationsForView(imageView);
            } else if (BUFFERING_RADIO.equals(action)) {
                View imageView = viewContainer.getView(R.id.play_image_view);
                imageView.clearAnimation();
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
                imageView = viewContainer.getView(R.id.loading_image_view);
                imageView.startAnimation(getAlphaRotation(2000));
            } else if (PAUSE_RADIO.equals(action)) {
                View imageView = viewContainer.getView(R.id.play_image_view);
                imageView.clearAnimation();
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.loading_image_view).clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * PLAY and RESUME show the pause icon, BUFFERING hides both icons behind the spinner, PAUSE
     * and STOP show the play icon; other actions change nothing.
     */
    private synchronized void updateEpisodeUi(String action) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(action)) {
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(viewContainer, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
            }
        }
    }


    /**
     * Called from the volume poll and the volume listeners; setProgress re-enters the volume bar's
     * onProgressChanged.
     */
    private synchronized void updateVolumeSeekbar(int volumeLevel) {
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.player_seekbar);

            if (seekBar != null) {
                seekBar.setProgress(volumeLevel);
            }

        }

    }

    /**
     * Draws the received buffer value as secondary progress on every episode bar, which the seek
     * listeners then use as a cap.
     */
    private synchronized void updateProgressBuffer(int bufferProgress) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(bufferProgress);
        }
    }

    private synchronized void updateProgressMaxPosition(int seekBarPosition) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(seekBarPosition);
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, with remaining time on the right. Example: position
     * 125000 of 300000 gives 2:05 and 2:55.
     */
    private synchronized void updateProgressTime(int currentPosition, int totalDuration) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            viewContainer.setText(R.id.episode_start_time_textview, String.format("%d:%02d", currentPosition / 1000 / 60, (currentPosition / 1000) % 60));
            viewContainer.setText(R.id.episode_end_time_textview, String.format("%d:%02d", (totalDuration - currentPosition) / 1000 / 60, ((totalDuration - currentPosition) / 1000) % 60));
        }
    }

    /**
     * Fed by the position poll; each setProgress also rewrites the time labels through the bar
     * listener.
     */
    private synchronized void updateProgressPosition(int currentPosition) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(currentPosition);
        }
    }

    private synchronized void resetEpisodeProgress() {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            // Labels reset to 00:00, while updateProgressTime writes minutes unpadded, such as
            // 0:00.
            viewContainer.setText(R.id.episode_start_time_textview, "00:00");
            viewContainer.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The spin starts only if the view has no animation yet, so repeated buffering broadcasts do
     * not restart it; alpha 150 of 255 dims the image.
     */
    private void startAnimation(ViewContainer viewContainer, int resId) {
        viewContainer.setVisibility(resId, View.VISIBLE);
        View imageView = viewContainer.getView(resId);
        if (imageView != null && imageView.getAnimation() == null) {
            ((ImageView) imageView).setAlpha(150);
            imageView.startAnimation(getAlphaRotation(2000));
        }
    }

    /**
     * Hides the spinner and clears its animation if one is set.
     */
    private void stopAnimation(ViewContainer viewContainer, int resId) {
        viewContainer.setVisibility(resId, View.GONE);
        View imageView = viewContainer.getView(resId);
        if (imageView != null && imageView.getAnimation() != null) {
            imageView.clearAnimation();
        }
    }

    /**
     * Builds an endless 360 degree rotation about the view's centre, one turn per durationMillis
     * (2000 ms at both call sites).
     */
    private Animation getAlphaRotation(int durationMillis) {
        RotateAnimation anim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(durationMillis);
        anim.setRepeatCount(RotateAnimation.INFINITE);

        return anim;
    }

    /**
     * Fades the view out and in over 2 s each, beginning with the fade-out, with each animation's
     * end starting the other. updateRadioUi calls clearAnimation on this view for BUFFERING and
     * PAUSE.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);

        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        // Setting listeners
        animationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);

            }
        });

        // Actually start animation
        view.startAnimation(animationOut);
    }

    /**
     * Passes the callback and handler straight to the service controller.
     */
    public void isReadyAsync(Runnable runnable, Handler handler) {
        audioServiceController.isReadyAsync(runnable, handler);
    }

    /**
     * The dialog is posted through the button frame of each registered radio view and built from
     * that view's context. With no radio view registered nothing is shown and the flag stays
     * clear.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            // Only one message is shown at a time. Messages that arrive while the flag is set are
            // dropped. The flag is set only when a dialog is posted, since its cancel clears it.
            if (!isMessageShowing) {
                for (ViewContainer viewContainer : radioViewContainers.values()) {
                    View view = viewContainer.getView(R.id.player_button_frame_layout);
                    if (view != null) {
                        isMessageShowing = true;
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                // OK, back and outside taps all cancel the dialog, so each runs
                                // this listener and frees the flag for the next message.
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();

                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Reports the flag set by dispose and cleared by initialize; the handler wrapper was given
     * this controller when it was created.
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }
}
