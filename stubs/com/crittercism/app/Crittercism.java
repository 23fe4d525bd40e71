// Stand-in for the Crittercism crash-report SDK, whose service is not rebuilt. initialize notes an
// uncaught exception in the app's own storage and hands it on to the handler that was there
// before; the next launch's CritterUserDataRequest answers from that note and clears it.
// sendAppLoadData only logs what it would send: there is no service to send it to.
package com.crittercism.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Crittercism {

    private static final String LAST_CRASH = "lastCrash";

    private static String appId;
    private static CrittercismConfig config;
    private static SharedPreferences notes;
    private static String lastCrash;

    /**
     * Unlike the SDK, which reports crashes to the Crittercism service, this only records the
     * exception text in private preferences.
     */
    public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
        Crittercism.appId = appId;
        Crittercism.config = config;
        notes = context.getSharedPreferences("crittercism", Context.MODE_PRIVATE);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                notes.edit().putString(LAST_CRASH, String.valueOf(e)).commit();
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        Log.i("Crittercism", "initialized, appId=" + appId + ", " + config);
    }

    /**
     * Whether the last launch ended in an uncaught exception, from initialize's note; the note is
     * cleared, so only the launch after the crash is told of it.
     */
    static synchronized boolean takeCrashOnLastLoad() {
        lastCrash = notes.getString(LAST_CRASH, null);
        notes.edit().remove(LAST_CRASH).commit();
        return lastCrash != null;
    }

    /**
     * Would send the app-load data of a launch that follows a crash; there is nowhere to send it.
     */
    public static synchronized void sendAppLoadData() {
        // Only logs here, while the SDK sends the app-load event to its service.
        Log.i("Crittercism", "app load data of appId=" + appId + " after the crash " + lastCrash
                + " not sent: no crash-report service");
    }
}
