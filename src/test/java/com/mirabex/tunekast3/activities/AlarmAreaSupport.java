/*
 * Static helpers for the alarm, car-mode and share tests. They fake the local time of day by
 * swapping the default time zone, run the looper through TestSupport, turn off a sandbox feature
 * flag so embedded screens can start, and fetch MainActivity's embedded child screen with its
 * parent set as Android would set it.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.mirabex.tunekast3.TestSupport;

import org.robolectric.util.ReflectionHelpers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/** The clock for the alarm, car mode and share tests, and what Android does there that Robolectric doesn't. */
final class AlarmAreaSupport {

    private AlarmAreaSupport() {
    }

    /** The device's local clock reads h:m:s now. Robolectric leaves the wall clock real, so the zone moves. */
    static void setLocalTime(int h, int m, int s) {
        long day = 24L * 3600 * 1000;
        // The offset is the wanted time of day minus the current UTC time of day, wrapped into one
        // day. For 07:58:00 (28,680,000 ms) while UTC reads 10:00:00 (36,000,000 ms),
        // floorMod(−7,320,000, 86,400,000) gives 79,080,000.
        long offset = Math.floorMod(((h * 60L + m) * 60 + s) * 1000 - System.currentTimeMillis() % day, day);
        // Offsets over half a day are turned negative so the zone stays within ±12 h: 79,080,000
        // becomes −7,320,000, which is UTC−02:02. That value always fits the int cast, and the
        // SimpleTimeZone has no daylight-saving rules to shift it.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Local"));
    }

    /** Runs the main looper for that long on the Android clock, frame by frame. */
    static void idle(long ms) {
        TestSupport.runFor(ms);
    }

    /**
     * Lets MainActivity's LocalActivityManager start its child screens: Android 15's ActivityThread
     * asks the SDK sandbox (which Robolectric lacks) about every embedded activity unless that flag is off.
     */
    static void allowEmbeddedActivities() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        // The fake wraps the real flag implementation, so only this one flag differs; it is
        // installed by replacing Flags' static FEATURE_FLAGS field.
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** The child screen MainActivity shows under id "5", with its parent as Android sets it (Robolectric's getParent() doesn't). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T child(Activity group) {
        // The cast assumes the group is an ActivityGroup; the lookup returns null when no child is
        // registered under "5".
        Activity child = ((android.app.ActivityGroup) group).getLocalActivityManager().getActivity("5");
        if (child != null) {
            // The parent is only set when a child exists, so callers can assert null after a
            // screen closes.
            shadowOf(child).setParent(group);
        }
        return (T) child;
    }
}
