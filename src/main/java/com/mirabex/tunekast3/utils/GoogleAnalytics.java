package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Analytics session and events. No analytics service is used: sessions and events are only
 * written to the log.
 */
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
