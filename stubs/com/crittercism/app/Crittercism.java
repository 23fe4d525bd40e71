// Stand-in for the Crittercism crash-report SDK: initialize only records the app id and options
// (and logs them); nothing is ever reported anywhere.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    private static String appId;
    private static CrittercismConfig config;

    public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
        Crittercism.appId = appId;
        Crittercism.config = config;
        Log.i("Crittercism", "initialized, appId=" + appId + ", " + config);
    }

    /**
     * Would send the app-load data of a launch that follows a crash; there is nowhere to send it.
     */
    public static void sendAppLoadData() {
        Log.i("Crittercism", "app load data not sent: no crash-report service");
    }
}
