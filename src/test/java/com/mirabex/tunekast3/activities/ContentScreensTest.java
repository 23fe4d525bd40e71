/*
 * Drives the station's content screens (podcasts, videos, episodes, downloads, playlist, song
 * info, schedule and texting the station) under Robolectric against the local server that
 * TestSupport starts. setUp loads the station profile and menu through the app's own
 * MirabexHttpUtils and leaves them where the screens read them, then initializes the audio
 * controller and the download accessor before any screen is built. Each test builds an intent with
 * fromMenu, opens the screen with show and follows taps with next, which takes the intent the tap
 * started. recreated works on the controller that show last stored in shown, so the screen passed
 * to it must be the one shown most recently.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DownloadService;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /** Longest wait for the app's background work, in ms (slow machines included). */
    private static final long WAIT = 30000;

    private android.app.Application app;
    private StationProfile profile;
    private List<MenuItem> menu;
    /**
     * Controller of the screen built last, written by show and recreated; recreated pauses and
     * stops this controller, not the activity it is handed.
     */
    private ActivityController<? extends Activity> shown;

    /** Keeps what the app's own loader hands back. */
    private static class Loaded<T> implements DataCallback<T> {
        /**
         * Stays null until onReady runs; the waits in setUp poll it until it is set.
         */
        T data;

        public void onReady(T value) {
            data = value;
        }

        public void onTimeout(SocketTimeoutException e) {
            // A timeout or error fails the test at once instead of leaving data null until the
            // wait runs out.
            throw new AssertionError(e);
        }

        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the splash and main screens leave for the menu's screens: the station's profile kept in
     * temp storage as StationLoaderHelper keeps it, its menu, the screen size the splash screen
     * keeps, and the player and the downloads' receiver set up as MainActivity sets them up.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        MirabexHttpUtils http = inject(MirabexHttpUtils.class);
        // Loader callbacks are delivered through a Handler on the main looper.
        HandlerWrapper handler = new HandlerWrapper(new Handler(Looper.getMainLooper()), () -> false);
        Loaded<StationProfile> station = new Loaded<StationProfile>();
        http.getStationProfile(handler, station);
        // The profile must be in hand first, because the menu request below needs its navigation
        // URL.
        TestSupport.waitFor("station profile", () -> station.data != null, WAIT);
        profile = station.data;
        Loaded<NavigationControl> navigation = new Loaded<NavigationControl>();
        http.getNavigationControlUrl(profile.getNavigationControlUrl(), handler, navigation);
        TestSupport.waitFor("menu", () -> navigation.data != null, WAIT);
        menu = navigation.data.getMenuItems();
        // Saving the profile under the master key and marking that key as the last one used lets
        // screens that look up the last station find this profile.
        inject(StorageDAO.class).backupDataToTemp(StationLoaderHelper.MASTER_STATION_KEY, profile);
        StationLoaderHelper.setLastStationProfileKey(app, StationLoaderHelper.MASTER_STATION_KEY);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // commit writes synchronously, so both sizes are stored before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(SplashActivity.SHARED_SCREEN_WIDTH, screen.widthPixels)
                .putInt(SplashActivity.SHARED_SCREEN_HEIGHT, screen.heightPixels).commit();
        // The player gets the profile's stream, preroll and breaking-news URLs before any episode
        // screen uses it.
        inject(AudioUiController.class).initialize(app, profile.getStreamUrls(), profile.getPrerollAudioUrl(), profile.getBreakingNewsUrl());
        inject(DownloadServiceAccessor.class).initialize();
    }

    private <T> T inject(Class<T> type) {
        // Resolves from whatever injector RoboGuice holds for the application at call time, so
        // after recreated resets RoboGuice the instances come from a fresh injector.
        return RoboGuice.getInjector(app).getInstance(type);
    }

    /** The intent MenuBroadcastReceiver makes for the main screen's menu item of that name. */
    private Intent fromMenu(String name) {
        // A linear scan where the last item with that name wins; with no match, item stays null
        // and the next-screen calls below throw NullPointerException.
        MenuItem item = null;
        for (MenuItem m : menu) {
            if (name.equals(m.getName())) {
                item = m;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
        intent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
        // Podcasts and Videos open the same screen, told apart only by the isVideo extra.
        if (name.equals("Podcasts") || name.equals("Videos")) {
            intent.setClass(app, PodcastActivity.class);
            intent.putExtra("isVideo", name.equals("Videos"));
            intent.putExtra("share_name", profile.getDisplayStationName());
            intent.putExtra("share_url", profile.getAppSharingUrl());
        } else if (name.equals("Playlist")) {
            intent.setClass(app, PlaylistActivity.class);
            intent.putExtra("station_name", profile.getDisplayStationName());
        } else if (name.equals("Schedule")) {
            intent.setClass(app, ScheduleActivity.class);
        } else if (name.equals("Downloads")) {
            // Downloads and the default case build a new intent, so the nxt_scrn_url set above
            // does not reach them.
            intent = new Intent(app, DownloadsActivity.class).putExtra("nxt_scrn_title", item.getNextScreenTitle());
        } else {
            // Any other item, such as "Text The Station", hands its URL over as contentUrl
            // instead.
            intent = new Intent(app, TextStationActivity.class).putExtra("contentUrl", item.getNextScreenUrl())
                    .putExtra("stationName", profile.getDisplayStationName()).putExtra("nxt_scrn_title", item.getNextScreenTitle());
        }
        return intent;
    }

    private <A extends Activity> A show(Class<A> type, Intent intent) {
        // setup() runs the whole start sequence through resume, so the returned activity is
        // visible and already loading.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        shown = screen;
        return screen.get();
    }

    /**
     * The last screen shown goes to the background, Android kills the app's process (nothing in
     * memory is kept, the files are) and, when the user comes back, starts the app again and
     * recreates the screen from its saved state.
     */
    @SuppressWarnings("unchecked")
    private <A extends Activity> A recreated(A screen) {
        Bundle saved = new Bundle();
        // pause, saveInstanceState and stop in that order match the calls a screen gets when it
        // goes to the background; the old activity is never destroyed.
        shown.pause().saveInstanceState(saved).stop();
        // Disposing the player and resetting RoboGuice drops the in-memory singletons, so only
        // what the app stored in files and the saved Bundle survives.
        inject(AudioUiController.class).dispose();
        RoboGuice.util.reset();
        // Runs the application's startup again, as a fresh process would.
        app.onCreate();
        // Built from the same intent plus the saved Bundle, the way Android recreates the screen.
        ActivityController<A> again = Robolectric.buildActivity((Class<A>) screen.getClass(), screen.getIntent()).setup(saved);
        shown = again;
        return again.get();
    }

    /** The screen the last tap opened. */
    private Intent next(Class<?> expected) {
        // peek only waits without consuming; get then removes the intent, so the next call sees
        // the following start and a stray start of another screen fails the class check.
        TestSupport.waitFor(expected.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ListView loadedList(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Waits for an adapter with at least one row; populateItems then makes the ListView create
        // its row views so getChildAt returns them.
        TestSupport.waitFor("list " + activity.getClass().getSimpleName(), () -> list.getAdapter() != null && list.getAdapter().getCount() > 0, WAIT);
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String header(Activity screen) {
        return text(screen.getWindow().getDecorView(), R.id.header_title_textview);
    }

    private PodcastEpisodeActivity openShow(String menu, int show) {
        ListView shows = loadedList(show(PodcastActivity.class, fromMenu(menu)), R.id.podcast_listview);
        // Taps the row at index show, passing the index as both position and id.
        shows.performItemClick(shows.getChildAt(show), show, show);
        return show(PodcastEpisodeActivity.class, next(PodcastEpisodeActivity.class));
    }

    @Test
    public void podcastListShowsTheStationsPodcasts() {
        PodcastActivity podcasts = show(PodcastActivity.class, fromMenu("Podcasts"));
        ListView list = loadedList(podcasts, R.id.podcast_listview);
        assertEquals("Podcasts", header(podcasts));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning Drive", text(list.getChildAt(0), R.id.podcast_title_textview));
        assertEquals("The stories behind the songs", text(list.getChildAt(1), R.id.podcast_desc_textview));
        // Each row's square picture shows its own frame.
        for (int row = 0; row < 2; row++) {
            View item = list.getChildAt(row);
            TestSupport.waitFor("picture " + row, () -> ((ImageView) item.findViewById(R.id.podcast_imageview)).getDrawable() != null, WAIT);
            assertEquals(View.VISIBLE, item.findViewById(R.id.podcast_shadow_imageview).getVisibility());
        }
    }

    @Test
    public void podcastShowsItsEpisodes() {
        PodcastEpisodeActivity episodes = openShow("Podcasts", 1);
        ListView list = loadedList(episodes, R.id.podcast_episode_listview);
        assertEquals("Rock History Hour", text(episodes.getWindow().getDecorView(), R.id.podcast_title_textview));
        assertEquals("The first power chord", text(list.getChildAt(0), R.id.podcast_episode_title_textview));
    }

    @Test
    public void videoEpisodeOpensTheVideoScreen() {
        ListView list = loadedList(openShow("Videos", 0), R.id.podcast_episode_listview);
        // Taps the second episode row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent video = next(VideoActivity.class);
        assertEquals("http://127.0.0.1:18080/video/session2.mp4", video.getStringExtra("uri"));
        assertTrue(video.getBooleanExtra("finish_on_completion", false));

        // Sent to the background and back, the video plays again.
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
        // Background and back: pause, stop, restart, resume, in the order Android calls them.
        player.pause().stop().restart().resume();
        assertTrue(((VideoView) player.get().findViewById(R.id.video_view)).isPlaying());
    }

    /** The episode screen of the show's episode, its player ready (after the downloads are read). */
    private EpisodeActivity openEpisode(int show, int episode) {
        ListView list = loadedList(openShow("Podcasts", show), R.id.podcast_episode_listview);
        list.performItemClick(list.getChildAt(episode), episode, episode);
        EpisodeActivity screen = show(EpisodeActivity.class, next(EpisodeActivity.class));
        // The seek bar turning enabled is the sign that the player is ready.
        TestSupport.waitFor("player", () -> screen.findViewById(R.id.episode_seekbar).isEnabled(), WAIT);
        return screen;
    }

    private static void playable(String url) {
        // Gives the shadow player a 3000 ms duration and no preparation delay for this source, so
        // a MediaPlayer set to it prepares at once; it must be registered before play is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Taps play/pause and waits until the player shows the other button. */
    private static void tapPlayPause(Activity screen, int shown) {
        // Clicks the frame that holds both buttons, then waits until the expected one is visible.
        screen.findViewById(R.id.episode_button_frame_layout).performClick();
        TestSupport.waitFor("button " + screen.getResources().getResourceEntryName(shown), () -> screen.findViewById(shown).getVisibility() == View.VISIBLE, WAIT);
    }

    @Test
    public void episodePlaysAndPauses() {
        playable("http://127.0.0.1:18080/audio/episode2.mp3");
        EpisodeActivity episode = openEpisode(0, 1);
        assertEquals("Listener requests", header(episode));
        tapPlayPause(episode, R.id.episode_pause_image_view);
        assertEquals(View.GONE, episode.findViewById(R.id.episode_play_image_view).getVisibility());
        tapPlayPause(episode, R.id.episode_play_image_view);
        assertEquals(View.GONE, episode.findViewById(R.id.episode_pause_image_view).getVisibility());
    }

    /** Android runs the service DownloadManager started. */
    private DownloadService runDownloadService() {
        Intent started;
        do {
            // Drains started services until DownloadService turns up; if none was started, started
            // becomes null and the loop throws.
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(DownloadService.class.getName()));
        // Creates the service from the intent and delivers one start command (flags 0, startId 1)
        // as Android would.
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void episodeDownloadsShowsInDownloadsPlaysFromTheFileAndIsDeleted() throws Exception {
        EpisodeActivity episode = openEpisode(0, 0);
        episode.findViewById(R.id.episode_download_button).performClick();
        DownloadService service = runDownloadService();
        TestSupport.waitFor("download", () -> "Download complete".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // After the toast the service must stop itself; the button stays disabled for an episode
        // already downloaded.
        TestSupport.waitFor("service to stop", () -> shadowOf(service).isStoppedBySelf(), WAIT);
        assertFalse(episode.findViewById(R.id.episode_download_button).isEnabled());
        File file = new File(inject(DownloadServiceAccessor.class).getOne("ep-101").getFilePath());
        // The file's length must equal the server's Content-Length for the same URL, so the whole
        // body was written.
        assertEquals(new URL("http://127.0.0.1:18080/audio/episode1.mp3").openConnection().getContentLength(), file.length());

        // The list of downloads is kept across the death of the process.
        DownloadsActivity downloads = recreated(show(DownloadsActivity.class, fromMenu("Downloads")));
        ListView list = loadedList(downloads, R.id.downloads_listview);
        assertEquals("Road trip songs", text(list.getChildAt(0), R.id.episode_title_textview));
        assertEquals("Downloaded", text(list.getChildAt(0), R.id.podcast_desc_textview));
        list.performItemClick(list.getChildAt(0), 0, 0);
        EpisodeActivity fromFile = show(EpisodeActivity.class, next(EpisodeActivity.class));
        TestSupport.waitFor("player", () -> fromFile.findViewById(R.id.episode_seekbar).isEnabled(), WAIT);
        // Registered under the file path because playing a downloaded episode sets the player's
        // source to the file.
        playable(file.getPath());
        tapPlayPause(fromFile, R.id.episode_pause_image_view);
        // The controller now playing must report the local file, not the remote URL.
        assertEquals(file.getPath(), inject(AudioUiController.class).getCurrentServiceUrl());

        downloads.findViewById(R.id.downloads_header_button_edit).performClick();
        // Edit mode changes the rows, so they are populated again to get the delete buttons.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.downloads_accept_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the confirmed deletion finish before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        assertNull(inject(DownloadServiceAccessor.class).getOne("ep-101"));
    }

    private ListView playlistToTheEnd() {
        PlaylistActivity playlist = show(PlaylistActivity.class, fromMenu("Playlist"));
        assertEquals("on " + profile.getDisplayStationName(), text(playlist.getWindow().getDecorView(), R.id.playlist_header_title_textview2));
        ListView list = loadedList(playlist, R.id.playlist_listview);
        // Scrolling to the last row loads the next page, until the feed's last one (3 pages of 3
        // rows; one row more while pages follow).
        while (list.getAdapter().getCount() < 9) {
            // Each pass selects the last row and waits for the count to grow; for example after
            // the first page, rows is 4 (three plus one more while pages follow), row 3 is
            // selected and the wait ends once the second page arrives.
            int rows = list.getAdapter().getCount();
            list.setSelection(rows - 1);
            TestSupport.waitFor("next page", () -> list.getAdapter().getCount() > rows, WAIT);
        }
        // Row 8 is the last of nine; idling the looper lays the list out with it on screen.
        list.setSelection(8);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void playlistShowsItsCellsAndLoadsTheNextPages() {
        ListView list = playlistToTheEnd();
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(8, list.getLastVisiblePosition());
        assertEquals(View.VISIBLE, last.getVisibility());
        assertFalse(text(last, R.id.cell3_first_line_textview).isEmpty());
    }

    @Test
    public void songInfoShowsTheSong() {
        ListView list = playlistToTheEnd();
        // Keeps the first row's song line to compare with the song info screen.
        String song = text(list.getChildAt(0), R.id.cell1_first_line_textview);
        list.getChildAt(0).findViewById(R.id.cell_layout1).performClick();
        SongInfoActivity info = show(SongInfoActivity.class, next(SongInfoActivity.class));
        ViewGroup lines = info.findViewById(R.id.song_info_layout);
        TestSupport.waitFor("song", () -> lines.getVisibility() == View.VISIBLE, WAIT);
        assertEquals(song, text(lines, R.id.song_textview));
        assertEquals(song, header(info));
        // The last line of the song info must read as a number, a dot and a space, then text.
        assertTrue(((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString().matches("\\d+\\. .+"));
    }

    /** The screen opened on a feed the server doesn't have says so. */
    private <A extends Activity> void feedFails(Class<A> type, Intent intent) {
        // Clears earlier toasts, so a message left over from a previous screen cannot satisfy the
        // wait.
        ShadowToast.reset();
        show(type, intent);
        TestSupport.waitFor(type.getSimpleName() + " message", () -> app.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    @Test
    public void screensSayWhenTheirFeedFails() {
        String missing = "http://127.0.0.1:18080/ws/missing";
        feedFails(PlaylistActivity.class, fromMenu("Playlist").putExtra("nxt_scrn_url", missing));
        feedFails(PodcastActivity.class, fromMenu("Podcasts").putExtra("nxt_scrn_url", missing));
        // Song info is opened directly with the missing URL under its own extra key.
        feedFails(SongInfoActivity.class, new Intent(app, SongInfoActivity.class).putExtra(SongInfoActivity.NXT_SCRN_URL, missing));
    }

    @Test
    public void scheduleShowsTheDaysProgramme() {
        ScheduleActivity schedule = show(ScheduleActivity.class, fromMenu("Schedule"));
        ListView list = loadedList(schedule, R.id.schedule_listview);
        // The host's weekday name in US English, matched against the start of the left text of a
        // row.
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        int row = 0;
        // Scans to the first row of today; with no such row, getChildAt runs past the end and the
        // test throws.
        while (!text(list.getChildAt(row), R.id.item_text_left).startsWith(weekday)) {
            row++;
        }
        // Every day ends with the station's night programme.
        while (list.getChildAt(++row).findViewById(R.id.item_text_right) != null
                && !text(list.getChildAt(row), R.id.item_text_right).equals("Night Rock\nNon-stop classic rock")) {
        }
        // The night programme's row must start at 08:00 PM.
        assertEquals("08:00 PM", text(list.getChildAt(row), R.id.item_text_left));
    }

    @Test
    public void textToTheStationIsAnsweredAndAnEmptyOneRefused() {
        TextStationActivity text = show(TextStationActivity.class, fromMenu("Text The Station"));
        // An empty send is refused with a dialog instead of a request.
        text.findViewById(R.id.sms_send).performClick();
        assertEquals(text.getString(R.string.text_message_text_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) text.findViewById(R.id.sms_text)).setText("Play more Velvet Rust");
        ((TextView) text.findViewById(R.id.email_address)).setText("fan+radio@example.com");
        text.findViewById(R.id.sms_send).performClick();
        // The send button comes back enabled once the answer arrives, which is when the answer
        // dialog is up.
        TestSupport.waitFor("answer", () -> text.findViewById(R.id.sms_send).isEnabled(), WAIT);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(
                "Thank you! " + profile.getDisplayStationName() + " received your message \"Play more Velvet Rust\" from fan+radio@example.com"));
    }

    @Test
    public void podcastScreensComeBackAfterTheProcessIsKilled() {
        PodcastActivity podcasts = show(PodcastActivity.class, fromMenu("Podcasts"));
        loadedList(podcasts, R.id.podcast_listview);
        // Each level of the podcast screens is recreated and must reload its list from its saved
        // state.
        podcasts = recreated(podcasts);
        ListView shows = loadedList(podcasts, R.id.podcast_listview);
        assertEquals("Podcasts", header(podcasts));
        shows.performItemClick(shows.getChildAt(1), 1, 1);

        PodcastEpisodeActivity episodes = show(PodcastEpisodeActivity.class, next(PodcastEpisodeActivity.class));
        loadedList(episodes, R.id.podcast_episode_listview);
        episodes = recreated(episodes);
        ListView list = loadedList(episodes, R.id.podcast_episode_listview);
        assertEquals("Rock History Hour", text(episodes.getWindow().getDecorView(), R.id.podcast_name_textview));
        list.performItemClick(list.getChildAt(0), 0, 0);

        EpisodeActivity episode = recreated(show(EpisodeActivity.class, next(EpisodeActivity.class)));
        // Reads the player through shown, which holds the recreated episode screen.
        TestSupport.waitFor("player", () -> shown.get().findViewById(R.id.episode_seekbar).isEnabled(), WAIT);
        assertEquals("The first power chord", header(episode));
    }

    @Test
    public void playlistSongInfoAndScheduleComeBackAfterTheProcessIsKilled() {
        // The list's context is the playlist screen, which is recreated after paging to its end.
        PlaylistActivity playlist = recreated((PlaylistActivity) playlistToTheEnd().getContext());
        ListView list = loadedList(playlist, R.id.playlist_listview);
        assertEquals("Recently Played", text(playlist.getWindow().getDecorView(), R.id.playlist_header_title_textview));
        assertEquals("on " + profile.getDisplayStationName(), text(playlist.getWindow().getDecorView(), R.id.playlist_header_title_textview2));
        // Here the first row's text is read from its second cell layout, which is also the part
        // tapped below.
        String song = text(list.getChildAt(0), R.id.cell2_first_line_textview);
        list.getChildAt(0).findViewById(R.id.cell_layout2).performClick();

        SongInfoActivity info = show(SongInfoActivity.class, next(SongInfoActivity.class));
        TestSupport.waitFor("song", () -> info.findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE, WAIT);
        // The song info screen must show the same song again after recreation.
        SongInfoActivity again = recreated(info);
        TestSupport.waitFor("song again", () -> again.findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE, WAIT);
        assertEquals(song, text(again.getWindow().getDecorView(), R.id.song_textview));

        ScheduleActivity schedule = show(ScheduleActivity.class, fromMenu("Schedule"));
        loadedList(schedule, R.id.schedule_listview);
        schedule = recreated(schedule);
        loadedList(schedule, R.id.schedule_listview);
        assertEquals("Schedule", header(schedule));
    }

    @Test
    public void downloadThatFailsIsDroppedAndTheButtonReset() {
        // An episode built by hand whose audio URL the server does not have, so the download must
        // fail.
        Episode gone = new Episode();
        gone.setId("ep-gone");
        gone.setLine1("Missing episode");
        gone.setAudioUrl("http://127.0.0.1:18080/audio/missing.mp3");
        DownloadItem item = new DownloadItem();
        item.setEpisode(gone);
        EpisodeActivity episode = show(EpisodeActivity.class, new Intent(app, EpisodeActivity.class)
                .putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, false).putExtra("DownloadItem", item.getJson().toString()));
        TestSupport.waitFor("player", () -> episode.findViewById(R.id.episode_seekbar).isEnabled(), WAIT);
        episode.findViewById(R.id.episode_download_button).performClick();
        runDownloadService();
        TestSupport.waitFor("error", () -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // The failed download leaves no record, hides the progress area and enables the button
        // again.
        assertNull(inject(DownloadServiceAccessor.class).getOne("ep-gone"));
        assertEquals(View.GONE, episode.findViewById(R.id.episode_download_area_progress).getVisibility());
        assertTrue(episode.findViewById(R.id.episode_download_button).isEnabled());
    }
}
