/*
 * Checks, under Robolectric, the MirabexAppUtils helpers that app start rests on: snapping a
 * screen size to a supported one, and the app-version check that reads a StationProfile. It also
 * checks that ViewContainer lookups from two threads at once still give the right views. Each
 * version test builds a StationProfile with profile() and passes it to runVersionCheck.
 * runVersionCheck runs the check with two counting callbacks, drains the main looper, and then
 * either expects no dialog or clicks the requested button. It returns how often each callback ran,
 * so each test only asserts on counts.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The MirabexAppUtils rules the screens rest on, and ViewContainer. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * DialogInterface's button constants are all negative, so 0 can never name a button;
     * runVersionCheck reads it as "expect no dialog and click nothing".
     */
    private static final int NO_DIALOG = 0;

    @Test
    public void screenSizeSnapsToASupportedOne() {
        // Only the size string of the result is compared: a 900 by 500 input snaps to 480x854, and
        // a 100 by 100 input to 240x320.
        assertEquals("480x854", MirabexAppUtils.convertToSupportSize(900, 500).size);
        assertEquals("240x320", MirabexAppUtils.convertToSupportSize(100, 100).size);
    }

    /** app_ver_ctrl "0", or the installed version (the manifest's 3.0): no check, no dialog. */
    @Test
    public void appVersionNotChecked() {
        // Version 9.9 differs from the installed 3.0, so only the "0" flag can explain why the
        // continue callback runs once and no dialog appears.
        int[] runs = runVersionCheck(profile("0", "9.9"), NO_DIALOG);
        assertEquals(1, runs[0]);
        // Here the flag would ask for a required update, so the skip can only come from the
        // offered version being equal to the installed one.
        runs = runVersionCheck(profile("2", "3.0"), NO_DIALOG);
        assertEquals(1, runs[0]);
    }

    /** An offered update ("1"): Cancel goes on (OK is SplashActivityTest's). */
    @Test
    public void appVersionUpdateOffered() {
        // runVersionCheck also asserts that the dialog shows the profile's text; after Cancel,
        // continue has run once and abort never.
        int[] runs = runVersionCheck(profile("1", "9.9"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
    }

    /** A required update (any other app_ver_ctrl): Cancel ends the start too. */
    @Test
    public void appVersionUpdateRequired() {
        // The same Cancel click now gives the opposite counts: abort runs once and continue never.
        int[] runs = runVersionCheck(profile("2", "9.9"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
    }

    /**
     * The player looks views up through one container from the main thread and from the thread
     * that loads the station logo at once: each id still gets its own view.
     */
    @Test
    public void viewContainerLooksUpFromTwoThreadsAtOnce() throws Exception {
        // Child ids 1 to 64 are numbered, so each thread below can check that the view it gets
        // back carries exactly the id it asked for.
        final LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        for (int id = 1; id <= 64; id++) {
            View child = new View(root.getContext());
            child.setId(id);
            root.addView(child);
        }
        // Each round races the two threads on a new container over the same root; 2000 rounds make
        // a harmful interleaving likely to show up at least once.
        for (int round = 0; round < 2000; round++) {
            final ViewContainer container = new ViewContainer(root);
            // Both threads block in await until the other arrives, so their lookups start as close
            // together as possible.
            final CyclicBarrier together = new CyclicBarrier(2);
            // The lookups run through a FutureTask so that an assertion failure on the other
            // thread is rethrown by get() on the test thread; a bare Thread would let it pass
            // unnoticed.
            FutureTask<Void> other = new FutureTask<Void>(() -> lookUpEveryOtherId(container, together, 2));
            new Thread(other).start();
            // The test thread takes the odd ids (1, 3, …, 63) and the other thread the even ids
            // (2, 4, …, 64), so the two never ask for the same id in one round.
            lookUpEveryOtherId(container, together, 1);
            // Waits for the even-id thread and rethrows its failure, wrapped in an
            // ExecutionException.
            other.get();
            // Once both threads are done, all 64 ids are checked again from one thread, so every
            // lookup made during the race is checked once more.
            for (int id = 1; id <= 64; id++) {
                assertEquals(id, container.getView(id).getId());
            }
        }
    }

    /**
     * Returns Void so that it can serve as the Callable of the FutureTask above; stepping by 2
     * from firstId gives 32 ids per call.
     */
    private static Void lookUpEveryOtherId(ViewContainer container, CyclicBarrier together, int firstId) throws Exception {
        together.await();
        for (int id = firstId; id <= 64; id += 2) {
            assertEquals(id, container.getView(id).getId());
        }
        return null;
    }

    /**
     * The message text and the store link are fixed, so only the control flag and the offered
     * version differ between the tests.
     */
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
        // runs[0] counts calls of the continue callback and runs[1] calls of the abort callback;
        // both start at 0.
        final int[] runs = new int[2];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ClosableEntity never reports itself closed, so nothing posted through this wrapper
        // is held back by a closed owner.
        HandlerWrapper handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), new ClosableEntity() {
            @Override
            public boolean isClosed() {
                return false;
            }
        });
        // appVersionNotChecked runs the check twice in one test, so the record of shown dialogs is
        // cleared first; otherwise getLatestAlertDialog could return the dialog of an earlier
        // call.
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
        // Runs whatever checkAppVersion posted to the main looper, so the dialog or callback
        // exists before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (button == NO_DIALOG) {
            assertNull(dialog);
        } else {
            assertEquals(profile.getAppVersionText(), shadowOf(dialog).getMessage());
            // The looper is drained again after the click, because the callbacks the button leads
            // to may be posted rather than run at once.
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return runs;
    }
}
