/*
 * Wraps an Android Handler with the closed flag of a ClosableEntity. A posted runnable checks the
 * flag when it runs, not when it is posted, so work queued before the owner closed is skipped.
 * dispoce clears both fields; later posts are then dropped, and work already queued does nothing.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.inject.Inject;

public class HandlerWrapper {

    private Handler handler;
    private ClosableEntity entity;

    /**
     * The activity must implement ClosableEntity; otherwise, null included, a RuntimeException is
     * thrown.
     */
    @Inject
    public HandlerWrapper(Handler handler, Activity activity) {
        this.handler = handler;
        if (!(activity instanceof ClosableEntity)) {
            throw new RuntimeException("Activity " + activity + " is not ClosableEntity!");
        }
        this.entity = (ClosableEntity) activity;
    }

    public HandlerWrapper(Handler handler, ClosableEntity entity) {
        this.handler = handler;
        // The parameter is already a ClosableEntity, so this check fails only for null.
        if (!(entity instanceof ClosableEntity)) {
            throw new RuntimeException("Activity " + entity + " is not ClosableEntity!");
        }
        this.entity = entity;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public boolean getIsClosed() {
        // Also reports closed after dispoce, since entity is then null.
        return entity == null || entity.isClosed();
    }

    /**
     * A null runnable is accepted and simply does nothing when its turn comes.
     */
    public void post(final Runnable runnable) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (runnable != null && entity != null && !entity.isClosed()) {
                        runnable.run();
                    }
                }
            });
        }
    }

    public void postDelayed(final Runnable runnable, long ms) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (runnable != null && entity != null && !entity.isClosed()) {
                        runnable.run();
                    }
                }
            }, ms);
        }
    }

    public void dispoce() {
        handler = null;
        entity = null;
    }
}
