/*
 * Guards BroadcastReceiver registration as a pair: register and unregister both lock the instance
 * and check registeredContext, so a repeated call of either is ignored.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that keeps the context it was registered with, so it is unregistered without one. It
 * may be registered again after it was unregistered.
 */
public abstract class ReceiverWithContext extends BroadcastReceiver {

    /**
     * Null while unregistered; set only after registerReceiver returns.
     */
    private Context registeredContext;

    public synchronized void registerReceiver(Context context, IntentFilter filter) {
        if (registeredContext == null) {
            context.registerReceiver(this, filter);
            registeredContext = context;
        }
    }

    public synchronized void unregisterReceiver() {
        if (registeredContext != null) {
            Context context = registeredContext;
            // Cleared before unregistering, so the state already reads unregistered if that call
            // throws.
            registeredContext = null;
            context.unregisterReceiver(this);
        }
    }
}
