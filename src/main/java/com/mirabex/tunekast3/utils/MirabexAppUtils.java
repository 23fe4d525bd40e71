/*
 * Groups static helpers used across the screens, plus process-wide static state guarded by the
 * class lock. The background detector is the main moving part: screens call setRadioInBackground
 * on pause and resume, a delayed task on the main looper flips the stored flag, stops location
 * updates and notifies a Collapsible, and restore reloads the flags from the default shared
 * preferences in a new process. The other helpers stand alone: version checks and the update
 * dialog, ad-parameter parsing, screen-size matching, and launching intents with a toast on
 * failure.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers and the app-wide state shared by the screens: the running-instance flag, the
 * ad-showing flag and the background/foreground detector.
 */
public class MirabexAppUtils {

    /**
     * Keys in the default shared preferences; the two flag keys are written with commit and read
     * back by restore.
     */
    private static final String SHARED_IS_SHOWING_AD = "SHARED_IS_SHOWING_AD";
    private static final String SHARED_RADIO_IN_BACKGROUND = "SHARED_RADIO_IN_BACKGROUND";
    /**
     * Only read in this class, by getVersionForSplash.
     */
    private static final String SHARED_IS_DEBUG = "SHARED_IS_DEBUG";

    /**
     * A screen that pauses while no other screen resumes within this time means the app went to
     * the background.
     */
    private static final long BACKGROUND_DETECTION_DELAY = 2000;

    /**
     * Screen sizes the station server has images for, as width x height in portrait.
     */
    private static final int[][] SUPPORTED_SIZES = {
            {240, 320}, {320, 480}, {480, 800}, {480, 854}, {540, 960},
            {600, 1024}, {720, 1280}, {800, 1280}, {1080, 1920}};

    /** Kept in process memory only: a new process starts with no running screen. */
    private static boolean runningInstance;
    /**
     * Mirrors the SHARED_IS_SHOWING_AD preference: setShowingAd writes both, restore copies the
     * preference back.
     */
    private static boolean showingAd;
    /**
     * Changed only through storeRadioInBackground, which also writes the preference; it gates the
     * foreground branch of setRadioInBackground.
     */
    private static boolean radioInBackground;
    /** The pending background detection: posted on the main looper, removed on cancel. */
    private static Handler radioInBackgroundTimer;
    /**
     * Kept beside the handler so removeCallbacks can name the exact task to drop; both are null
     * whenever no detection is pending.
     */
    private static Runnable radioInBackgroundTask;
    /** The screen that called setRadioInBackground last; it gets onGoForaground. */
    private static Collapsible lastCollapsible;

    /**
     * Wraps a chosen size as the text "<width>x<height>", e.g. 480 and 800 give "480x800".
     */
    public static class SupportSize {
        public final String size;

        public SupportSize(int width, int height) {
            this.size = width + "x" + height;
        }
    }

    // ------------------- running instance -------------------

    public static void setRunningInstance(Context context, boolean isRunning) {
        runningInstance = isRunning;
    }

    public static boolean getRunningInstance(Context context) {
        return runningInstance;
    }

    // ------------------- ads -------------------

    public static boolean isShowingAd() {
        return showingAd;
    }

    public static void setShowingAd(boolean isShowing, Context context) {
        showingAd = isShowing;
        // commit writes synchronously, so the flag is on disk before the call returns and restore
        // in a later process can find it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SHARED_IS_SHOWING_AD, isShowing).commit();
    }

    /**
     * Turns ad parameters written as "key1=value1&key2=value2" into a new map; null or "" gives an
     * empty map.
     */
    public static Map<String, Object> createMapFromAdParameters(String parameters) {
        // Example: "a=1&b=&=c&d" gives {a:"1", b:""}; "=c" is skipped because its key would be
        // empty and "d" because it has no '='. Values are kept as written, with no URL decoding.
        Map<String, Object> result = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(parameters)) {
            for (String pair : parameters.split("&")) {
                int index = pair.indexOf('=');
                // The split is at the first '=', so "x=1=2" gives x:"1=2"; a later duplicate key
                // replaces an earlier one.
                if (index > 0) {
                    result.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
        return result;
    }

    // ------------------- background / foreground -------------------

    /**
     * Called with true when a screen pauses and with false when one is created or resumes. A pause
     * starts a timer (BACKGROUND_DETECTION_DELAY, on the main looper); a screen that resumes before it fires cancels it, so moving between screens
     * is not a trip to the background. When the timer fires, the app is in the background: the
     * location updates stop and the last paused screen gets onGoBackground(). The next call with
     * false brings the app back: the screen that called last gets onGoForaground(), posted so that
     * the screen has finished onCreate/onResume (in an activity group the child calls before its
     * parent, and only the parent is told).
     */
    public static synchronized void setRadioInBackground(boolean inBackground,
                                                         final LocationProvider locationProvider,
                                                         final HandlerWrapper handlerWrapper,
                                                         MirabexHttpUtils mirabexHttpUtils,
                                                         Context context,
                                                         final Collapsible collapsible,
                                                         OmnitureHelper omnitureHelper) {
        // The delayed task captures the application context rather than the calling screen's
        // context.
        final Context appContext = context.getApplicationContext();
        // Recorded on every call, pause or resume, so the foreground task posted below reads
        // whichever screen called last by the time it runs.
        lastCollapsible = collapsible;
        // Any pending detection is dropped first, so at most one timer exists; a resume inside the
        // delay lands here and cancels the trip to the background.
        destroyRadioInBackgroundTimer();
        if (inBackground) {
            // A main-looper handler, so the delayed task runs on the UI thread whatever thread
            // calls this.
            radioInBackgroundTimer = new Handler(Looper.getMainLooper());
            radioInBackgroundTask = new Runnable() {
                @Override
                public void run() {
                    // Takes the class lock, the same one the static synchronized methods hold;
                    // clearing the fields marks that no detection is pending any more once this
                    // task has fired.
                    synchronized (MirabexAppUtils.class) {
                        radioInBackgroundTimer = null;
                        radioInBackgroundTask = null;
                        storeRadioInBackground(appContext, true);
                    }
                    LogFactory.get().i(MirabexAppUtils.class, "App goes to background");
                    // Runs after the lock is released, so stopping location updates does not hold
                    // up other callers of the synchronized methods.
                    locationProvider.stop();
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            collapsible.onGoBackground();
                        }
                    });
                }
            };
            // Example: screen A pauses at t=0 and screen B resumes at t=300 ms; B's call cancels
            // the task and nothing is stored. With no resume by t=2000 ms the task runs and the
            // app counts as in the background.
            radioInBackgroundTimer.postDelayed(radioInBackgroundTask, BACKGROUND_DETECTION_DELAY);
        } else if (radioInBackground) {
            // The flag is cleared at once, so a second resume right after, e.g. the parent after
            // its child, posts no second notification.
            storeRadioInBackground(appContext, false);
            LogFactory.get().i(MirabexAppUtils.class, "App comes to foreground");
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    Collapsible target;
                    synchronized (MirabexAppUtils.class) {
                        // Read at run time under the lock rather than taken from the collapsible
                        // argument, so a later caller in the same pass replaces the target.
                        target = lastCollapsible;
                    }
                    if (target != null) {
                        target.onGoForaground();
                    }
                }
            });
        }
    }

    /**
     * A cold start begins in the foreground.
     */
    public static synchronized void resetRadioInBackground(Context context) {
        // Clearing lastCollapsible keeps a screen from an earlier start from getting
        // onGoForaground.
        destroyRadioInBackgroundTimer();
        lastCollapsible = null;
        storeRadioInBackground(context, false);
    }

    public static synchronized boolean getRadioInBackground() {
        return radioInBackground;
    }

    /**
     * Cancels a pending background detection.
     */
    public static synchronized void destroyRadioInBackgroundTimer() {
        // A null timer means nothing is pending, so repeated calls do nothing.
        if (radioInBackgroundTimer != null) {
            radioInBackgroundTimer.removeCallbacks(radioInBackgroundTask);
            radioInBackgroundTimer = null;
            radioInBackgroundTask = null;
        }
    }

    /**
     * Only ever called with the class lock held, from the synchronized methods or the task's
     * synchronized block, which keeps the field and the preference in step.
     */
    private static void storeRadioInBackground(Context context, boolean inBackground) {
        radioInBackground = inBackground;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SHARED_RADIO_IN_BACKGROUND, inBackground).commit();
    }

    /**
     * Reads the ad and background flags back from the preferences, for a screen recreated in a new
     * process.
     */
    public static synchronized void restore(Context context) {
        // Both default to false when the preferences hold nothing, i.e. foreground and no ad.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showingAd = preferences.getBoolean(SHARED_IS_SHOWING_AD, false);
        radioInBackground = preferences.getBoolean(SHARED_RADIO_IN_BACKGROUND, false);
    }

    // ------------------- version -------------------

    /**
     * The installed versionName, "" if it can't be read.
     */
    public static String getVersionForHttpUtils(Context context) {
        try {
            // Flag 0 asks for no extra package info; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogFactory.get().e(MirabexAppUtils.class, "Can`t get app version", e);
            return "";
        }
    }

    /**
     * The version line of the splash screens, e.g. "Version 3.0"; debug builds (Application's
     * SHARED_IS_DEBUG) use the debug template.
     */
    public static String getVersionForSplash(Context context) {
        // Read from the default shared preferences under SHARED_IS_DEBUG, false when absent.
        boolean isDebug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_DEBUG, false);
        int template = isDebug ? R.string.debug_version_template : R.string.release_version_template;
        // The prefix string is joined to the chosen template formatted with the versionName; with
        // an unreadable version the template gets "".
        return context.getString(R.string.version_prefix) + context.getString(template, getVersionForHttpUtils(context));
    }

    /**
     * The profile tells which app version is current (app_ver) and how to treat an older one
     * (app_ver_ctrl): "0" or empty - no check; "1" - the update is offered and the user may go on;
     * any other value - the update is required. An update is due when app_ver is set and differs
     * from the installed versionName. The dialog shows app_ver_text: OK opens app_ver_url (the
     * store) and ends this start (onAbort); Cancel goes on (onContinue) when the update is only
     * offered and ends the start when it is required. If the store can't be opened, an offered
     * update goes on.
     */
    public static void checkAppVersion(final Activity activity, final StationProfile profile,
                                       final Runnable onContinue, final Runnable onAbort,
                                       HandlerWrapper handlerWrapper) {
        String control = profile.getAppVersionCtrl();
        String serverVersion = profile.getAppVersion();
        // The checks short-circuit, so the installed version is only read when control and app_ver
        // are both set. The compare is exact text: control "1", app_ver "3.1", installed "3.0"
        // reaches the dialog as an offered update, and "3.0.0" against "3.0" also counts as due.
        if (TextUtils.isEmpty(control) || "0".equals(control) || TextUtils.isEmpty(serverVersion)
                || serverVersion.equals(getVersionForHttpUtils(activity))) {
            onContinue.run();
            return;
        }
        // Anything but "1", once "0" and empty are handled above, counts as required, e.g. "2".
        final boolean required = !"1".equals(control);
        LogFactory.get().i(MirabexAppUtils.class, "App update " + (required ? "required" : "offered") + ": " + serverVersion);
        // When an update is due neither callback runs inside this call; exactly one of them runs
        // later, from a button click in the posted dialog.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(profile.getAppVersionText());
                // Not cancelable, so back or an outside touch can't close it without one of the
                // two callbacks running.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opening the store always aborts, even for an offered update; when the
                        // store can't be opened, only a required update aborts.
                        if (openAppStore(activity, profile.getAppVersionUrl()) || required) {
                            onAbort.run();
                        } else {
                            onContinue.run();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (required) {
                            onAbort.run();
                        } else {
                            onContinue.run();
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    private static boolean openAppStore(Context context, String url) {
        try {
            // ActivityNotFoundException is the only failure caught; the boolean tells
            // checkAppVersion whether the store opened.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(MirabexAppUtils.class, "Can`t open app store: " + url, e);
            Toast.makeText(context, R.string.fail_to_open_app_store, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // ------------------- screens -------------------

    /**
     * The background image "name" from the assets (name + ".png"), null when there is none.
     */
    public static Drawable getBackground(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name + ".png");
            try {
                // The name is passed as the drawable's source name; the stream is closed in
                // finally whether or not decoding succeeds.
                return Drawable.createFromStream(in, name);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogFactory.get().i(MirabexAppUtils.class, "No background: " + name);
            return null;
        }
    }

    /**
     * The supported size that fits the screen best: the largest one not bigger than the screen
     * (taken in portrait), or the smallest one.
     */
    public static SupportSize convertToSupportSize(int width, int height) {
        // Orientation is ignored by sorting the two sides. Example: 1280x720 becomes 720x1280;
        // 720x1280 fits and 800x1280 does not (800 > 720), so the result is "720x1280".
        int portraitWidth = Math.min(width, height);
        int portraitHeight = Math.max(width, height);
        int[] best = SUPPORTED_SIZES[0];
        // Both columns of the table ascend, so the last entry that fits is the largest; a screen
        // below 240x320, e.g. 200x300, matches nothing and keeps the first entry.
        for (int[] size : SUPPORTED_SIZES) {
            if (size[0] <= portraitWidth && size[1] <= portraitHeight) {
                best = size;
            }
        }
        return new SupportSize(best[0], best[1]);
    }

    /**
     * Starts the screen, first closing a running copy of it (screens finish on
     * CLOSE_ANOTHER_COPY_ACTIVITIES naming their class).
     */
    public static void openActivity(Context context, Class<?> activityClass, Intent intent) {
        Intent closeCopy = new Intent(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES);
        // The extra holds Class.toString(), i.e. "class " followed by the full class name.
        closeCopy.putExtra("activity", activityClass.toString());
        // The close request is broadcast before the new screen starts; the intent passed in is
        // started as given, and activityClass only names the copy to close.
        context.sendBroadcast(closeCopy);
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, String url) {
        try {
            // A missing browser only logs and shows the cant_open_web_browser toast; the caller
            // gets no result.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(MirabexAppUtils.class, "Can`t open browser: " + url, e);
            Toast.makeText(context, R.string.cant_open_web_browser, Toast.LENGTH_LONG).show();
        }
    }

    // ------------------- misc -------------------

    public static String encodeParameter(String parameter) {
        try {
            // Form encoding: "a b&c" becomes "a+b%26c". If UTF-8 were unsupported the text would
            // come back unencoded.
            return URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(MirabexAppUtils.class, "Can`t encode: " + parameter, e);
            return parameter;
        }
    }

    /**
     * Decodes an image whose pixels the system may not drop (inPurgeable off).
     */
    public static Bitmap loadNonPurgeableBitmap(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = false;
        // data must not be null, since its length is read; decodeByteArray gives null for bytes it
        // can't decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
