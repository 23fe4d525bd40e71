/*
 * Runs MainActivity under Robolectric as the app opens it: start goes through StartFlow to get the
 * MainActivity intent, and openMain builds the screen, binds
 * ShadowOuterContextImpl.receiverContext to it so the app's broadcasts reach its receivers, then
 * waits for the menu and a now-playing page. The helpers drive the screen with real touch and key
 * events through the window and then let time run with TestSupport.runFor. started and nextStarted
 * take intents in order from the application's queue of started activities, so each tap that opens
 * something must be matched by one read. tearDown destroys a screen a test left alive and clears
 * receiverContext. Two tests drive the now-playing polling controllers on their own, with adapters
 * that hold back or record loads.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.TunekastViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the program opens it (SplashActivity, then the MainActivity intent it starts)
 * against the stand-in station server: player, now-playing pages, ticker, timer strip, the menu
 * and every screen its items open, the first-start overlay, back and Exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowOuterContextImpl.class)
public class MainActivityTest {

    /**
     * Android hands a receiver the context it was registered on: the main screen's receivers get
     * the main screen. Robolectric hands them the sender's context, and there every activity
     * shares the application's ContextImpl, from which no screen starts without
     * FLAG_ACTIVITY_NEW_TASK. So broadcasts are delivered with the main screen that is up.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowOuterContextImpl extends ShadowContextImpl {
        /**
         * Context handed to receivers; set by openMain once the screen exists, cleared before each
         * build and in tearDown, and when it is null the real ContextImpl is used.
         */
        static Context receiverContext;

        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // Calls the shadow instrumentation's sendBroadcastWithPermission reflectively, with no
            // user handle and no permission, passing the chosen context as the receivers' context.
            ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                    "sendBroadcastWithPermission", ClassParameter.from(Intent.class, intent),
                    ClassParameter.from(UserHandle.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(Context.class, receiverContext != null ? receiverContext
                            : ReflectionHelpers.<Context>getField(this, "realContextImpl")));
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        // Only a screen still alive is shut down; tests that destroy their screen themselves skip
        // this.
        if (main != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowOuterContextImpl.receiverContext = null;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        AlarmAreaSupport.allowEmbeddedActivities(); // car mode and share open inside the main screen
    }

    /** Starts the app as the launcher does, answers the location question, waits for the menu. */
    private void start() {
        openMain(StartFlow.started(StartFlow.launch(false)));
    }

    private void openMain(Intent intent) {
        // Cleared before the build, so broadcasts sent during setup never go to a screen from an
        // earlier start.
        ShadowOuterContextImpl.receiverContext = null;
        TestSupport.frameByFrame();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // Set only after setup, when the new screen exists to receive broadcasts.
        ShadowOuterContextImpl.receiverContext = main;
        // The menu is built, then (the ad slot stays empty) built again without the ad; it is
        // ready when that second set of buttons has its images.
        waitForMenuButtons();
        TestSupport.waitFor("now-playing page", () -> currentPage() != null, 30000);
    }

    private void waitForMenuButtons() {
        TestSupport.waitFor("menu buttons", () -> {
            MenuController menu = main.getMenuController();
            // Reads MenuController's private fields: ready means withAd is false, buttonsCounting
            // has reached 0 and at least one button cell exists.
            return menu != null && !(Boolean) ReflectionHelpers.getField(menu, "withAd")
                    && (Integer) ReflectionHelpers.getField(menu, "buttonsCounting") == 0
                    && !menuButtons().isEmpty();
        }, 30000);
    }

    private void dismissOverlay() {
        View overlay = main.findViewById(R.id.main_first_start_layout);
        // Tapped only while visible, so the helper also works on starts where the overlay does not
        // show.
        if (overlay.getVisibility() == View.VISIBLE) {
            tap(overlay);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void mainScreenShowsPlayerNowPlayingTickerAndLegibleMenu() throws Exception {
        // Native graphics and the fixed 360x640 dp xhdpi configuration make the final decor.draw
        // produce real pixels at a known size.
        start();
        dismissOverlay();
        // the player
        View playerFrame = main.findViewById(R.id.playerFrame);
        assertTrue(playerFrame.findViewById(R.id.menu_image_view).isShown());
        assertTrue(playerFrame.findViewById(R.id.station_image_view).isShown());
        // the now-playing page of the song on air: the station's name over the song's lines, which
        // take turns, and the album cover
        String station = main.getStationProfile().getDisplayStationName();
        TestSupport.waitFor("song page", () -> station.equals(text(currentPage().findViewById(R.id.currentMasterNowPlayingText))), 60000);
        // The line shown now must change to another non-empty line, proving the lines take turns.
        String first = shownLine();
        assertFalse(first.isEmpty());
        TestSupport.waitFor("next line", () -> !first.equals(shownLine()) && !shownLine().isEmpty(), 30000);
        TestSupport.waitFor("cover", () -> ((ImageView) currentPage().findViewById(R.id.currentMasterImageView)).getDrawable() != null, 30000);
        assertTrue(((ImageView) currentPage().findViewById(R.id.currentMasterImageView)).getDrawable().getIntrinsicWidth() > 0);
        // each return to the screen polls now-playing anew and builds new pages; the old pages'
        // line timers stop
        int timers = TestSupport.threads("TimerForText");
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
            TestSupport.waitFor("song page", () -> currentPage() != null && station.equals(text(currentPage().findViewById(R.id.currentMasterNowPlayingText))), 30000);
        }
        TestSupport.waitFor("old line timers stopped", () -> TestSupport.threads("TimerForText") <= timers + 1, 5000);
        // the ticker tape holds the station's headlines, in order
        Ticker ticker = (Ticker) main.getStorageDAO().restoreDataWithParam(Ticker.class, main.getStationProfile().getRssHeadlines());
        ViewGroup tape = tape();
        List<String> headlines = new ArrayList<String>();
        for (int i = 0; i < ticker.getSize(); i++) {
            RssItem rss = ticker.getRssItem(i);
            headlines.add(rss.getTitle());
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < tape.getChildCount(); i++) {
            shown.add(text(tape.getChildAt(i)));
        }
        assertEquals(headlines, shown);
        assertTrue(shown.contains("Route 66 lanes close tonight for road work"));

        // The picture: the menu open, a headline in the ticker. Time is stepped by hand from here
        // (2 s, 200 px of tape a step), so the tape stands where that much scrolling puts it.
        openMenu();
        TestSupport.waitFor("headline on screen", () -> {
            // Each poll moves the main looper's clock 2 s; at 200 px a step only the position
            // after the first step, -200, falls between 0 and -300.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            float x = tape().getTranslationX();
            return x < 0 && x > -300;
        }, 60000);
        // (re)opened now, as the menu closes by itself after a while
        main.getMenuController().changeMenuState(MenuController.OPEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.findViewById(R.id.menuOpenFrame).isShown());
        // The picture is written under the build directory and must not be empty.
        File png = screenshot(main, "main-menu-open");
        assertTrue(png.length() > 0);
    }

    @Test
    public void menuOpensByButtonKeyAndTapAndClosesWhenIdle() {
        start();
        dismissOverlay();
        MenuController menu = main.getMenuController();
        // The flipper's current view tells which of the open and closed frames is on screen.
        ViewFlipper flipper = find(main.findViewById(R.id.menuFrame), ViewFlipper.class);
        assertEquals(MenuController.CLOSE, menu.getMenuState());
        assertEquals(R.id.menuCloseFrame, flipper.getCurrentView().getId());
        // the player's menu button
        tap(main.findViewById(R.id.menu_image_view));
        TestSupport.waitFor("open", () -> menu.getMenuState() == MenuController.OPEN, 5000);
        assertEquals(R.id.menuOpenFrame, flipper.getCurrentView().getId());
        assertTrue(flipper.getCurrentView().isShown());
        // the MENU key closes and opens it
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(MenuController.CLOSE, menu.getMenuState());
        assertEquals(R.id.menuCloseFrame, flipper.getCurrentView().getId());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(MenuController.OPEN, menu.getMenuState());
        // a tap on the band under the top of the open menu closes it; a tap on the closed menu opens it
        View open = main.findViewById(R.id.menuOpenFrame);
        // A touch at 20 % of the open menu's height closes it; one at 5 % below leaves it open.
        touchIn(open, open.getWidth() / 2f, open.getHeight() * 0.20f);
        assertEquals(MenuController.CLOSE, menu.getMenuState());
        tap(main.findViewById(R.id.menuCloseFrame));
        assertEquals(MenuController.OPEN, menu.getMenuState());
        // a tap above that band leaves it open
        touchIn(open, open.getWidth() / 2f, open.getHeight() * 0.05f);
        assertEquals(MenuController.OPEN, menu.getMenuState());
        // left alone, it closes by itself after about 11 s
        long opened = System.currentTimeMillis();
        TestSupport.waitFor("closed when idle", () -> menu.getMenuState() == MenuController.CLOSE, 20000);
        // More than 5 s must have passed, so the close came from the idle timer and not from the
        // last tap.
        assertTrue(System.currentTimeMillis() - opened > 5000);
        assertEquals(R.id.menuCloseFrame, flipper.getCurrentView().getId());
    }

    @Test
    public void everyMenuItemOpensItsScreenWithItsExtras() {
        start();
        dismissOverlay();
        openMenu();
        String station = main.getStationProfile().getDisplayStationName();
        String shareUrl = main.getStationProfile().getAppSharingUrl();
        TunekastViewSwitcher pages = find(main.findViewById(R.id.menuFrame), TunekastViewSwitcher.class);
        FramedProgressBar dots = find(main.findViewById(R.id.menuFrame), FramedProgressBar.class);
        // The stored menu without the ad is the order the buttons are checked against at the end.
        List<MenuItem> items = ((NavigationControl) main.getStorageDAO().restoreData(NavigationControl.class)).getMenuItemsWithoutAd();
        // 3 pages of 3 x 3 for the station's 22 items, with a dot per page
        assertEquals(3, pages.getChildCount());
        assertEquals(3, (int) ReflectionHelpers.getField(dots, "count"));
        assertEquals(22, items.size());

        // Empties the started-activity queue, so every intent read below comes from a menu tap.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // only what the menu opens from here on
        }
        List<String> routed = new ArrayList<String>();
        for (int p = 0; p < pages.getChildCount(); p++) {
            showPage(pages, p);
            assertEquals(p, (int) ReflectionHelpers.getField(dots, "current"));
            for (View button : buttonsOf((ViewGroup) pages.getChildAt(p))) {
                MenuItem item = (MenuItem) button.getTag();
                // A button with no MenuItem tag counts as "empty" and must open nothing.
                String name = item == null ? "empty" : item.getName();
                routed.add(name);
                String url = item == null ? null : item.getNextScreenUrl();
                String title = item == null ? null : item.getNextScreenTitle();
                // "call station" is tapped twice: first without telephony, which shows a dialog,
                // then with the feature turned on, which must open the dialer.
                if (name.equals("call station")) {
                    // without a phone: a message instead of the dialer
                    tap(button);
                    assertEquals(main.getString(R.string.call_device_not_supperted), dialogMessage());
                    ShadowAlertDialog.getLatestAlertDialog().dismiss();
                    shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
                } else if (name.equals("sms station")) {
                    // Registers a messaging screen for the smsto intent so the app finds an app to
                    // compose with.
                    ResolveInfo messaging = new ResolveInfo();
                    messaging.activityInfo = new android.content.pm.ActivityInfo();
                    messaging.activityInfo.packageName = "com.example.sms";
                    messaging.activityInfo.name = "Compose";
                    shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                            new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:555-0101")), messaging);
                }
                // started and nextStarted wait half a second, then take exactly one intent from
                // the queue.
                tap(button);
                switch (name) {
                case "Playlist":
                case "Most Played":
                    started(PlaylistActivity.class, "nxt_scrn_url", url, "nxt_scrn_title", title, "station_name", station);
                    break;
                case "Podcasts":
                case "Videos": {
                    Intent i = started(PodcastActivity.class, "nxt_scrn_url", url, "nxt_scrn_title", title,
                            "share_name", station, "share_url", shareUrl);
                    assertEquals(name.equals("Videos"), i.getBooleanExtra("isVideo", !name.equals("Videos")));
                    break;
                }
                case "Schedule":
                    started(ScheduleActivity.class, "nxt_scrn_url", url, "nxt_scrn_title", title);
                    break;
                case "Alarm":
                    assertNull(started(AlarmActivity.class).getExtras());
                    break;
                case "Stations": {
                    // Stations is started for a result with request code 300; the same intent also
                    // sits in the application's queue and is taken from it to keep the queue in
                    // step.
                    org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
                    assertEquals(MultistationActivity.class.getName(), r.intent.getComponent().getClassName());
                    assertFalse(r.intent.getBooleanExtra("is_first", true));
                    assertEquals(300, r.requestCode);
                    assertEquals(r.intent, nextStarted());
                    break;
                }
                case "Share": {
                    // Share and Car Mode open inside the main screen instead of as started
                    // activities, so they are read from the embedded area and closed with back.
                    Activity child = child(ShareCodeActivity.class);
                    Intent i = child.getIntent();
                    assertEquals(station, i.getStringExtra("track_name_parameter"));
                    assertEquals(shareUrl, i.getStringExtra("share url"));
                    assertEquals(main.getStationProfile().getLogoUrl(), i.getStringExtra("logo_url"));
                    closeChild();
                    break;
                }
                case "Car Mode":
                    assertEquals(main.getMeasuredWidthOfMainLayout(),
                            child(CarActivity.class).getIntent().getIntExtra("ScreenWidth", -1));
                    assertTrue(main.isCarModeShown());
                    closeChild();
                    break;
                case "Downloads":
                    started(DownloadsActivity.class, "nxt_scrn_title", title);
                    break;
                case "Text The Station":
                    started(TextStationActivity.class, "contentUrl", url, "stationName", station, "nxt_scrn_title", title);
                    break;
                case "Twitter":
                case "Facebook":
                case "Weather": // no view type: the station's page in the app
                case "News": // web2
                    started(WebContentActivity.class, "content_url", url, "content_title", title);
                    break;
                case "Web Site": // web
                    started(WebInfoActivity.class, "content_url", url);
                    break;
                case "Contests": // web1
                    started(WebControlsActivity.class, "content_url", url);
                    break;
                case "Browser": { // web3
                    Intent i = nextStarted();
                    assertEquals(Intent.ACTION_VIEW, i.getAction());
                    assertEquals(url, i.getDataString());
                    break;
                }
                case "call station": {
                    Intent i = nextStarted();
                    assertEquals(Intent.ACTION_VIEW, i.getAction());
                    assertEquals("tel:555-0100", i.getDataString());
                    break;
                }
                case "sms station": {
                    Intent i = nextStarted();
                    assertEquals(Intent.ACTION_SENDTO, i.getAction());
                    assertEquals("smsto:555-0101", i.getDataString());
                    assertEquals("", i.getStringExtra("sms_body"));
                    assertTrue(i.getBooleanExtra("compose_mode", false));
                    break;
                }
                case "empty":
                    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
                    break;
                case "Exit":
                    // Exit asks first; the negative button leaves the screen running.
                    assertEquals("Exit " + station + "?", dialogMessage());
                    click(DialogInterface.BUTTON_NEGATIVE);
                    assertFalse(main.isFinishing());
                    break;
                default:
                    throw new AssertionError("no route checked for " + name);
                }
            }
        }
        List<String> expected = new ArrayList<String>();
        for (MenuItem item : items) {
            expected.add(item.getName());
        }
        // The names visited page by page must equal the stored list in order, so no item is
        // skipped, doubled or moved.
        assertEquals(expected, routed);
    }

    @Test
    public void nowPlayingTapOpensTheScreenItsTypeNames() {
        start();
        dismissOverlay();
        // the station's item is a song: a tap on its page opens the song's info
        CurrentMasterItem item = main.getCurrentMaster().getCurrentMasterItems().get(0);
        assertEquals("normal", item.getCellAtmType());
        String station = main.getStationProfile().getDisplayStationName();
        TestSupport.waitFor("song page", () -> station.equals(text(currentPage().findViewById(R.id.currentMasterNowPlayingText))), 60000);
        // a tap while the page fades out for newer now-playing data opens nothing; the new page does
        TestSupport.waitFor("a screen opened by the tap", () -> {
            // Repeated until something starts, because a tap while the page fades out opens
            // nothing.
            tap(main.findViewById(R.id.currentMasterViewSwitcher));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }, 30000);
        // the song on the page now (the page follows the station from song to song)
        String songInfo = started(SongInfoActivity.class).getStringExtra("nxt_scrn_url");
        // The song may change between reads, so only the cell URL's part up to its last slash must
        // match.
        assertTrue(songInfo, songInfo.startsWith(item.getCellAtmUrl().substring(0, item.getCellAtmUrl().lastIndexOf('/') + 1)));
        // pages of the other types
        nowPlayingClicked("web", "example.com/a");
        started(WebInfoActivity.class, "content_url", "http://example.com/a");
        nowPlayingClicked("web1", "https://example.com/b");
        started(WebControlsActivity.class, "content_url", "https://example.com/b");
        nowPlayingClicked("web2", "example.com/c");
        started(WebContentActivity.class, "content_url", "http://example.com/c", "content_title", "Line two");
        nowPlayingClicked("web3", "example.com/d");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/d", browser.getDataString());
        nowPlayingClicked("audio", "http://127.0.0.1:18080/audio/episode1.mp3");
        Intent episode = started(EpisodeActivity.class);
        // An audio page opens the episode screen with downloads not consulted and the item as JSON
        // carrying the URL and both lines.
        assertFalse(episode.getBooleanExtra("EXTRA_USE_DOWNLOADS", true));
        String json = episode.getStringExtra("DownloadItem");
        assertTrue(json, json.contains("episode1.mp3") && json.contains("Line two") && json.contains("Line one"));
        // no url or an unknown type: nothing opens
        nowPlayingClicked("web", "");
        nowPlayingClicked("video", "http://example.com/e");
        // Neither the empty URL nor the unknown type may have queued any screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void timerStripShowsSleepTimerThenAlarmAndOpensAlarmSetup() {
        start();
        dismissOverlay();
        View strip = main.findViewById(R.id.timerLayout);
        assertEquals(View.GONE, strip.getVisibility());
        // the sleep timer set on the alarm screen shows when the main screen comes back
        AlarmSetup setup = main.getAlarmSetup();
        // A 30-minute sleep timer set now; pause and resume make the main screen read the stored
        // setup again.
        setup.setShutdownDelay(30 * 60 * 1000);
        setup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
        main.getStorageDAO().backupData(AlarmSetup.class, setup);
        controller.pause().resume();
        TestSupport.waitFor("sleep timer", () -> strip.getVisibility() == View.VISIBLE, 5000);
        assertEquals(main.getString(R.string.main_timer_shutdown_label), text(main.findViewById(R.id.timerTextViewLabel)));
        // minutes:seconds left (the test host's clock runs fast while animations play)
        String left = text(main.findViewById(R.id.timerTextViewTimer));
        // Accepts 30:00 or anything from 20:00 to 29:59.
        assertTrue(left, left.matches("(30:00|2\\d:[0-5]\\d)"));
        // an alarm two hours ahead takes the strip
        Calendar at = Calendar.getInstance();
        // An alarm 120 minutes ahead must read "2 h 00 min" or, once a minute passes, "1 h" and
        // two digits.
        at.add(Calendar.MINUTE, 120);
        setup = main.getAlarmSetup();
        setup.setAlarmSet(true);
        setup.setPreStartHour(at.get(Calendar.HOUR_OF_DAY));
        setup.setPreStartMinute(at.get(Calendar.MINUTE));
        main.getStorageDAO().backupData(AlarmSetup.class, setup);
        controller.pause().resume();
        TestSupport.waitFor("alarm countdown", () -> main.getString(R.string.main_timer_alarm_label)
                .equals(text(main.findViewById(R.id.timerTextViewLabel))), 5000);
        String until = text(main.findViewById(R.id.timerTextViewTimer));
        assertTrue(until, until.matches("(2 h 00|1 h [0-5]\\d) min"));
        // a tap opens the alarm setup
        tap(strip);
        started(AlarmActivity.class);
        // once the sleep timer has run out, the radio is paused and the strip goes
        setup = main.getAlarmSetup();
        setup.setAlarmSet(false);
        // The set time lies the delay plus 1 s in the past, so the timer has run out; on return
        // the strip hides and the delay is reset to -1.
        setup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis() - setup.getShutdownDelay() - 1000);
        main.getStorageDAO().backupData(AlarmSetup.class, setup);
        controller.pause().resume();
        TestSupport.waitFor("strip hidden", () -> strip.getVisibility() == View.GONE, 5000);
        assertEquals(-1, main.getAlarmSetup().getShutdownDelay());
    }

    @Test
    public void firstStartOverlayShowsOnceAndGoesOnTap() {
        start();
        Intent intent = main.getIntent();
        View overlay = main.findViewById(R.id.main_first_start_layout);
        assertTrue(overlay.isShown());
        tap(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        // The screen is destroyed and opened again from the same intent; the overlay must stay
        // hidden, so its dismissal was stored.
        controller.pause().stop().destroy();
        openMain(intent);
        assertEquals(View.GONE, main.findViewById(R.id.main_first_start_layout).getVisibility());
    }

    @Test
    public void backAsksToKeepPlayingAndExitClosesTheApp() {
        start();
        dismissOverlay();
        // Back: keep playing in the background, exit, or cancel
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.continue_radio_in_background), dialogMessage());
        // The negative button only cancels; the neutral one finishes the screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(main.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.continue_radio_in_background), dialogMessage());
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // the menu's Exit asks "Exit <station>?" and OK closes the app
        openMain(main.getIntent());
        openMenu();
        TunekastViewSwitcher pages = find(main.findViewById(R.id.menuFrame), TunekastViewSwitcher.class);
        View exitButton = null;
        for (int p = 0; p < pages.getChildCount(); p++) {
            for (View b : buttonsOf((ViewGroup) pages.getChildAt(p))) {
                if (b.getTag() != null && ((MenuItem) b.getTag()).getName().equals("Exit")) {
                    // Swipes to the page holding Exit so the tap lands on a button that is on
                    // screen.
                    showPage(pages, p);
                    exitButton = b;
                }
            }
        }
        tap(exitButton);
        assertEquals("Exit " + main.getStationProfile().getDisplayStationName() + "?", dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(main.isDestroyed());
    }

    /** Now-playing data that comes only when the test hands it over; reloads are due at once. */
    private static class HeldFeed implements ModelAdapter<String>, UIAdapter<String> {
        final List<DataCallback<String>> loads = new CopyOnWriteArrayList<>();
        volatile Runnable images;

        public int getPollingTime(String data) { return 0; }
        public String getPollingUrl(String data) { return data; }
        public void load(String url, DataCallback<String> callback) { loads.add(callback); }
        public boolean isUpdated(String oldValue, String newValue) { return true; }
        public void loadAdditionalContent(String data, Runnable callback) { images = callback; }
        public void updateUI(String data, Runnable callback) { callback.run(); }
    }

    @Test
    public void nowPlayingPollingGoesOnWhenTheModelIsSetDuringALoad() {
        HeldFeed feed = new HeldFeed();
        PollingController<String> polling = new PollingController<String>();
        // Starts from a stored model, so the first load is due at once.
        polling.setModel("stored");
        polling.start(feed, feed, true);
        try {
            TestSupport.waitFor("first load", () -> feed.loads.size() == 1, 10000);
            // The model is replaced while the first load is still pending; polling must still go
            // on once that load answers.
            polling.setModel("restored");
            feed.loads.get(0).onReady("polled");
            TestSupport.waitFor("load after the model set while loading", () -> feed.loads.size() == 2, 10000);
            feed.loads.get(1).onReady("polled");
            // The model is replaced again while the images are loading; running their callback
            // must still lead to a third load.
            polling.setModel("restored");
            feed.images.run();
            TestSupport.waitFor("load after the model set while its images loaded", () -> feed.loads.size() == 3, 10000);
        } finally {
            // Stops the polling even when a wait fails, so it does not run on into other tests.
            polling.finish();
        }
    }

    @Test
    public void nowPlayingFromStreamTitlesPollsNoMoreOnceFinishedAfterBreakingNews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> loads = new CopyOnWriteArrayList<>();
        // Records each load's URL and never answers it, so only the number of requests counts.
        CurrentMasterModelAdapter feed = new CurrentMasterModelAdapter() {
            @Override
            public int getPollingTime(CurrentMaster data) { return 0; }
            @Override
            public String getPollingUrl(CurrentMaster data) { return "current"; }
            @Override
            public void load(String url, DataCallback<CurrentMaster> callback) { loads.add(url); }
        };
        CurrentPlayingPollingController polling = RoboGuice.getInjector(app).getInstance(CurrentPlayingPollingController.class);
        polling.setModel(new CurrentMaster());
        // Started without a UI adapter; the polling time 0 leaves the stream's titles to drive
        // loads.
        polling.start(feed, null, false);
        // The stream carries titles and the feed sets no polling time: the titles drive the loads.
        app.sendBroadcast(new Intent("MetadataEnabled").putExtra("MetadataHas", true));
        app.sendBroadcast(new Intent("MetadataReceived")); // one without a title
        app.sendBroadcast(new Intent("MetadataReceived").putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        polling.finish();
        // Only the breaking-news end may cause a load; the update without a title must not.
        assertEquals("the refresh after the breaking news", 1, loads.size());
        // Waiting 5 s after finish shows no load was still scheduled.
        Thread.sleep(5000);
        assertEquals("loads after finish", 1, loads.size());
    }

    // ---------------------------------------------------------------------------------------------

    /** The menu's cells with a button or a blank item, page by page (not the filler frames). */
    private List<View> menuButtons() {
        List<View> buttons = new ArrayList<View>();
        TunekastViewSwitcher pages = find(main.findViewById(R.id.menuFrame), TunekastViewSwitcher.class);
        // Before the menu is built there are no pages, and the list stays empty.
        if (pages != null) {
            for (int p = 0; p < pages.getChildCount(); p++) {
                buttons.addAll(buttonsOf((ViewGroup) pages.getChildAt(p)));
            }
        }
        return buttons;
    }

    private static List<View> buttonsOf(ViewGroup page) {
        List<View> buttons = new ArrayList<View>();
        for (int r = 0; r < page.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) page.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Cells that are ViewGroups are the filler frames and are skipped; every other
                // cell is a button or blank item.
                if (!(cell instanceof ViewGroup)) {
                    buttons.add(cell);
                }
            }
        }
        return buttons;
    }

    /** The row of headlines that scrolls through the ticker. */
    private ViewGroup tape() {
        // The tape is the first child of the first child of the ticker frame.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.ticker_frame)).getChildAt(0)).getChildAt(0);
    }

    private View currentPage() {
        ViewSwitcher switcher = main.findViewById(R.id.currentMasterViewSwitcher);
        View frame = switcher.getCurrentView();
        // The page is the first child of the switcher's current frame, or null while that frame is
        // empty or not a group.
        return frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() > 0 ? ((ViewGroup) frame).getChildAt(0) : null;
    }

    private String shownLine() {
        TextSwitcher lines = currentPage().findViewById(R.id.textSwitcher);
        return text(lines.getCurrentView());
    }

    private void nowPlayingClicked(String type, String url) {
        Intent clicked = new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
        clicked.putExtra(MainActivity.ATN_TYPE, type);
        clicked.putExtra(MainActivity.ATN_URL, url);
        clicked.putExtra(MainActivity.LINE1, "Line one");
        clicked.putExtra(MainActivity.LINE2, "Line two");
        main.sendBroadcast(clicked);
        // Gives the app's receiver half a second to act on the broadcast.
        TestSupport.runFor(500);
    }

    private Intent nextStarted() {
        TestSupport.runFor(500);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The next started screen is cls, with these string extras (name, value, ...). */
    private Intent started(Class<?> cls, String... extras) {
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Extras come as name and value pairs; an odd count would index past the end.
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
        }
        return intent;
    }

    /** The screen opened inside the main screen (car mode, share). */
    private Activity child(Class<?> cls) {
        TestSupport.runFor(500);
        Activity child = AlarmAreaSupport.child(main);
        assertNotNull(child);
        assertEquals(cls, child.getClass());
        return child;
    }

    private void closeChild() {
        key(KeyEvent.KEYCODE_BACK);
        TestSupport.waitFor("child closed", () -> ((ViewGroup) main.findViewById(R.id.main_empty_layout)).getChildCount() == 0, 10000);
    }

    private void openMenu() {
        waitForMenuButtons(); // a return to the screen may still be building them
        tap(main.findViewById(R.id.menu_image_view));
        View open = main.findViewById(R.id.menuOpenFrame);
        // the flipper's slide and the layout pass run on frames, which come as the clock moves
        TestSupport.waitFor("menu open", () -> main.getMenuController().getMenuState() == MenuController.OPEN
                && open.isShown() && open.getHeight() > 0 && !open.isLayoutRequested(), 10000);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.runFor(500);
    }

    private static String dialogMessage() {
        TestSupport.runFor(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void key(int code) {
        // A key press is a down and an up event, then half a second for the screen to act.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestSupport.runFor(500);
    }

    /** A finger down and up on the middle of the view, through the window. */
    private void tap(View view) {
        touchIn(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private void touchIn(View view, float x, float y) {
        int[] at = new int[2];
        // Converts the offset inside the view to window coordinates, since the events go to the
        // decor view.
        view.getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
        TestSupport.runFor(500);
    }

    /** Swipes the menu's pages to the left until page p is on screen. */
    private void showPage(TunekastViewSwitcher pages, int p) {
        while (pages.getCurrentScreen() < p) {
            int next = pages.getCurrentScreen() + 1;
            swipeLeft(pages);
            // Waits until both the page index and the scroll offset stand exactly on the next
            // page.
            TestSupport.waitFor("page " + next, () -> pages.getCurrentScreen() == next && pages.getScrollX() == next * pages.getWidth(), 5000);
        }
    }

    private void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        // Starts at 90 % of the width and moves 20 % a step; for a 1000 px wide view: down at 900,
        // moves to 700, 500, 300 and 100, up at 100.
        float right = at[0] + view.getWidth() * 0.9f;
        touch(MotionEvent.ACTION_DOWN, right, y);
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, right - step * view.getWidth() * 0.2f, y);
        }
        touch(MotionEvent.ACTION_UP, right - view.getWidth() * 0.8f, y);
        TestSupport.runFor(500);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same uptime, with no meta keys pressed.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        main.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the first match found is returned, or null when none is
        // found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to user.dir, then the build.dir property (target if unset), then
        // screens/<name>.png.
        File file = new File(System.getProperty("user.dir"), System.getProperty("build.dir", "target") + "/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
