/*
 * Wraps Context.registerReceiver and unregisterReceiver behind a registered flag. Both methods
 * hold the receiver's lock while they check and flip that flag, so two threads cannot both pass
 * the check.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that knows whether it is registered: registering it again, or unregistering it when
 * it is not registered, does nothing.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    private boolean registered;

    public synchronized void registerReceiver(Context context, IntentFilter filter) {
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void unregisterReceiver(Context context) {
        if (registered) {
            // The flag is cleared before the platform call, so if that call throws, the receiver
            // still counts as unregistered and a later register call goes ahead.
            registered = false;
            context.unregisterReceiver(this);
        }
    }
}
