package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.activities.TwitterActivity;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Config, the MirabexAppUtils rules the screens rest on, TunekastReceiver and ViewContainer. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private static final int NO_DIALOG = 0;

    @Test
    public void configReadsTheAssetsFile() {
        Config config = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Config.class);
        assertEquals("http://127.0.0.1:18080/ws/master", config.getProperty("customStationProfileUrl"));
        assertEquals("", config.getProperty("comScoreCustomerC2"));
        // "store" is commented out: absent.
        assertNull(config.getProperty("store"));
    }

    @Test
    public void adParametersBecomeAMap() {
        Map<String, Object> map = MirabexAppUtils.createMapFromAdParameters("genre=rock&url=http://a/?b=c&broken");
        assertEquals(2, map.size());
        assertEquals("rock", map.get("genre"));
        assertEquals("http://a/?b=c", map.get("url"));
        // Empty gives a map the ad code may still fill.
        Map<String, Object> empty = MirabexAppUtils.createMapFromAdParameters(null);
        empty.put("site", "1");
        assertEquals(1, empty.size());
    }

    @Test
    public void screenSizeSnapsToASupportedOne() {
        assertEquals("480x800", MirabexAppUtils.convertToSupportSize(480, 800).size);
        assertEquals("480x800", MirabexAppUtils.convertToSupportSize(800, 480).size);
        assertEquals("480x854", MirabexAppUtils.convertToSupportSize(500, 900).size);
        assertEquals("1080x1920", MirabexAppUtils.convertToSupportSize(1440, 2560).size);
        assertEquals("240x320", MirabexAppUtils.convertToSupportSize(100, 100).size);
    }

    /** app_ver_ctrl "0", or the installed version (the manifest's 3.0): no check, no dialog. */
    @Test
    public void appVersionNotChecked() {
        int[] runs = runVersionCheck(profile("0", "9.9"), NO_DIALOG);
        assertEquals(1, runs[0]);
        runs = runVersionCheck(profile("2", "3.0"), NO_DIALOG);
        assertEquals(1, runs[0]);
    }

    /** An offered update ("1"): Cancel goes on, OK opens the store and ends the start. */
    @Test
    public void appVersionUpdateOffered() {
        int[] runs = runVersionCheck(profile("1", "9.9"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);

        runs = runVersionCheck(profile("1", "9.9"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.mirabex.tunekast3", store.getDataString());
    }

    /** A required update (any other app_ver_ctrl): Cancel ends the start too. */
    @Test
    public void appVersionUpdateRequired() {
        int[] runs = runVersionCheck(profile("2", "9.9"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
    }

    /** openActivity first closes the running copy of the screen (BaseActivity's receiver), then starts the new one. */
    @Test
    public void openActivityClosesTheRunningCopy() {
        TwitterActivity running = Robolectric.buildActivity(TwitterActivity.class).setup().get();

        MirabexAppUtils.openActivity(running, Activity.class, new Intent(running, Activity.class));
        deliverLastBroadcast(running);
        assertFalse(running.isFinishing());

        Intent intent = new Intent(running, TwitterActivity.class);
        MirabexAppUtils.openActivity(running, TwitterActivity.class, intent);
        deliverLastBroadcast(running);
        assertTrue(running.isFinishing());
        assertEquals(intent, shadowOf(running).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the last broadcast to the receivers the activity registered, with the activity as
     * the context, as Android does (Robolectric hands them the activity's ContextImpl instead).
     */
    private static void deliverLastBroadcast(Activity activity) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getContext() == activity.getBaseContext() && wrapper.getIntentFilter().hasAction(intent.getAction())) {
                wrapper.getBroadcastReceiver().onReceive(activity, intent);
            }
        }
    }

    /** MainActivity registers and unregisters its receivers more than once. */
    @Test
    public void tunekastReceiverRegistersOnce() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] received = new int[1];
        TunekastReceiver receiver = new TunekastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0]++;
            }
        };
        receiver.unregisterReceiver(context);
        receiver.registerReceiver(context, new IntentFilter("TEST_ACTION"));
        receiver.registerReceiver(context, new IntentFilter("TEST_ACTION"));
        context.sendBroadcast(new Intent("TEST_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);

        receiver.unregisterReceiver(context);
        receiver.unregisterReceiver(context);
        context.sendBroadcast(new Intent("TEST_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);

        receiver.registerReceiver(context, new IntentFilter("TEST_ACTION"));
        context.sendBroadcast(new Intent("TEST_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received[0]);
    }

    /**
     * The player looks views up through one container from the main thread and from the thread
     * that loads the station logo at once: each id still gets its own view.
     */
    @Test
    public void viewContainerLooksUpFromTwoThreadsAtOnce() throws Exception {
        final LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        for (int id = 1; id <= 64; id++) {
            View child = new View(root.getContext());
            child.setId(id);
            root.addView(child);
        }
        for (int round = 0; round < 2000; round++) {
            final ViewContainer container = new ViewContainer(root);
            final CyclicBarrier together = new CyclicBarrier(2);
            FutureTask<Void> other = new FutureTask<Void>(() -> lookUpEveryOtherId(container, together, 2));
            new Thread(other).start();
            lookUpEveryOtherId(container, together, 1);
            other.get();
            for (int id = 1; id <= 64; id++) {
                assertEquals(id, container.getView(id).getId());
            }
        }
    }

    private static Void lookUpEveryOtherId(ViewContainer container, CyclicBarrier together, int firstId) throws Exception {
        together.await();
        for (int id = firstId; id <= 64; id += 2) {
            assertEquals(id, container.getView(id).getId());
        }
        return null;
    }

    private static StationProfile profile(String control, String version) {
        StationProfile profile = new StationProfile();
        profile.setAppVersionCtrl(control);
        profile.setAppVersion(version);
        profile.setAppVersionText("A new version is out");
        profile.setAppVersionUrl("market://details?id=com.mirabex.tunekast3");
        return profile;
    }

    /** Runs the check as SplashActivity does; clicks the dialog's button (if any); {continued, aborted}. */
    private static int[] runVersionCheck(StationProfile profile, int button) {
        final int[] runs = new int[2];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HandlerWrapper handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), new ClosableEntity() {
            @Override
            public boolean isClosed() {
                return false;
            }
        });
        ShadowAlertDialog.reset();
        MirabexAppUtils.checkAppVersion(activity, profile, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        }, new Runnable() {
            @Override
            public void run() {
                runs[1]++;
            }
        }, handlerWrapper);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (button == NO_DIALOG) {
            assertNull(dialog);
        } else {
            assertEquals(profile.getAppVersionText(), shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return runs;
    }
}
