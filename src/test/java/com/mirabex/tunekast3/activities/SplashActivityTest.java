/*
 * Checks the single-station start path under the default configuration (multistation off): the
 * splash, after the first-run location question, opens MainActivity, the store or the alarm start.
 * Tests read and seed what the splash uses on start (the cached master station profile and the
 * stored app version code) through instances from the app's RoboGuice injector and its default
 * shared preferences. The local station server runs for every test, and waits poll because the
 * splash and main screen load on other threads.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.StationProfileParser;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app with one station (config.properties: multistation=0). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The splash and main screen fetch the master profile from this server on every start.
        TestSupport.startServer();
    }

    /**
     * Asks the app's RoboGuice injector for the type, giving the StorageDAO and parser objects the
     * app itself resolves.
     */
    private <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app).getInstance(type);
    }

    @Test
    public void singleStationStartOpensTheStationsMainScreen() {
        SplashActivity splash = StartFlow.launch(false);
        Intent next = StartFlow.started(splash);
        // With one station there is no list: the splash starts the main screen directly and
        // finishes.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = StartFlow.main(next);
        StartFlow.onAir(main, "Demo Rock 101");
        String menu = StartFlow.menuItems(main.getWindow().getDecorView());
        // The menu is passed as the message so a failure shows it; only its first, last and one
        // middle item are fixed.
        assertTrue(menu, menu.startsWith("Playlist | ") && menu.contains(" | Stations | ") && menu.endsWith(" | Exit"));
    }

    @Test
    public void anOlderAppIsOfferedTheUpdateAndOkLeavesForTheStore() {
        // Lowers the installed versionName so that the splash treats this app as older and asks
        // about an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9";
        SplashActivity splash = StartFlow.launch(false);
        // The update question appears only after the server has answered, so the test polls for a
        // showing dialog.
        TestSupport.waitFor("the update question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), StartFlow.LOAD_TIMEOUT);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available. Update now?", shadowOf(update).getMessage().toString());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK starts a market intent for this package and finishes the splash.
        assertEquals("market://details?id=com.mirabex.tunekast3", StartFlow.started(splash).getDataString());
        assertTrue(splash.isFinishing());
        // The next start asks the server again.
        assertTrue(inject(StorageDAO.class).hasEmptyRestoreInTemp(StationLoaderHelper.MASTER_STATION_KEY));
    }

    @Test
    public void theProfileMainRefreshesIsTheOneTheNextStartUses() throws Exception {
        // An earlier run of this version cached the station's profile; the server's has changed since.
        String json;
        // Fetches the master profile the server serves now, to build the out-of-date copy from it.
        try (InputStream in = new URL("http://127.0.0.1:18080/ws/master?sid=1").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Changing the name makes the cached copy tell apart from the server's in every later
        // assertion.
        StationProfile old = inject(StationProfileParser.class).parse(json.replace("Demo Rock 101", "Demo Rock 100"));
        inject(StorageDAO.class).backupDataToTemp(StationLoaderHelper.MASTER_STATION_KEY, old);
        // Stores the current versionCode so that the start treats the cache as written by this
        // version.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(StationLoaderHelper.SHARED_APP_VERSION_CODE,
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, StartFlow.started(StartFlow.launch(false)));
        StartFlow.main(main);
        main.get().showExitDialog();
        // The exit dialog names the cached station, showing the start used the cache rather than
        // the server's profile.
        assertEquals("Exit Demo Rock 100?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The main screen asks for the profile again 5 s after it opens.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The refreshed profile reaches the stored master copy off the main thread, so the test
        // polls for up to 20 s.
        TestSupport.waitFor("the new profile", () -> "Demo Rock 101".equals(inject(StorageDAO.class)
                .restoreDataFromTemp(StationProfile.class, StationLoaderHelper.MASTER_STATION_KEY).getDisplayStationName()), 20000);
        // and in the copy that the screen saves when it is left
        TestSupport.waitFor("the new profile to save", () -> "Demo Rock 101".equals(
                ReflectionHelpers.<StationProfile>getField(main.get(), "stationProfileForSave").getDisplayStationName()), 5000);
        // Destroying the screen is when that copy is saved for the next start.
        main.pause().stop().destroy();

        MainActivity next = StartFlow.main(StartFlow.started(StartFlow.launch(false)));
        next.showExitDialog();
        // The next start uses the refreshed profile from the first run, not the older cached one.
        assertEquals("Exit Demo Rock 101?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anAlarmStartKeepsTheDeviceAwakeAndOpensTheMainScreenForTheAlarm() {
        // The alarm extra marks a start meant to play at once; the splash is built directly
        // because StartFlow.launch takes no extras.
        Intent alarm = new Intent(app, SplashActivity.class).putExtra("EXTRA_START_AND_PLAY_ALARM", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, alarm).setup().get();
        // No as the answer to the first-run location question, the same answer StartFlow.launch
        // gives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The wake lock is held before the splash hands over.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent next = StartFlow.started(splash);
        assertTrue(next.getBooleanExtra("EXTRA_START_AND_PLAY_ALARM", false));
        // It is still held after the main screen is started, so the handoff does not release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
