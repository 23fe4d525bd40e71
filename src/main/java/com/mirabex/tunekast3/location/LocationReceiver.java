/*
 * Callback for LocationProvider.getLocation, called once on the thread that called getLocation.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Gets the result of LocationProvider.getLocation; both arguments are null when no location is
 * known.
 */
public interface LocationReceiver {
    void gotLocation(Location location, LocationPair locationPair);
}
