/*
 * Drives the app's screens under Robolectric with the ConfiguredApp.Station3 application, and
 * records what the app asks the ad SDK for. Two shadows intercept the banner view's and the
 * interstitial manager's request methods. Each adds a line to the shared requests list, then runs
 * the SDK's own method through a @Direct reflector. The interstitial shadow holds back the request
 * for the site id in filled, so a test can deliver that answer itself. setUp starts the server and
 * resets both static fields, since they outlive a single test. Tests open MainActivity through
 * StartFlow and poll with waitFor on log lines, view visibility or recorded requests. To reach the
 * resume-splash path, they push back the stored background time in SharedPreferences.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.activities.ResumeSplashActivity;
import com.mirabex.tunekast3.activities.StartFlow;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.ConfiguredApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static com.mirabex.tunekast3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Ads against the stand-in ad SDK ("no ad" to every request), with station 3 of the stand-in
 * server, whose data holds ad ids. The SDK's request methods are watched (and then run as they
 * are) to see what the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConfiguredApp.Station3.class, shadows = {AdsTest.WatchedAdView.class, AdsTest.WatchedInterstitials.class})
public class AdsTest {

    /** "banner|interstitial siteId partnerId params [screen]", in request order. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Site id whose interstitial the network has: the test gives its answer (none by default). */
    static String filled;

    // The @RealObject field gives the shadow the view being shadowed, so the SDK's own request can
    // still run on it.
    @Implements(AdMarvelView.class)
    public static class WatchedAdView extends ShadowViewGroup {
        @RealObject
        AdMarvelView real;

        @Implementation
        public void requestNewAd(Map<String, Object> params, String partnerId, String siteId, Activity activity) {
            // The params map prints as, for example, "{section=main}", and the activity's simple
            // name tells apart the screens asking for the same list banner.
            requests.add("banner " + siteId + " " + partnerId + " " + params + " " + activity.getClass().getSimpleName());
            // @Direct calls the original implementation instead of dispatching back into this
            // shadow, which would recurse forever.
            reflector(AdViewCalls.class, real).requestNewAd(params, partnerId, siteId, activity);
        }
    }

    @ForType(AdMarvelView.class)
    interface AdViewCalls {
        @Direct
        void requestNewAd(Map<String, Object> params, String partnerId, String siteId, Activity activity);
    }

    // Shadows the SDK's interstitial manager; like the banner shadow, it records each request
    // before deciding whether to pass it on.
    @Implements(AdMarvelInterstitialAds.class)
    public static class WatchedInterstitials {
        @RealObject
        AdMarvelInterstitialAds real;

        @Implementation
        public void requestNewInterstitialAd(Context context, Map<String, Object> params, String partnerId, String siteId) {
            // Unlike banners, the line carries no screen; tests find interstitials by site id and
            // params alone.
            requests.add("interstitial " + siteId + " " + partnerId + " " + params);
            // While filled is null, every request goes through and gets the SDK's "no ad". For the
            // site id in filled, the request stays open until the test calls the listener itself.
            if (!siteId.equals(filled)) {
                reflector(InterstitialCalls.class, real).requestNewInterstitialAd(context, params, partnerId, siteId);
            }
        }
    }

    @ForType(AdMarvelInterstitialAds.class)
    interface InterstitialCalls {
        @Direct
        void requestNewInterstitialAd(Context context, Map<String, Object> params, String partnerId, String siteId);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Both fields are static and the shadows write to them from any thread, so they are reset
        // before each test.
        requests.clear();
        filled = null;
    }

    @Test
    public void screensRequestTheStationsAdsAndHideBannersWithoutAd() throws Exception {
        ActivityController<MainActivity> main = StartFlow.toMain(null);
        // requests.get(0) checks order, not just presence: the preroll must be the first thing
        // asked for.
        assertEquals("preroll video of the profile, answered before the main screen opened",
                "interstitial snws-preroll snws-partner {format=video, section=splash}", requests.get(0));

        // This log line appears once the SDK's "no ad" for the image interstitial has reached
        // InterstitialController.
        waitFor("image interstitial answered", () -> logged("Fail to get Image Interstitial (MainActivity)"), 10000);
        assertTrue(requests.contains("interstitial snws-image snws-partner {section=image}"));
        assertTrue(requests.contains("banner snws-banner snws-partner {section=main} MainActivity"));
        assertTrue(requests.contains("banner snws-menu snws-partner {section=menu} MainActivity"));
        // Once the menu banner fails, the menu is rebuilt: "Playlist" must come first, and no
        // invisible ad slot may remain.
        waitFor("menu rebuilt without its ad slot", () -> menuButtons(main.get()).indexOf("Playlist") == 0
                && !menuButtons(main.get()).contains("ad"), 30000);

        // Taken from the main screen's injector and kept, so the later screens' interstitial
        // requests can be checked by name.
        InterstitialController interstitials = RoboGuice.getInjector(main.get()).getInstance(InterstitialController.class);
        final PlaylistActivity playlist = openFromMenu(main, "Playlist", PlaylistActivity.class).get();
        // Lets posted main-thread work run, including the background check that follows leaving a
        // screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse("going to another screen is not leaving the app", MirabexAppUtils.getRadioInBackground());
        // The playlist screen hides admarvel_container, while the podcast screens below hide
        // admarvel_view.
        waitFor("playlist banner hidden", () -> playlist.findViewById(R.id.admarvel_container).getVisibility() == View.GONE, 20000);
        assertTrue(requests.contains("banner snws-list snws-partner {section=list} PlaylistActivity"));
        waitFor("playlist interstitial answered", () -> interstitials.isRequestComplete("PlayListInterstitial"), 10000);

        // Brings the main screen back after openFromMenu stopped it, so its receiver handles the
        // next menu click.
        main.restart().resume();
        final PodcastActivity podcasts = openFromMenu(main, "Podcasts", PodcastActivity.class).get();
        waitFor("podcasts banner hidden", () -> podcasts.findViewById(R.id.admarvel_view).getVisibility() == View.GONE, 20000);
        assertTrue(requests.contains("banner snws-list snws-partner {section=list} PodcastActivity"));
        waitFor("podcasts interstitial answered", () -> interstitials.isRequestComplete("PodcastInterstitial"), 10000);

        ListView shows = podcasts.findViewById(R.id.podcast_listview);
        waitFor("shows", () -> shows.getAdapter() != null && shows.getAdapter().getCount() > 0, 20000);
        // populateItems makes the list build its child views, so getChildAt(0) is not null for the
        // click.
        shadowOf(shows).populateItems();
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        // The podcast screen's click only starts an intent, so the episode screen is built from
        // that intent here.
        final PodcastEpisodeActivity episodes = Robolectric.buildActivity(PodcastEpisodeActivity.class,
                shadowOf(podcasts).getNextStartedActivity()).setup().get();
        waitFor("episodes banner hidden", () -> episodes.findViewById(R.id.admarvel_view).getVisibility() == View.GONE, 20000);
        assertTrue(requests.contains("banner snws-list snws-partner {section=list} PodcastEpisodeActivity"));
    }

    @Test
    public void radioPlayingWhenTheVideoShowsPlaysAgainWhenItCloses() throws Exception {
        ActivityController<MainActivity> main = StartFlow.toMain(null);
        final AudioUiController audio = RoboGuice.getInjector(main.get()).getInstance(AudioUiController.class);
        final AudioServiceController radio = RoboGuice.getInjector(main.get()).getInstance(AudioServiceController.class);
        // Waits until the audio state leaves 0, so the pause below acts on a radio that has
        // started.
        waitFor("radio started", () -> audio.getRawAudioServiceState() != 0, 30000);
        audio.onPauseRadio();
        // Either state is accepted as stopped before the app is sent to the background.
        waitFor("radio stopped", () -> audio.getRawAudioServiceState() == 0 || audio.getRawAudioServiceState() == 3, 30000);

        // Back after a long absence: the resume splash, and the video is asked for.
        goToBackground(main);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main.get());
        long left = preferences.getLong("SHARED_START_BACKGROUNDMainActivity", 0);
        // Subtracting 301000 ms puts the stored leave time one second past the 300 s absence
        // threshold.
        preferences.edit().putLong("SHARED_START_BACKGROUNDMainActivity", left - 301000).commit();
        // Set before the return, so the preroll request stays unanswered until the listener call
        // below.
        filled = "snws-preroll";
        main.restart().resume();
        waitFor("resume splash", () -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        audio.onPlayRadio(); // the user plays the radio before the video has come
        waitFor("radio playing", radio::isRadioPlaying, 30000);
        // Reads the SDK's static listener by reflection and delivers an ad for the held-back site
        // id, as if the network had filled it late.
        ReflectionHelpers.<AdMarvelInterstitialAds.AdMarvelInterstitialAdListener>getStaticField(AdMarvelInterstitialAds.class, "listener")
                .onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, filled, new AdMarvelAd());
        // The ad's arrival must stop the radio the user had just started.
        waitFor("radio paused for the video", audio::isRadioStopped, 30000);

        main.pause().resume(); // the video closed
        waitFor("radio playing again", radio::isRadioPlaying, 30000);
        // Tears the screen down so none of its scheduled work runs during a later test.
        main.pause().stop().destroy();
    }

    @Test
    public void returnAfterTheSetAbsenceShowsResumeSplashAndRequestsTheVideo() throws Exception {
        ActivityController<MainActivity> main = StartFlow.toMain(null);
        final AudioUiController audio = RoboGuice.getInjector(main.get()).getInstance(AudioUiController.class);
        waitFor("radio started", () -> audio.getRawAudioServiceState() != 0, 30000);
        audio.onPauseRadio();
        waitFor("radio stopped", () -> audio.getRawAudioServiceState() == 0 || audio.getRawAudioServiceState() == 3, 30000);

        // A short absence: only the image interstitial, after its delay.
        goToBackground(main);
        // Cleared so the checks below see only requests made by this return.
        requests.clear();
        main.restart().resume();
        waitFor("image interstitial", () -> requests.contains("interstitial snws-image snws-partner {section=image}"), 10000);
        // A short absence must not start the resume splash.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Away longer than ad_pre_roll_video_restart (300 s): the clock the app reads is the time
        // it stored on leaving.
        goToBackground(main);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main.get());
        long left = preferences.getLong("SHARED_START_BACKGROUNDMainActivity", 0);
        preferences.edit().putLong("SHARED_START_BACKGROUNDMainActivity", left - 301000).commit();
        requests.clear();
        main.restart().resume();
        waitFor("resume splash", () -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000);
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ResumeSplashActivity.class.getName(), splash.getComponent().getClassName());
        // Exactly one interstitial request: the video. The image interstitial has not been asked
        // for yet.
        assertEquals(Collections.singletonList("interstitial snws-preroll snws-partner {format=video, section=splash}"),
                interstitialRequests());

        // The main screen is paused before the splash is built, following Android's order when a
        // new screen comes to the front.
        main.pause();
        ActivityController<ResumeSplashActivity> resumeSplash = Robolectric.buildActivity(ResumeSplashActivity.class, splash).setup();
        // Three seconds of main-looper time lets the splash's own timer finish it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("the resume splash closes by itself", resumeSplash.get().isFinishing());
        resumeSplash.pause();
        // The main screen resumes before the finished splash is stopped and destroyed, following
        // Android's order when returning.
        main.resume();
        resumeSplash.stop().destroy();
        // This log line shows the SDK's "no ad" for the video reached the controller.
        assertTrue("video answered", logged("Fail to get Video Interstitial (MainActivity)"));
        assertNull("back on the radio screen", shadowOf(main.get()).getNextStartedActivity());
        // Closed, so the image interstitial this return scheduled (1 s on) reaches no later test.
        main.pause().stop().destroy();
    }

    // The ad slot was on the menu's first page, so after the ad failure the open menu must not
    // show an empty ad frame over the buttons there.
    @Test
    public void menuOpenedAfterItsAdFailedShowsNoAdFrameOverTheButtons() throws Exception {
        // the swipe hint seen before, so the menu stays on its first page, where the ad slot was
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SHARED_IS_MENU_SWIPE_SHOWED", true).commit();
        ActivityController<MainActivity> main = StartFlow.toMain(null);
        waitFor("menu rebuilt without its ad slot", () -> menuButtons(main.get()).indexOf("Playlist") == 0
                && !menuButtons(main.get()).contains("ad"), 30000);

        // Opens the menu directly through its controller rather than by a tap.
        main.get().getMenuController().changeMenuState(MenuController.OPEN);
        // Robolectric's ViewFlipper swaps its pages without the slide, so the slide's end is
        // signalled here, as Android does when it has run.
        Animation slide = ((ViewFlipper) ((ViewGroup) main.get().findViewById(R.id.menuFrame)).getChildAt(0)).getOutAnimation();
        // mListener is the listener the app set on the slide. Calling its onAnimationEnd runs the
        // app's end-of-slide code.
        ReflectionHelpers.<Animation.AnimationListener>getField(slide, "mListener").onAnimationEnd(slide);
        // Gives the app one second of run time after the slide ends, so any delayed layout work
        // has happened before the check.
        TestSupport.runFor(1000);
        // GONE rather than INVISIBLE: the frame must take no space over the buttons.
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_button_frame).getVisibility());
    }

    /** Leaves the app from the main screen and lets the background detection run out. */
    private static void goToBackground(ActivityController<MainActivity> main) {
        // Pause then stop, as when the user leaves the app from this screen.
        main.pause().stop();
        // The background detection is driven by posted main-thread work, so the looper is advanced
        // two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("background", MirabexAppUtils::getRadioInBackground, 5000);
    }

    // Returns only the interstitial lines, in request order.
    private static List<String> interstitialRequests() {
        List<String> result = new ArrayList<String>();
        // The list is copied before iterating, because SDK threads may still be adding to it.
        for (String request : new ArrayList<String>(requests)) {
            if (request.startsWith("interstitial")) {
                result.add(request);
            }
        }
        return result;
    }

    private static boolean logged(String message) {
        // Only lines tagged InterstitialController count, and the message must match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialController")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** The menu's buttons in order: an item's name, or "ad" for the slot the ad is laid over. */
    private static List<String> menuButtons(MainActivity main) {
        List<String> names = new ArrayList<String>();
        collectButtons(main.findViewById(R.id.menuFrame), names);
        return names;
    }

    // Walks the view tree depth first, so names come out in layout order.
    private static void collectButtons(View view, List<String> names) {
        // A menu button is an ImageView tagged with its MenuItem. An untagged invisible ImageView
        // is the slot an ad is laid over. Any other view that is not a group is ignored.
        if (view instanceof ImageView && view.getTag() instanceof MenuItem) {
            names.add(((MenuItem) view.getTag()).getName());
        } else if (view instanceof ImageView && view.getVisibility() == View.INVISIBLE) {
            names.add("ad");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /**
     * Taps a menu item: MenuController broadcasts the click, and the main screen's receiver opens
     * the screen. The broadcast goes, as on Android, to the receivers with the registering screen
     * as their context.
     */
    private static <T extends Activity> ActivityController<T> openFromMenu(ActivityController<MainActivity> main,
            String name, Class<T> screen) {
        // The menu is read from storage, the same data the main screen built its buttons from.
        NavigationControl navigation = (NavigationControl) RoboGuice.getInjector(main.get()).getInstance(StorageDAO.class)
                .restoreData(NavigationControl.class);
        // Items are searched in the list without the ad item, which has no screen to open.
        for (MenuItem item : navigation.getMenuItemsWithoutAd()) {
            if (item.getName().equals(name)) {
                // The extras mirror what the click broadcast carries: the item name, next-screen
                // URL and title, and view type.
                Intent click = new Intent(MenuController.ACTION_MENU_ITEM_CLICKED);
                click.putExtra(MenuController.EXTRAS_MENU_ITEM, item.getName());
                click.putExtra("nxt_scrn_url", item.getNextScreenUrl());
                click.putExtra("nxt_scrn_title", item.getNextScreenTitle());
                click.putExtra("view_type", item.getViewType());
                // Every receiver registered on the application for this action gets the click,
                // with the main screen passed as its context.
                for (BroadcastReceiver receiver : shadowOf(main.get().getApplication()).getReceiversForIntent(click)) {
                    receiver.onReceive(main.get(), click);
                }
            }
        }
        // The screen the receiver started must be the one expected, before it is built.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        // The main screen is paused before the new screen is set up, then stopped once it exists,
        // following Android's order.
        main.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, open).setup();
        main.stop();
        return opened;
    }
}
