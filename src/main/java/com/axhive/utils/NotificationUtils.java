/*
 * Toast helper that can be called from background threads.
 */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shows short messages to the user.
 */
public class NotificationUtils {

    /**
     * Posts a short toast with the message on the handler, so it can be called from any thread.
     */
    public static void showMessage(final Context context, Handler handler, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread, which needs a Looper for the toast to show.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
