/*
 * Each test fetches one feed from the local test server through the injected MirabexHttpUtils,
 * waiting on the main looper for its callback, and checks the parsed model. It then stores the
 * model with the app's StorageDAO and reads it back through a newly made StorageDAO, so the stored
 * form is all that can carry the data. assertSameModel compares the JSON text and then every
 * field, recursively.
 */
package com.mirabex.tunekast3.parsers;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Injector;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The feeds the app reads, fetched from the stand-in station server through MirabexHttpUtils (as
 * the screens ask for it), give the model the screens read; each model kept comes back equal from
 * a new StorageDAO after a restart. (The content screens' feeds are ContentScreensTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * The server's own address; URLs inside the feeds carry it, so expected URLs are built from
     * it.
     */
    private static final String BASE = "http://127.0.0.1:18080";

    private android.app.Application app;
    private Injector injector;
    private MirabexHttpUtils http;
    /**
     * Callbacks are posted through a main-looper Handler; the ClosableEntity given to it always
     * answers false.
     */
    private HandlerWrapper handler;

    @Before
    public void setUp() throws Exception {
        // The server is started before every test, so each feed request has something to answer
        // it.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getBaseApplicationInjector(app);
        http = injector.getInstance(MirabexHttpUtils.class);
        handler = new HandlerWrapper(new Handler(Looper.getMainLooper()), (ClosableEntity) () -> false);
    }

    @Test
    public void stationProfileResolvesItsPlsStreamAndKeepsItAfterRestart() throws Exception {
        // fetch blocks until the profile has been parsed, or fails the test.
        StationProfile profile = fetch(cb -> http.getStationProfile(handler, cb));
        assertEquals("Demo Rock 101", profile.getDisplayStationName());
        assertEquals(Collections.singletonList(BASE + "/stream/1.mp3"), profile.getStreamUrls());
        assertEquals(BASE + "/ws/navctrl/1", profile.getNavigationControlUrl());
        assertEquals(5, profile.getRssHeadlines());
        // StationLoaderHelper overrides the flag after parsing; the stored form must keep it.
        profile.setFullMultistationMenu(!profile.isFullMultistationMenu());

        // The backup is made after the flag was flipped, so the restored model matches only if the
        // stored form kept that value.
        storage().backupData(StationProfile.class, profile);
        // Restored through a fresh DAO, so the model comes from what was stored rather than from
        // memory.
        assertSameModel(profile, restarted().restoreDataWithParam(StationProfile.class, Boolean.FALSE));
    }

    @Test
    public void stationListAndItsMd5CheckParseAndListSurvivesRestart() throws Exception {
        MultistationMaster list = fetch(cb -> http.getMultistations(BASE + "/ws/stations", handler, cb));
        assertEquals(3, list.getStations().size());
        // The cache period arrives in seconds and is kept in milliseconds: 3600 becomes 3 600 000.
        assertEquals(3600 * 1000L, list.getCachePriod());
        assertEquals(BASE + "/ws/station/2", list.getStationByStationId(2).getNxtSrnUrl());
        // Two of the three stations are in Springfield; one is Jazz.
        assertEquals(2, list.getStationsByCity("Springfield").size());
        assertEquals(1, list.getStationsByGenre("Jazz").size());

        // The same URL asked for its hash only: the hash must equal the full list's, and no
        // stations come with it.
        MultistationMaster md5 = fetch(cb -> http.getMultistationsMD5(BASE + "/ws/stations", handler, cb));
        assertEquals(list.getListMd5(), md5.getListMd5());
        assertTrue(md5.getStations().isEmpty());

        // These values do not come from the feed, so the round trip also covers fields set later
        // by the app.
        list.setLastPlayedStationId(2);
        list.setLastUpdateTime(1234567L);
        storage().backupData(MultistationMaster.class, list);
        assertSameModel(list, restarted().restoreData(MultistationMaster.class));
    }

    @Test
    public void navigationMenuParsesAndSurvivesRestart() throws Exception {
        NavigationControl nav = fetch(cb -> http.getNavigationControlUrl(BASE + "/ws/navctrl/1", handler, cb));
        // The declared element count must match the items actually parsed.
        assertEquals(nav.getElementCount(), nav.getSize());
        MenuItem podcasts = null;
        // Searches the items without ads; if two were named Podcasts, the last one would be kept.
        for (MenuItem item : nav.getMenuItemsWithoutAd()) {
            if ("Podcasts".equals(item.getName())) {
                podcasts = item;
            }
        }
        assertNotNull(podcasts);
        assertEquals(BASE + "/ws/podcasts/1", podcasts.getNextScreenUrl());

        storage().backupData(NavigationControl.class, nav);
        assertSameModel(nav, restarted().restoreData(NavigationControl.class));
    }

    @Test
    public void nowPlayingParsesItsCellsAndSurvivesRestart() throws Exception {
        CurrentMaster current = fetch(cb -> http.getCurrentMaster(BASE + "/ws/current/1", handler, cb));
        // get_curr_poll is in seconds (till the next song), kept in ms.
        assertTrue(current.getPollingTime() > 0 && current.getPollingTime() % 1000 == 0);
        CurrentMasterItem cell = current.getCurrentMasterItem(0);
        assertEquals("normal", cell.getCellAtmType());
        assertTrue(cell.getCellAtmUrl().startsWith(BASE + "/ws/songinfo/1/"));
        assertTrue(cell.getLine2().length() > 0);

        storage().backupData(CurrentMaster.class, current);
        assertSameModel(current, restarted().restoreData(CurrentMaster.class));
    }

    @Test
    public void tickerTakesTheFirstHeadlinesAndRestoresWithoutTheNetwork() throws Exception {
        // The last argument limits the ticker to the first two headlines of the feed.
        Ticker ticker = fetch(cb -> http.getTicker(BASE + "/rss/1.xml", handler, cb, 2));
        assertEquals(2, ticker.getRssItems().size());
        assertEquals("Route 66 lanes close tonight for road work", ticker.getRssItems().get(0).getTitle());
        assertNotNull(ticker.getRssItems().get(0).getPubDate());

        storage().backupData(Ticker.class, ticker);
        // Restored with the same limit of 2, from storage alone.
        assertSameModel(ticker, restarted().restoreDataWithParam(Ticker.class, 2));
    }

    @Test
    public void breakingNewsParsesAndItsItemCrossesToThePanel() throws Exception {
        BreakingNews news = fetch(cb -> http.getBreakingNews(BASE + "/ws/breaking/1", handler, cb));
        // The interval is compared as given by the feed, with no unit change.
        assertEquals(3600, news.getInterval());
        assertEquals(1, news.itemsCount());
        BreakingNewsItem item = news.itemAt(0);
        assertEquals(BASE + "/audio/breaking.mp3", item.getAudioUrl());
        assertEquals(2, item.getLines().size());

        // The player hands the item to the now-playing panel as its JSON (BREAING_NEWS_DATA).
        assertFields("item", item, new BreakingNewsItemJsonParser().parse(item.getJsonData()));
    }

    @Test
    public void prerollAudioParses() throws Exception {
        PrerollAudio preroll = fetch(cb -> http.getPrerollAudio(BASE + "/ws/preroll/1", handler, cb));
        // The preroll's own audio, played every 1800 by the feed's interval, with one tracking
        // URL.
        assertEquals(BASE + "/audio/preroll.mp3", preroll.getAudioUrl());
        assertEquals(1800, preroll.getAudioInterval());
        assertEquals(Collections.singletonList(BASE + "/ws/track/1/pr-rock"), preroll.getAudioTrackingUrls());
    }

    @Test
    public void alarmSetupSurvivesRestart() throws Exception {
        // Built locally, since no feed sends it; every field is set away from its default, so a
        // field lost in the stored form would show up.
        AlarmSetup alarm = new AlarmSetup();
        alarm.setAlarmHour(6);
        alarm.setAlarmMinute(45);
        alarm.setAlarmVolume(0.5f);
        alarm.setAlarmSet(true);
        alarm.setNeedPlayRadion(true);
        alarm.setShutdownDelay(30);
        alarm.setShutdownSetTime(1700000000000L);
        alarm.setPreAlarmType(2);
        alarm.setPreStartHour(6);
        alarm.setPreStartMinute(40);

        storage().backupData(AlarmSetup.class, alarm);
        assertSameModel(alarm, restarted().restoreData(AlarmSetup.class));
    }

    @Test
    public void downloadedEpisodeTravelsAsJsonAndSurvivesRestart() throws Exception {
        PodcastEpisode episodes = fetch(cb -> http.getPodcastEpisodes(BASE + "/ws/episodes/1/p1", handler, cb));
        // As PodcastEpisodeActivity packs it and EpisodeActivity unpacks it.
        DownloadItem packed = new DownloadItem();
        // The episode at index 1 is the one with id ep-102.
        packed.setEpisode(episodes.getEpisode(1));
        packed.setPodcastImgUrl(episodes.getImgUrl());
        packed.setPodcastLine1(episodes.getLine1());
        packed.setStationName("Demo Rock 101");
        packed.setTrackName("The Morning Drive with Sam Reyes");
        // The item goes out as JSON text and is parsed back, the way it crosses between screens;
        // every field must survive.
        DownloadItem item = new DownloadItemParser().parse(packed.getJson().toString());
        assertEquals("ep-102", item.getId());
        assertFields("item", packed, item);

        // These download fields are set only after the parse, so only the stored round trip below
        // covers them.
        item.setFilePath(app.getFilesDir() + "/ep-102.mp3");
        item.setTotalBytes(4096);
        item.setDownloadedBytes(4096);
        item.setDownloadComplete(true);
        DownloadMaster downloads = new DownloadMaster();
        downloads.add(item);
        // Stored under the key "DownloadMaster"; the restore must use the same key to find it.
        storage().backupDataToPersistence("DownloadMaster", downloads);
        DownloadMaster back = restarted().restoreDataFromPersistence(DownloadMaster.class, "DownloadMaster");
        assertSameModel(downloads, back);
        // A lookup by id on the restored list must give the same file path.
        assertEquals(item.getFilePath(), back.get("ep-102").getFilePath());
    }

    // ------------------------------------------------------------------------------------------

    private interface Request<T> {
        /**
         * Starts one feed request that reports through the given callback.
         */
        void send(DataCallback<T> callback);
    }

    /** Sends the request and runs the main looper until its callback arrives. */
    @SuppressWarnings("unchecked")
    private <T> T fetch(Request<T> request) {
        // Holds whichever callback fires first: the data, or the timeout or error exception.
        final Object[] result = new Object[1];
        request.send(new DataCallback<T>() {
            @Override
            public void onReady(T data) {
                result[0] = data;
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                result[0] = exception;
            }

            @Override
            public void onError(Exception exception) {
                result[0] = exception;
            }
        });
        // If onReady delivers null, the slot stays empty and this wait gives up after 30 seconds.
        TestSupport.waitFor("the feed", () -> result[0] != null, 30000);
        // A timeout or error turns into an AssertionError that carries the exception as its cause.
        if (result[0] instanceof Exception) {
            throw new AssertionError("request failed", (Exception) result[0]);
        }
        return (T) result[0];
    }

    private StorageDAO storage() {
        // The app's own shared instance, the one that the backups go through.
        return injector.getInstance(StorageDAO.class);
    }

    /** A StorageDAO as a new process makes it: nothing in memory, the app's own parsers. */
    private StorageDAO restarted() {
        // A new instance with only its injected members set, so none of the first instance's
        // memory carries over.
        StorageDAO dao = new StorageDAO(app);
        injector.injectMembers(dao);
        return dao;
    }

    static void assertSameModel(JsonStorable expected, JsonStorable actual) throws Exception {
        // The stored JSON text must match exactly before the fields are compared.
        assertEquals(expected.getJsonData(), actual.getJsonData());
        assertFields(expected.getClass().getSimpleName(), expected, actual);
    }

    /**
     * Field by field, into the app's own classes and lists; the raw JSON text and the load flag
     * (set by some parsers only) are left out.
     */
    static void assertFields(String path, Object expected, Object actual) throws Exception {
        if (expected instanceof List && actual instanceof List) {
            List<?> e = (List<?>) expected;
            List<?> a = (List<?>) actual;
            // The sizes are compared first, so lists of different lengths fail before any element
            // is looked at.
            assertEquals(path + ".size", e.size(), a.size());
            for (int i = 0; i < e.size(); i++) {
                assertFields(path + "[" + i + "]", e.get(i), a.get(i));
            }
        } else if (expected != null && actual != null && expected.getClass().getName().startsWith("com.mirabex.")) {
            assertEquals(path, expected.getClass(), actual.getClass());
            // Walks up the class chain to Object so that inherited fields are compared too; static
            // fields are skipped.
            for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("jsonData")
                            || f.getName().equals("isLoadComplete")) {
                        continue;
                    }
                    // Private fields have to be made accessible before they can be read.
                    f.setAccessible(true);
                    assertFields(path + "." + f.getName(), f.get(expected), f.get(actual));
                }
            }
        } else if (expected != actual && (expected == null || !expected.equals(actual))) {
            // Values match if they are the same reference or are equal: null against null passes,
            // while null against "" fails with the path, e.g. "item.title".
            fail(path + ": expected <" + expected + "> but was <" + actual + ">");
        }
    }
}
