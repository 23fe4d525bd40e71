/*
 * Exercises AudioUiController, AudioServiceController and the media service under Robolectric.
 * Some tests reach the player through the full start flow; others build the controller as
 * MainActivity.initializeAudioService does and drive its play, pause, seek, volume and dispose
 * paths directly. Playback is observed through the order of broadcasts the app sends, through PCM
 * captured from every AudioTrack by a listener added per test, through the media info
 * ShadowMediaPlayer reports for file audio, and through tracking hits on a station server this
 * class starts once on a free port. Decoding and network work run on other threads, so most checks
 * poll with waitFor.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import roboguice.RoboGuice;
import stationserver.StationServer;

import static com.mirabex.tunekast3.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs, run as MainActivity (after the splash) joins AudioUiController and the service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    /** PCM written to each AudioTrack, in order of creation. */
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Parallel to tracks: entry i holds every byte written to tracks.get(i), so index 0 is the
     * first track and index 1 the next.
     */
    private final List<ByteArrayOutputStream> pcm = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
        // Tracks write from playback threads while the test thread reads through pcmBytes, so both
        // lists change and are read only under this lock.
        synchronized (pcm) {
            if (!tracks.contains(track)) {
                // A track's first write adds it and a new buffer together, keeping the two lists'
                // indices aligned.
                tracks.add(track);
                pcm.add(new ByteArrayOutputStream());
            }
            pcm.get(tracks.indexOf(track)).write(data, 0, data.length);
        }
        // Android's track takes the audio as fast as it plays it; Robolectric's at once.
        try {
            // Sleeps for the time the bytes take to play at 2 bytes per sample: 4608 bytes of
            // 44100 Hz stereo give 4608 * 1000 / 176400 = 26 ms.
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the writing thread can still see it after the sleep
            // is cut short.
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void setUp() throws Exception {
        // The start flow and the episode tests load from this shared server on 18080.
        TestSupport.startServer();
        // What Android's MediaPlayer would find in news, ad and episode files: 2 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The listener list in ShadowAudioTrack is static, so the listener is added per test and
        // removed in tearDown; otherwise it would keep collecting for later tests.
        ShadowAudioTrack.addAudioDataListener(pcmListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
    }

    /** The texts a view shows. */
    private static String texts(View view) {
        // Invisible views and their children add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Unlike StartFlow.texts, every TextView adds " | " even when empty, so the result is only
        // searched with contains.
        String text = view instanceof TextView ? ((TextView) view).getText() + " | " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** A station server of this test's own, so that its preroll tracking hits can be read. */
    private static StationServer ownServer;
    /**
     * Kept for the whole run once started, so tracking-hit counts accumulate across tests; each
     * test reads its own starting count.
     */
    private static String ownBase;

    private static synchronized String ownServer() throws Exception {
        // Tries ports upward from 18181 until one binds; a BindException only moves on, and any
        // other failure ends the loop by propagating.
        for (int port = 18181; ownServer == null; port++) {
            try {
                ownServer = StationServer.start(port);
                ownBase = "http://127.0.0.1:" + port;
            } catch (BindException e) {
                // taken: the next one
            }
        }
        return ownBase;
    }

    /** AudioUiController as MainActivity.initializeAudioService joins it (the service bound). */
    private static AudioUiController audio(List<String> streamUrls, String prerollUrl, String breakingNewsUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // Frame-by-frame timing starts before the controller is created, as it does on the main
        // screen.
        TestSupport.frameByFrame();
        AudioUiController audio = RoboGuice.getInjector(app).getInstance(AudioUiController.class);
        audio.initialize(app, streamUrls, prerollUrl, breakingNewsUrl);
        // Runs the main-looper work initialize posted, so the service is bound before the caller
        // presses play.
        shadowOf(Looper.getMainLooper()).idle();
        return audio;
    }

    /** The radio player view MainActivity hands to AudioUiController. */
    private static View radioPlayer(AudioUiController audio) {
        Application app = RuntimeEnvironment.getApplication();
        RelativeLayout frame = new RelativeLayout(app);
        // Inflated against the frame for its layout parameters but not attached, so that its id
        // can be set first.
        View player = LayoutInflater.from(app).inflate(R.layout.menu_player, frame, false);
        // R.id.main_player is the id the main screen's player carries, as the first test's lookup
        // shows.
        player.setId(R.id.main_player);
        frame.addView(player);
        audio.addRadioPlayerView(frame);
        return player;
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast, so the latest one with the action is returned; null
        // when none was sent.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    private int pcmBytes(int track) {
        synchronized (pcm) {
            // Gives 0 for a track that has not written yet, so waits can poll before the track
            // exists.
            return pcm.size() > track ? pcm.get(track).size() : 0;
        }
    }

    private static List<String> sentActions() {
        // Actions in send order, so indexOf comparisons below test which broadcast came first.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static AudioServiceController serviceController() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
    }

    private static boolean shown(View player, int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The first frames of the station's stream file, decoded as StreamPlayer hands them to the track. */
    private static byte[] decodedStreamStart(int frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The path is relative to the working directory, the project root when tests run.
        try (FileInputStream in = new FileInputStream("stubs/stationserver/data/audio/stream1.mp3")) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (int i = 0; i < frames; i++) {
                Header header = bitstream.readFrame();
                // JLayer decodes one MP3 frame into 16-bit samples, the form the app's stream
                // player writes to its track.
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                for (int s = 0; s < samples.getBufferLength(); s++) {
                    // Each sample goes out low byte then high byte, since write keeps only the low
                    // 8 bits of its int; that is the little-endian PCM the track receives.
                    out.write(samples.getBuffer()[s]);
                    out.write(samples.getBuffer()[s] >> 8);
                }
                // Closing the frame releases it so readFrame can move to the next one.
                bitstream.closeFrame();
            }
        }
        return out.toByteArray();
    }

    @Test
    public void mainScreenPlaysStreamThroughBufferingPausesAndPlaysAgain() throws Exception {
        MainActivity main = StartFlow.toMain(null).get();
        View player = main.findViewById(R.id.main_player);

        // Ten decoded frames are enough to compare the start of playback byte for byte.
        byte[] expected = decodedStreamStart(10);
        // Both conditions are needed: the play layout shows, and the first track has received at
        // least the expected bytes.
        waitFor("radio playing", () -> shown(player, R.id.play_view_layout) && pcmBytes(0) >= expected.length, 60000);
        List<String> actions = sentActions();
        int buffering = actions.indexOf("com.mirabex.MediaPlayerService.BufferingCLib");
        // The service reports buffering before it reports the stream started.
        assertTrue("buffering before playing", buffering >= 0 && buffering < actions.indexOf("com.mirabex.MediaPlayerService.StartCLib"));
        assertTrue(actions.indexOf(AudioUiController.BUFFERING_RADIO) < actions.lastIndexOf(AudioUiController.PLAY_RADIO));
        // Trims the capture to the expected length, since the track keeps receiving audio after
        // the wait ends.
        byte[] played = Arrays.copyOf(pcm.get(0).toByteArray(), expected.length);
        assertArrayEquals("the track gets the station's audio", expected, played);

        // The play layout's button pauses the radio.
        player.findViewById(R.id.play_image_button).performClick();
        waitFor("radio paused", () -> shown(player, R.id.pause_view_layout)
                && tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED, 10000);
        assertEquals(MediaPlayerService.STATE_STOPPED, serviceController().getRawAudioServiceState());

        // The pause layout's button plays again; a new AudioTrack is created, so its bytes go into
        // pcm entry 1.
        player.findViewById(R.id.pause_image_button).performClick();
        waitFor("radio playing again", () -> shown(player, R.id.play_view_layout) && pcmBytes(1) > 0, 30000);
    }

    @Test
    public void streamTitleReachesNowPlayingPanel() throws Exception {
        ActivityController<MainActivity> main = StartFlow.toMain(null);
        // Paused, the screen stops polling now playing; the stream starts later (after the news and
        // preroll, which play by the clock), so only its own title can change the panel.
        main.pause();
        // The stream's own title arrives as this broadcast with a Metadata extra.
        String action = NetworkReconectingStream.METADATA_RECEIVED_ACTION;
        waitFor("a title in the stream", () -> lastBroadcast(action) != null && lastBroadcast(action).hasExtra("Metadata"), 60000);
        // Lets the receivers on the main thread handle the broadcast before the panel's fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title is "artist - song", so index 0 is the artist and index 1 the song.
        String[] title = lastBroadcast(action).getStringExtra("Metadata").split(" - ");

        // MetadataChangedReceiver puts the artist first and the song second; the polled feed has
        // the song first and the artist second.
        Object panel = ReflectionHelpers.getField(ReflectionHelpers.getField(main.get(), "metadataChangedReceiver"), "currentMasterAccess");
        assertEquals(title[0] + " / " + title[1], ReflectionHelpers.getField(panel, "textLine2") + " / " + ReflectionHelpers.getField(panel, "textLine3"));
        View card = main.get().findViewById(R.id.currentMasterViewSwitcher);
        // The card's lines take turns, so the test waits until the artist appears.
        waitFor("the artist on the panel", () -> texts(card).contains(title[0]), 10000);
    }

    @Test
    public void prerollPlaysBeforeStreamAndItsTrackingUrlIsHit() throws Exception {
        String base = ownServer();
        // Reads the count first, because the shared server's hits build up across tests.
        int hits = ownServer.getTrackingHits("1/pr-rock");
        // One stream, a preroll URL and no breaking news, so the ad is the only audio before the
        // stream.
        audio(Arrays.asList(base + "/stream/1.mp3"), base + "/ws/preroll/1", null).onPlayRadio();

        waitFor("stream started", () -> sentActions().contains("com.mirabex.MediaPlayerService.StartCLib"), 30000);
        List<String> actions = sentActions();
        int adStart = actions.indexOf("com.mirabex.MediaPlayerService.StartNative");
        // StartNative is the ad's start, and it must come before the stream begins buffering.
        assertTrue("ad before stream", adStart >= 0 && adStart < actions.indexOf("com.mirabex.MediaPlayerService.BufferingCLib"));
        // The ad's StartNative carries context 2, the value the ordering test below also reads as
        // the ad.
        assertEquals(2, shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(adStart).getIntExtra("context", -1));
        // Exactly one more hit: the ad's tracking URL was called once.
        waitFor("tracking hit", () -> ownServer.getTrackingHits("1/pr-rock") == hits + 1, 5000);
    }

    @Test
    public void failingStreamUrlMovesOnToTheNext() throws Exception {
        String base = ownServer();
        String good = base + "/stream/2.mp3";
        // The first URL answers 404, so the controller has to move on to the second.
        audio(Arrays.asList(base + "/stream/404.mp3", good), null, null).onPlayRadio();

        // The failing attempt and its retries come first, hence the 90-s limit.
        waitFor("next url playing", () -> sentActions().contains("com.mirabex.MediaPlayerService.StartCLib"), 90000);
        assertEquals(good, serviceController().getCurrentServiceUrl());
        // The failure is also reported through the error broadcast.
        assertTrue(sentActions().contains("com.mirabex.tunekast3.errornotify"));
    }

    @Test
    public void episodePlaysPausesResumesAndSeeks() throws Exception {
        String url = "http://127.0.0.1:18080/audio/episode1.mp3";
        // Gives this URL a 600000-ms duration, replacing the 2 s the setUp provider reports for
        // other files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects the players the service creates, so the test can reach the buffering listener
        // of the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Application app = RuntimeEnvironment.getApplication();
        AudioUiController audio = audio(null, null, null);
        View episode = LayoutInflater.from(app).inflate(R.layout.episode_activity, null);
        audio.addEpisodePlayerView((RelativeLayout) episode.findViewById(R.id.episode_player_relative_layout), url, false);
        View button = episode.findViewById(R.id.episode_button_frame_layout);
        SeekBar seekBar = episode.findViewById(R.id.episode_seekbar);

        button.performClick();
        // The seek bar's maximum equals the duration in ms, once the episode is prepared.
        waitFor("episode playing", () -> shown(episode, R.id.episode_pause_image_view) && seekBar.getMax() == 600000, 10000);
        // The download has reached half of the file.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(players.get(0), "mOnBufferingUpdateListener");
        // A 50 percent buffering update means only up to 300000 ms (half of 600000) is downloaded.
        buffering.onBufferingUpdate(players.get(0), 50);
        shadowOf(Looper.getMainLooper()).idle();
        seekBar.setProgress(200000);
        // Calling onStopTrackingTouch is what a finished drag does; setProgress alone does not
        // seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor("seeked", () -> serviceController().getEpisodePosition() >= 200000, 5000);
        seekBar.setProgress(500000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // A seek to 500000 stops at the 300000-ms download limit.
        waitFor("seek stops where the download is", () -> serviceController().getEpisodePosition() >= 300000, 5000);
        // Under 310000 leaves room for playback moving on while the wait runs.
        assertTrue(serviceController().getEpisodePosition() < 310000);

        button.performClick();
        waitFor("episode paused", () -> shown(episode, R.id.episode_play_image_view), 5000);
        int paused = serviceController().getEpisodePosition();
        // Pausing an episode leaves the service paused, not stopped as the radio is.
        assertEquals(MediaPlayerService.STATE_PAUSED, serviceController().getRawAudioServiceState());
        button.performClick();
        // Resuming continues from the paused position, so the position moves past it.
        waitFor("episode resumed", () -> shown(episode, R.id.episode_pause_image_view)
                && serviceController().getEpisodePosition() > paused, 5000);
    }

    @Test
    public void volumeBarAndMuteSetMusicVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Set before the player is built, so the bar starts at 5.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View radioPlayer = radioPlayer(audio(null, null, null));
        ImageView mute = radioPlayer.findViewById(R.id.mute_image_view);
        SeekBar volume = radioPlayer.findViewById(R.id.player_seekbar);
        assertEquals(5, volume.getProgress());

        // Mute sets the music volume to 0 and swaps the icon.
        mute.performClick();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        // Unmuting brings back the 5 held before muting, not a default.
        mute.performClick();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.speaker, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // A programmatic setProgress already reaches the volume listener and sets the stream
        // volume.
        volume.setProgress(2);
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playbackNotificationShowsWhileStreamPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Its own server's stream, with no preroll or news.
        AudioUiController audio = audio(Arrays.asList(ownServer() + "/stream/3.mp3"), null, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        audio.onPlayRadio();
        // One notification appears once the stream plays.
        waitFor("notification", () -> shadowOf(notifications).size() == 1, 10000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_message), shadowOf(notification).getContentTitle());
        // Tapping the notification opens the app through SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        audio.onPauseRadio();
        // Pausing removes the notification.
        waitFor("notification removed", () -> shadowOf(notifications).size() == 0, 10000);
    }

    @Test
    public void pauseWhileAdIsRequestedLeavesRadioFreeToPlayAgain() throws Exception {
        String base = ownServer();
        AudioUiController audio = audio(Arrays.asList(base + "/stream/1.mp3"), base + "/ws/preroll/1", null);
        View radioPlayer = radioPlayer(audio);
        audio.onPlayRadio();
        StateController state = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StateController.class);
        // Up to the ad request, whose answer is not in yet.
        while (state.getPreRollAudioState() != StateController.STATE_PROCESS_REQUEST) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Tapping connect at that moment pauses the radio during the request.
        radioPlayer.findViewById(R.id.connect_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing play afterwards has to start the stream, so the open ad request left nothing
        // blocking playback.
        radioPlayer.findViewById(R.id.pause_image_button).performClick();
        waitFor("radio playing", () -> sentActions().contains("com.mirabex.MediaPlayerService.StartCLib"), 30000);
    }

    @Test
    public void playPressedAgainWhileNewsOrAdIsAskedForWaitsForTheAnswer() throws Exception {
        String base = ownServer();
        AudioUiController audio = audio(Arrays.asList(base + "/stream/1.mp3"), base + "/ws/preroll/1", base + "/ws/breaking/1");
        StateController state = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StateController.class);
        audio.onPlayRadio();
        // Play again (as the alarm or a closed ad does while the radio is still stopped) while the
        // news is asked for, and again while the ad is.
        while (state.getBreakingNewsState() != StateController.STATE_PROCESS_REQUEST) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        audio.onPlayRadio();
        // Then until the ad request is out, and presses play a third time.
        while (state.getPreRollAudioState() != StateController.STATE_PROCESS_REQUEST) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        audio.onPlayRadio();

        waitFor("stream started", () -> sentActions().contains("com.mirabex.MediaPlayerService.StartCLib"), 60000);
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int news = -1;
        int ad = -1;
        // Walks backwards and overwrites, so news and ad end at the earliest StartNative with
        // context 4 and 2.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.mirabex.MediaPlayerService.StartNative".equals(sent.get(i).getAction())) {
                int context = sent.get(i).getIntExtra("context", -1);
                news = context == 4 ? i : news;
                ad = context == 2 ? i : ad;
            }
        }
        assertTrue("news, then the ad, then the stream: " + news + ", " + ad,
                news >= 0 && news < ad && ad < sentActions().indexOf("com.mirabex.MediaPlayerService.BufferingCLib"));
    }

    @Test
    public void exitWhileAnEpisodePlaysAndASeekButtonIsHeldEndsTheirTimers() throws Exception {
        String url = "http://127.0.0.1:18080/audio/episode1.mp3";
        // Counts timer threads by name before the test, since threads from earlier tests may still
        // be running.
        int before = TestSupport.threads("UpdateProgressUpdateTimer") + TestSupport.threads("SetProgressUpdateTimer");
        AudioUiController audio = audio(null, null, null);
        View episode = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.episode_activity, null);
        audio.addEpisodePlayerView((RelativeLayout) episode.findViewById(R.id.episode_player_relative_layout), url, false);
        episode.findViewById(R.id.episode_button_frame_layout).performClick();
        waitFor("episode playing", () -> shown(episode, R.id.episode_pause_image_view), 10000);
        // Holding rewind starts the seek timer; together with the playing episode's progress timer
        // that makes two threads more.
        episode.findViewById(R.id.episode_rewind_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(before + 2, TestSupport.threads("UpdateProgressUpdateTimer") + TestSupport.threads("SetProgressUpdateTimer"));

        audio.dispose(); // as the app's exit does
        // Both timers end after dispose, bringing the count back to where it was.
        waitFor("timers ended", () -> TestSupport.threads("UpdateProgressUpdateTimer") + TestSupport.threads("SetProgressUpdateTimer") == before, 5000);
    }
}
