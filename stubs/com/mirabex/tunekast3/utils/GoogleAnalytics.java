// Plain stand-in for the analytics service (Google Analytics), which is not rebuilt here: where the
// app meets that service, sessions and events are only written to the log.
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

public class GoogleAnalytics {

    public static void start(Context context) {
        LogFactory.get().i(GoogleAnalytics.class, "start session: " + context.getClass().getSimpleName());
    }

    public static void stop(Context context) {
        LogFactory.get().i(GoogleAnalytics.class, "stop session: " + context.getClass().getSimpleName());
    }

    public static void sendEvent(Context context, String event) {
        LogFactory.get().i(GoogleAnalytics.class, "event: " + event);
    }
}
