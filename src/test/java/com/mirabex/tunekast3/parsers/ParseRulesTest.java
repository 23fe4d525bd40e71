/*
 * Checks, under Robolectric, the parse rules the screens rely on and what each parser returns for
 * input that is missing or malformed. Parsers come either from the ParserFactory in RoboGuice's
 * base injector for the running application, or are built with new where a test needs no injected
 * state. Each test feeds a fixed JSON or RSS string and inspects the resulting model. The station
 * profile and ticker parsers get URLs pointing at NOWHERE, so their results can only come from the
 * stored text. The last test goes through MirabexHttpUtils against the server TestSupport starts,
 * and waits on a latch for whichever callback fires.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.InitMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.LyricsHelperData;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The parse rules the screens rest on, and what the parsers do with input that isn't right. */
@RunWith(RobolectricTestRunner.class)
public class ParseRulesTest {

    /** Nothing listens here: a .pls or feed fetched from it fails at once. */
    private static final String NOWHERE = "http://127.0.0.1:9";

    /**
     * Refilled before every test by setUp, so every test gets its parsers from the application's
     * injector.
     */
    private ParserFactory factory;

    @Before
    public void setUp() {
        factory = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(ParserFactory.class);
    }

    @Test
    public void everyParserGivesItsModelForEmptyBrokenOrKeylessInput() {
        // "" is what StorageDAO restores when nothing was kept; the others are bad replies.
        for (Class<?> type : Arrays.asList(InitMaster.class, StationProfile.class, NavigationControl.class,
                CurrentMaster.class, CurrentMasterItem.class, Ticker.class, SliderMaster.class, Playlist.class,
                Lyrics.class, SongInfo.class, Podcast.class, PodcastEpisode.class, PodcastItem.class, Episode.class,
                Schedule.class, PrerollAudio.class, TextStation.class, LyricsHelperData.class, AlarmSetup.class,
                MultistationMaster.class, MultistationItem.class, AdInterstitialData.class, BreakingNews.class,
                DownloadMaster.class, DownloadItem.class)) {
            // The list holds 25 model types, so this is 75 parses. A parser that threw, or
            // returned null, fails here before the assertion, because model.getClass() on null
            // throws.
            for (String input : new String[] {"", "not json", "{}"}) {
                Object model = factory.getParser(type).parse(input);
                // assertSame on the Class object demands the exact model type, not a subclass, and
                // the message names the type and the input that failed.
                assertSame(type.getSimpleName() + " from '" + input + "'", type, model.getClass());
            }
        }
    }

    @Test
    public void episodeWithoutIdTakesTheIdOfItsAudioUrl() {
        // The JSON has no "id" key, so the episode's id must come from elsewhere.
        Episode episode = new EpisodeParser().parse("{\"line1\":\"Road trip songs\",\"audio_url\":\"http://h/ep1.mp3\"}");
        // The id must equal the generator's value for audio_url, so a downloaded file and its
        // listing share one id.
        assertEquals(DownloadsAudioIdGenerator.generateIdFrom("http://h/ep1.mp3"), episode.getId());
        // Guards against the generator giving an empty string, which would still pass the equality
        // check above.
        assertTrue(episode.getId().length() > 0);
    }

    @Test
    public void episodeBuiltWithSettersCrossesToTheEpisodeScreen() {
        // The now-playing slider's "audio" cell, as SliderOrCurrentMasterBroadcastReceiver builds it.
        Episode episode = new Episode();
        episode.setLine1("Route 66 lanes close");
        episode.setLine2("News update");
        episode.setAudioUrl("http://h/news.mp3");
        // The id is derived from the audio URL, the same way the parser fills it in for keyless
        // JSON in the previous test, so the round trip compares like with like.
        episode.setId(DownloadsAudioIdGenerator.generateIdFrom("http://h/news.mp3"));
        DownloadItem item = new DownloadItem();
        item.setEpisode(episode);
        item.setStationName("Demo Rock 101");

        // getJson serialises the item and DownloadItemParser reads it back. Both the item's own
        // station name and the nested episode must survive the trip.
        DownloadItem opened = new DownloadItemParser().parse(item.getJson().toString());
        // The item's id was never set directly, so this match shows its id comes from the episode.
        assertEquals(episode.getId(), opened.getId());
        assertEquals("Route 66 lanes close", opened.getEpisode().getLine1());
        assertEquals("News update", opened.getEpisode().getLine2());
        assertEquals("http://h/news.mp3", opened.getEpisode().getAudioUrl());
        assertEquals("Demo Rock 101", opened.getStationName());
    }

    @Test
    public void downloadItemExtraThatIsMissingOrBrokenHasNoEpisode() {
        // EpisodeActivity finishes on an item without an episode.
        assertNull(new DownloadItemParser().parse(null).getEpisode());
        // Truncated JSON and null both still yield an item rather than throwing; only the episode
        // is null.
        assertNull(new DownloadItemParser().parse("{\"id\":").getEpisode());
    }

    @Test
    public void listAdSizesDefaultToZeroWhenNotSent() {
        // The screens size the banner with Integer.valueOf(width) and (height).
        Podcast podcast = new PodcastParser().parse("{\"items\":[]}");
        PodcastEpisode episodes = new PodcastEpisodeParser().parse("{\"items\":[]}");
        Playlist playlist = new PlaylistParser().parse("{\"items\":[]}");
        // The sizes are compared as strings. A missing value must come out as "0", because an
        // empty or null string would make Integer.valueOf throw on the screen.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0"), Arrays.asList(podcast.getAdListWidth(), podcast.getAdListHeight(),
                episodes.getAdListWidth(), episodes.getAdListHeight(), playlist.getAdListWidth(), playlist.getAdListHeight()));
    }

    @Test
    public void playlistPageWithoutEolIsTheLast() {
        // An empty nxt_list_url and no "eol" key give eol "1", so the list asks for no further
        // page.
        assertEquals("1", new PlaylistParser().parse("{\"nxt_list_url\":\"\",\"items\":[]}").getEol());
    }

    @Test
    public void restoredProfileTakesItsStoredStreamsWithoutFetchingThePls() {
        // stream_src_url points at a .pls that cannot be fetched, so any URL in the result must
        // come from stream_urls.
        String stored = "{\"stream_src_url\":\"" + NOWHERE + "/s.pls\",\"stream_urls\":[\"http://h/1.mp3\",\"http://h/2.mp3\"]}";
        // The cast is needed because parseWithParams is not on the factory's generic parser type.
        // The flag false is the call form used here for a restored profile.
        StationProfile profile = ((StationProfileParser) factory.getParser(StationProfile.class)).parseWithParams(stored, false);
        assertEquals(Arrays.asList("http://h/1.mp3", "http://h/2.mp3"), profile.getStreamUrls());
    }

    @Test
    public void streamParamsGoOnAPlainStreamUrlWhichIsTheOnlyStream() {
        StationProfile profile = new StationProfileParser().parse("{\"stream_src_url\":\"http://h/live.mp3\",\"stream_params\":\"?br=64&x=1\"}");
        assertEquals(Collections.singletonList("http://h/live.mp3?&br=64&x=1"), profile.getStreamUrls());
    }

    @Test
    public void zeroOrAbsentRssHeadlinesMeansAllHeadlines() {
        // MAX_VALUE acts as "no cap", so a zero count is not read as "show none".
        assertEquals(Integer.MAX_VALUE, new StationProfileParser().parse("{\"rss_headlines\":0}").getRssHeadlines());
        // An absent key is treated the same as 0.
        assertEquals(Integer.MAX_VALUE, new StationProfileParser().parse("{}").getRssHeadlines());
    }

    @Test
    public void menuItemWithoutFocusOrDisabledImageUsesTheEnabledOne() {
        MenuItem item = menu("{\"name\":\"Podcasts\",\"nxt_scrn_title\":\"Podcasts\",\"nxt_scrn_url\":\"http://h/p\","
                + "\"enabled_url\":\"http://h/e.png\",\"enabled_md5\":\"e1\",\"focus_url\":\"\",\"disabled_url\":\"\"}").getMenuItems().get(0);
        // Empty focus_url and disabled_url each fall back to the enabled image, with the enabled
        // md5 as well, so no state is left without a picture.
        assertEquals(Arrays.asList("http://h/e.png", "e1", "http://h/e.png", "e1"),
                Arrays.asList(item.getFocusUrl(), item.getFocusMd5(), item.getDisabledUrl(), item.getDisabledMd5()));
    }

    @Test
    public void adMenuItemIsLeftOutOfTheMenuWithoutAds() {
        NavigationControl nav = menu("{\"name\":\"ad\",\"ad_height\":\"50\",\"ad_width\":\"320\",\"ad_parameters\":\"\","
                + "\"ad_partner_id\":\"\",\"ad_site_id\":\"\"}", "{\"name\":\"Exit\",\"nxt_scrn_title\":\"\",\"nxt_scrn_url\":\"\","
                + "\"enabled_url\":\"http://h/x.png\",\"enabled_md5\":\"x\",\"focus_url\":\"\",\"disabled_url\":\"\"}");
        // getSize counts the item named "ad"; the menu without ads drops it, leaving only Exit.
        assertEquals(2, nav.getSize());
        assertEquals(1, nav.getSizeWithoutAd());
        assertEquals("Exit", nav.getMenuItemsWithoutAd().get(0).getName());
    }

    @Test
    public void breakingNewsItemsOfEachChannelAreAddedOnce() {
        BreakingNews news = (BreakingNews) factory.getParser(BreakingNews.class).parse("<rss>"
                + "<channel><interval>60</interval><item><audio_id>a</audio_id><line>A</line></item></channel>"
                + "<channel><interval>60</interval><item><audio_id>b</audio_id><line>B</line></item></channel></rss>");
        // Two channels of one item each must give exactly two items, in document order, with
        // neither repeated.
        assertEquals(2, news.itemsCount());
        assertEquals("a", news.itemAt(0).getAudioId());
        assertEquals("b", news.itemAt(1).getAudioId());
    }

    @Test
    public void feedTextKeepsItsNonAsciiCharacters() {
        BreakingNews news = (BreakingNews) factory.getParser(BreakingNews.class).parse(
                "<rss><channel><item><line>Caf\u00e9 \u65b0\u805e</line></item></channel></rss>");
        // The non-ASCII text must pass through unchanged; an ASCII-only decode would replace these
        // characters.
        assertEquals("Caf\u00e9 \u65b0\u805e", news.itemAt(0).getLines().get(0));
        // The ticker's stored feed text sits inline in "data", and its URL points at NOWHERE, so
        // the title can only come from that text.
        Ticker ticker = new TickerParser().parseWithParams("{\"urls\":\"" + NOWHERE + "\",\"items\":[{\"url\":\"" + NOWHERE
                + "\",\"data\":\"<rss><channel><item><title>Z\u00fcrich</title></item></channel></rss>\"}]}", 1);
        assertEquals("Z\u00fcrich", ticker.getRssItems().get(0).getTitle());
    }

    @Test
    public void storedTickerRestoresWithoutTheNetworkUpToTheHeadlineCount() {
        String rss = "<rss><channel><item><title>First</title><pubDate>Mon, 03 Mar 2014 10:00:00 GMT</pubDate><link>http://h/1</link></item>"
                + "<item><title>Second</title></item></channel></rss>";
        String stored = "{\"urls\":\"" + NOWHERE + "/rss.xml\",\"items\":[{\"url\":\"" + NOWHERE + "/rss.xml\",\"data\":\""
                + rss.replace("\"", "\\\"") + "\"}]}";
        // A headline count of 1 caps the two stored items to the first.
        Ticker ticker = new TickerParser().parseWithParams(stored, 1);
        assertEquals(1, ticker.getRssItems().size());
        assertEquals("First", ticker.getRssItems().get(0).getTitle());
        // The link is kept along with the title for the single item kept.
        assertEquals("http://h/1", ticker.getRssItems().get(0).getLink());
    }

    @Test
    public void replaceParameterSwapsOneValueAndKeepsTheRest() {
        // Worked case: "a=1" is removed and "a=9" is appended at the end, so "b=2" now comes
        // first.
        assertEquals("http://h/x?b=2&a=9", MirabexHttpUtils.replaceParameter("http://h/x?a=1&b=2", "a", "9"));
        // With no query, the new pair follows "?&" rather than a bare "?".
        assertEquals("http://h/x?&a=1", MirabexHttpUtils.replaceParameter("http://h/x", "a", "1"));
        // A null value for a key that is absent leaves the URL exactly as given.
        assertEquals("http://h/x?a=1", MirabexHttpUtils.replaceParameter("http://h/x?a=1", "b", null));
    }

    @Test
    public void requestThatFailsReachesOnError() throws Exception {
        // The request below goes to the local server this starts.
        TestSupport.startServer();
        MirabexHttpUtils http = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(MirabexHttpUtils.class);
        final CountDownLatch done = new CountDownLatch(1);
        // Holds whatever the one callback that fires receives: a model or an exception.
        final Object[] result = new Object[1];
        // No handler: the callback runs on the request's own thread.
        http.getPodcast("http://127.0.0.1:18080/ws/podcasts/99", null, new DataCallback<Podcast>() {
            @Override
            public void onReady(Podcast data) {
                result[0] = data;
                done.countDown();
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                result[0] = exception;
                done.countDown();
            }

            @Override
            public void onError(Exception exception) {
                result[0] = exception;
                done.countDown();
            }
        });
        // Fails if no callback arrives within 30 seconds, rather than hanging the run.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // The exact type must be FileNotFoundException, not a timeout or a model, and the message
        // shows what arrived instead.
        assertTrue(String.valueOf(result[0]), result[0] instanceof java.io.FileNotFoundException);
    }

    /**
     * Wraps the given item objects in an "htaskbar" whose count matches their number, with every
     * background URL and md5 empty.
     */
    private NavigationControl menu(String... items) {
        String json = "{\"htaskbar\":{\"count\":" + items.length + ",\"display_time\":5,\"nav_cntrl_bg_url\":\"\",\"nav_cntrl_bg_md5\":\"\","
                + "\"nav_cntrl_semi_open_bg_url\":\"\",\"nav_cntrl_semi_open_bg_md5\":\"\",\"nav_cntrl_close_bg_url\":\"\","
                + "\"nav_cntrl_close_bg_md5\":\"\",\"nav_cntrl_control_bg_url\":\"\",\"nav_cntrl_control_bg_md5\":\"\","
                + "\"items\":[" + String.join(",", items) + "]}}";
        // The non-null and non-empty checks make a broken fixture fail here, not later inside the
        // test.
        NavigationControl nav = (NavigationControl) factory.getParser(NavigationControl.class).parse(json);
        assertNotNull(nav);
        assertFalse(nav.getMenuItems().isEmpty());
        return nav;
    }
}
