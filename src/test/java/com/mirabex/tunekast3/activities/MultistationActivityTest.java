/*
 * Drives the multistation start screens under Robolectric against the shared station server. Each
 * test launches the splash through StartFlow, follows the intent it starts into
 * MultistationActivity, picks a station through SelectStationActivity and checks what MainActivity
 * puts on air. Robolectric only records started activities, so every next screen is built by hand
 * from the recorded intent, and results go back with receiveResult in the order Android would
 * deliver them. The nested ConfiguredApp subclasses change configuration per test through @Config;
 * one points the profile URL at a server that the test itself starts and can stop mid-flow.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.modules.ConfiguredApp;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Several stations (multistation=1): the station list, its genre, city and near-me choices, the
 * start on the last station and the change of station from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MultistationActivityTest.MultistationApp.class)
public class MultistationActivityTest {

    /** The app as built with multistation=1 in config.properties (which holds 0). */
    public static class MultistationApp extends ConfiguredApp {
        /**
         * Arguments come in key, value pairs, so this turns multistation on over the value in
         * config.properties.
         */
        public MultistationApp() {
            super("multistation", "1");
        }
    }

    /** The app of station group 2, whose master profile has no full menu (ms_full_menu=0). */
    public static class FlatListApp extends ConfiguredApp {
        public FlatListApp() {
            // Two pairs: multistation on, and station group 2 in place of the default group.
            super("multistation", "1", "stationGroupId", "2");
        }
    }

    /** The same app against a station server of its own, which a test can take down. */
    public static class OwnServerApp extends ConfiguredApp {
        /**
         * Computed once when the class loads, so every OwnServerApp instance and the StationServer
         * the test starts agree on the same port.
         */
        static final int PORT = freePort();

        public OwnServerApp() {
            super("multistation", "1", "customStationProfileUrl", "http://127.0.0.1:" + PORT + "/ws/master");
        }

        /**
         * Binding port 0 lets the OS choose a free port; try-with-resources closes the socket
         * before the number is returned, leaving the port open for StationServer to bind.
         */
        private static int freePort() {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // A static field initializer cannot throw a checked exception, so the IOException
                // is wrapped in an unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every flow below fetches profiles, lists and streams from this server, so it must be up
        // before any activity is built.
        TestSupport.startServer();
    }

    /** First run: splash → station list; gives it showing its genres. */
    private static ActivityController<MultistationActivity> stationList(boolean allowLocation) {
        // Answers the first-run location question with allowLocation; tests that want near-me to
        // find no fix pass true here so that no second consent dialog appears.
        SplashActivity splash = StartFlow.launch(allowLocation);
        Intent intent = StartFlow.started(splash);
        // The splash opening the list rather than MainActivity is what shows that the multistation
        // configuration took effect.
        assertEquals(MultistationActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the list has loaded its rows before they are
        // read.
        ActivityController<MultistationActivity> list = Robolectric.buildActivity(MultistationActivity.class, intent).setup();
        // The list opens in genre mode; each later city or near-me check starts from these three
        // rows.
        assertEquals("Jazz | News | Rock", StartFlow.rows((ListView) list.get().findViewById(R.id.multistation_listview)));
        return list;
    }

    private static ListView rows(android.app.Activity activity) {
        return activity.findViewById(R.id.multistation_listview);
    }

    @Test
    public void firstRunPicksAStationByCityOrGenreAndTheNextStartGoesStraightToIt() {
        ActivityController<MultistationActivity> list = stationList(false);
        MultistationActivity activity = list.get();
        // The text walk follows the view tree in order: header, the three mode buttons, then the
        // genre rows.
        assertEquals("Choose a station | Genre | City | Near me | Jazz | News | Rock", StartFlow.texts(activity.getWindow().getDecorView()));

        // The city button swaps the list's rows from genres to cities in the same ListView.
        activity.findViewById(R.id.multistation_button_city).performClick();
        assertEquals("Shelbyville | Springfield", StartFlow.rows(rows(activity)));
        // Position 1 is Springfield, the second of the two city rows asserted just above.
        StartFlow.row(rows(activity), 1).performClick();
        // The city row starts SelectStationActivity for a result; building it from that intent
        // shows the city's stations as name and description pairs.
        SelectStationActivity springfield = Robolectric.buildActivity(SelectStationActivity.class, StartFlow.startedForResult(activity)).setup().get();
        assertEquals("Back | Springfield | Demo Rock 101 | Classic rock around the clock | Springfield News 1040 | Local news, weather and talk",
                StartFlow.texts(springfield.getWindow().getDecorView()));
        // Back leaves without choosing, so the list stays open and can be used again for the genre
        // pick.
        springfield.findViewById(R.id.select_station_back).performClick();

        activity.findViewById(R.id.multistation_button_genre).performClick();
        // Genre row 0 is Jazz and its station row 0 is Jazz Lounge 95.3; pick hands that answer
        // back to the list.
        StartFlow.pick(activity, 0, 0);
        // Only built here, not set up, because StartFlow.main switches to frame-by-frame timing
        // before it runs setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, StartFlow.started(activity));
        StartFlow.onAir(StartFlow.main(main), "Jazz Lounge 95.3");
        // Once it has handed over to the main screen, the list finishes itself.
        assertTrue(activity.isFinishing());

        // Destroying both screens ends the run, so the next launch reads only what the first run
        // stored.
        main.pause().stop().destroy();
        list.pause().stop().destroy();
        // The second launch's splash starts MainActivity directly instead of the list, on the
        // station chosen in the first run.
        MainActivity again = StartFlow.main(StartFlow.started(StartFlow.launch(false)));
        StartFlow.onAir(again, "Jazz Lounge 95.3");
    }

    /** First run: the user leaves the list for the background before any audio starts, comes back and picks. */
    @Test
    public void theListComesBackFromTheBackgroundBeforeAnyStationPlays() {
        ActivityController<MultistationActivity> list = stationList(false);
        // Pause and stop put the list in the background the way the home button would, with no
        // station playing yet.
        list.pause().stop();
        // Advances the main looper clock by 3 s so that delayed work posted while stopped runs in
        // the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // restart and resume bring the list back to the front, and idling runs whatever resume
        // posted before the pick.
        list.restart().resume();
        ShadowLooper.idleMainLooper();

        StartFlow.pick(list.get(), 0, 0);
        StartFlow.onAir(StartFlow.main(StartFlow.started(list.get())), "Jazz Lounge 95.3");
    }

    @Test
    @Config(application = FlatListApp.class)
    public void withoutTheFullMenuTheListHoldsAllStationsAndAPickOpensOne() {
        // With station group 2 the splash still opens the list, but the list shows every station
        // at once instead of genre, city and near-me buttons.
        MultistationActivity list = Robolectric.buildActivity(MultistationActivity.class, StartFlow.started(StartFlow.launch(false))).setup().get();
        assertEquals("Demo Rock 101 | Classic rock around the clock | Jazz Lounge 95.3 | Smooth jazz, day and night"
                + " | Springfield News 1040 | Local news, weather and talk", StartFlow.texts(list.getWindow().getDecorView()));
        // Each row holds a station's name and description, so position 2 is the third station,
        // Springfield News 1040.
        StartFlow.row(rows(list), 2).performClick();
        StartFlow.onAir(StartFlow.main(StartFlow.started(list)), "Springfield News 1040");
    }

    @Test
    public void nearMeAsksForTheLocationAndListsTheStationsNearestFirst() {
        // The GPS provider and its last known fix are set before the list opens, so a location is
        // already there when near-me asks for one.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        // Gives the fix a current timestamp.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The first-run location question is answered no here, so near-me has to ask for consent
        // on its own.
        MultistationActivity list = stationList(false).get();

        list.findViewById(R.id.multistation_button_near).performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow the app to use your current location to find stations near you?", shadowOf(consent).getMessage().toString());
        // Accepting starts the lookup, which finishes off the main thread; hence the polling wait
        // below.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first row changing to Springfield News is the sign that the nearest-first sort has
        // replaced the genre rows.
        TestSupport.waitFor("the stations near", () -> StartFlow.rows(rows(list)).startsWith("Springfield News"), 30000);
        assertEquals("Springfield News 1040 | Local news, weather and talk | Demo Rock 101 | Classic rock around the clock"
                + " | Jazz Lounge 95.3 | Smooth jazz, day and night", StartFlow.rows(rows(list)));
    }

    /** Location allowed at the first start, but no fix comes (the provider is waited for 30 s). */
    @Test
    public void nearMeWithoutAFixSaysSoAndGoesBack() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location was accepted at the first start, so near-me goes straight to the provider; no
        // fix was set, so the provider wait runs out.
        MultistationActivity list = stationList(true).get();

        list.findViewById(R.id.multistation_button_near).performClick();
        // The 60-s limit covers the 30-s provider wait; both checks are needed because the latest
        // dialog could be an older, already dismissed one.
        TestSupport.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Your location could not be found. Please try again later.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 60000);
        // After the message the list is still in genre mode, unchanged by the failed lookup.
        assertEquals("Jazz | News | Rock", StartFlow.rows(rows(list)));
    }

    @Test
    public void aStationPickedFromTheMainScreensMenuRestartsItOnThatStation() {
        // First run to the main screen on Jazz Lounge 95.3, so that the later pick is a change of
        // station.
        MultistationActivity first = stationList(false).get();
        StartFlow.pick(first, 0, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, StartFlow.started(first));
        StartFlow.main(main);

        // Sends the broadcast a tap on the Stations menu button sends; the main screen answers by
        // starting the list for a result.
        StartFlow.tapMenu(main.get(), "Stations");
        Intent intent = StartFlow.startedForResult(main.get());
        MultistationActivity list = Robolectric.buildActivity(MultistationActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.multistation_now).getVisibility());
        // Genre row 1 is News and its station row 0 is Springfield News 1040.
        StartFlow.pick(list, 1, 0);
        // The list loads the new station before it finishes, which can take up to LOAD_TIMEOUT.
        TestSupport.waitFor("the station loaded", list::isFinishing, StartFlow.LOAD_TIMEOUT);
        // Passes the list's result code and intent into the main screen's onActivityResult, as
        // Android would when the list closes.
        shadowOf(main.get()).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // The main screen answers the result by starting a new MainActivity for the new station
        // and finishing itself.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, StartFlow.started(main.get()));
        StartFlow.onAir(StartFlow.main(restarted), "Springfield News 1040");
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        // The app still runs: launching it again brings no second copy.
        assertTrue(MirabexAppUtils.getRunningInstance(RuntimeEnvironment.getApplication()));
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }

    @Test
    @Config(application = OwnServerApp.class)
    public void aStationThatCanNotBeLoadedLeavesTheMainScreenOnItsStation() throws Exception {
        // Started before any screen so that every profile fetch in this test goes to this server
        // on OwnServerApp.PORT.
        StationServer server = StationServer.start(OwnServerApp.PORT);
        try {
            MultistationActivity first = stationList(false).get();
            StartFlow.pick(first, 0, 0);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, StartFlow.started(first));
            StartFlow.main(main);
            StartFlow.tapMenu(main.get(), "Stations");
            Intent intent = StartFlow.startedForResult(main.get());
            // The main screen is paused and stopped while the list covers it, so it comes back
            // later through restart and resume.
            main.pause().stop();
            MultistationActivity list = Robolectric.buildActivity(MultistationActivity.class, intent).setup().get();

            // The connection is lost.
            server.stop();
            // The pick tries to load the chosen station from the stopped server and fails.
            StartFlow.pick(list, 1, 0);
            TestSupport.waitFor("the error", () -> "Could not reach the station. Check your connection and try again."
                    .equals(ShadowToast.getTextOfLatestToast()), StartFlow.LOAD_TIMEOUT);
            // The loading dialog is closed again after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Back hands whatever result the list set to the main screen before it is resumed.
            list.onBackPressed();
            shadowOf(main.get()).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            main.restart().resume();
            ShadowLooper.idleMainLooper();
            main.get().showExitDialog();
            // The exit dialog names the current station, which shows the main screen kept Jazz
            // Lounge 95.3.
            assertEquals("Exit Jazz Lounge 95.3?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Runs when an assertion fails as well, so the port is not left bound for later tests.
            server.stop();
        }
    }
}
