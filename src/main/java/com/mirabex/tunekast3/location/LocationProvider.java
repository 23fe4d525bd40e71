/*
 * Gives the app the device location through Android's LocationManager, gated on the user's answer
 * in an AllowedStorage and calling an AllowLocationDelegate whenever the user must act. start()
 * asks the delegate and, on accept, registers updatesListener on every enabled provider; stop()
 * removes it. getLocation blocks its caller for a first fix when none is known, using a one-shot
 * FixListener and a latch. getCurrentLocation picks the newest of the listeners' last fix and each
 * provider's last known fix. Both setters must run before start() or the settings path, which call
 * the delegate without a null check.
 */
package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device location, over Android's LocationManager. Nothing is asked of the system unless the
 * AllowedStorage of the screen in front says the user allowed it; the delegate of that screen is
 * asked when the user is needed.
 */
@Singleton
public class LocationProvider {

    /** Updates while started: at most once a minute, or after 100 m. */
    private static final long UPDATE_MIN_TIME = 60000;
    private static final float UPDATE_MIN_DISTANCE = 100;
    /** getLocation waits at most this long for a first fix. */
    private static final long GET_LOCATION_TIMEOUT = 30000;

    private LocationManager locationManager;
    private AllowedStorage allowedStorage;
    private AllowLocationDelegate allowLocationDelegate;
    private boolean started;
    private Location lastLocation;
    /**
     * The application context, so this singleton holds no screen; starting an activity from it
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Context appContext;

    /**
     * The long-lived listener with no latch; stop() removes this same instance, so it must stay
     * the one start() registers.
     */
    private LocationListener updatesListener = new FixListener(null);

    /**
     * Keeps each fix; counts the latch down (when there is one) so a waiting getLocation goes on.
     */
    private class FixListener implements LocationListener {
        private CountDownLatch latch;

        FixListener(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Every fix overwrites lastLocation whatever its provider or accuracy;
            // getCurrentLocation later compares fixes only by time.
            setLastLocation(location);
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    @Inject
    public LocationProvider(Context context) {
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setAllowedStorage(AllowedStorage allowedStorage) {
        this.allowedStorage = allowedStorage;
    }

    public void setAllowLocationDeletage(AllowLocationDelegate allowLocationDelegate) {
        this.allowLocationDelegate = allowLocationDelegate;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Asks the screen in front whether the location may be used and listens for updates when it
     * may.
     */
    public synchronized void start() {
        started = true;
        // Accept goes straight to requestLocationUpdates without consulting isAllowed; decline
        // does nothing and stores no answer.
        allowLocationDelegate.showDialog(new Runnable() {
            @Override
            public void run() {
                requestLocationUpdates();
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Stops listening (the app went to the background); the next start() listens again.
     */
    public synchronized void stop() {
        started = false;
        // Only updatesListener is removed; a getLocation in progress keeps its own listener until
        // its wait ends.
        locationManager.removeUpdates(updatesListener);
    }

    /**
     * Listens for updates now, e.g. right after the user allowed it.
     */
    public void requestUpdateLocation() {
        if (isAllowed()) {
            requestLocationUpdates();
        }
    }

    private void requestLocationUpdates() {
        // Only the GPS and network providers are checked here.
        if (!isAnyLocationProviderEnabled()) {
            allowLocationDelegate.showEnableGPSDialog(new Runnable() {
                @Override
                public void run() {
                    if (!launchGPSOptions()) {
                        allowLocationDelegate.cantOpenEnableGPSDialog();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
            // Nothing is registered in this call, so updates begin only on a later
            // requestUpdateLocation or start().
            return;
        }
        // Covers every provider LocationManager reports enabled, not just GPS and network; the
        // main looper delivers callbacks on the UI thread whatever thread called.
        for (String provider : getEnabledProviders()) {
            locationManager.requestLocationUpdates(provider, UPDATE_MIN_TIME, UPDATE_MIN_DISTANCE,
                    updatesListener, Looper.getMainLooper());
        }
    }

    public boolean isAnyLocationProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the system's location settings; false if they can't be opened.
     */
    public boolean launchGPSOptions() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the activity is started from an application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(LocationProvider.class, "Can`t open location settings", e);
            return false;
        }
    }

    /**
     * Calls the receiver once, on the calling thread, with the location or with nulls. With no
     * known location it waits (up to GET_LOCATION_TIMEOUT) for a first fix, so it is called off
     * the UI thread.
     */
    public void getLocation(LocationReceiver locationReceiver) {
        Location location = getCurrentLocation();
        // Waits only when nothing is known yet, the user allowed it and a provider is on;
        // otherwise the receiver gets the current result, possibly nulls, at once.
        if (location == null && isAllowed() && isAnyLocationProviderEnabled()) {
            CountDownLatch latch = new CountDownLatch(1);
            FixListener fixListener = new FixListener(latch);
            for (String provider : getEnabledProviders()) {
                // Zero time and distance ask for fixes as fast as possible. Because fixes arrive
                // on the main looper, calling getLocation on the UI thread would block their
                // delivery and always run the full 30 s.
                locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
            }
            try {
                // Returns on the first fix or after 30000 ms; the result is not checked, because
                // getCurrentLocation below decides. An interrupt is logged and the method goes on.
                latch.await(GET_LOCATION_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogFactory.get().e(LocationProvider.class, "Waiting for location interrupted", e);
            }
            // The one-shot listener is removed in every case, fix or not.
            locationManager.removeUpdates(fixListener);
            // Picks up the fix FixListener stored through setLastLocation, or a newer provider
            // fix.
            location = getCurrentLocation();
        }
        locationReceiver.gotLocation(location, location == null ? null : new LocationPair(location));
    }

    /**
     * The newest known location (from the updates or the providers' last fixes), null when there
     * is none or the user didn't allow it.
     */
    public Location getCurrentLocation() {
        // Returns null once permission is gone, even when lastLocation still holds an earlier fix.
        if (!isAllowed()) {
            return null;
        }
        Location best = getLastLocation();
        for (String provider : getEnabledProviders()) {
            Location known = locationManager.getLastKnownLocation(provider);
            // Newest by fix time wins; equal times keep the earlier pick. For example,
            // lastLocation at 1000 and a GPS fix at 1500 give the GPS fix.
            if (known != null && (best == null || known.getTime() > best.getTime())) {
                best = known;
            }
        }
        return best;
    }

    public LocationPair getLastestLocationPair() {
        Location location = getCurrentLocation();
        return location == null ? null : new LocationPair(location);
    }

    private boolean isAllowed() {
        AllowedStorage storage = allowedStorage;
        // A missing storage, a null answer and false all mean not allowed.
        return storage != null && Boolean.TRUE.equals(storage.getAllowed());
    }

    private List<String> getEnabledProviders() {
        return locationManager.getProviders(true);
    }

    /**
     * Synchronized because the main looper writes lastLocation while getLocation's thread reads
     * it.
     */
    private synchronized Location getLastLocation() {
        return lastLocation;
    }

    private synchronized void setLastLocation(Location location) {
        lastLocation = location;
    }
}
