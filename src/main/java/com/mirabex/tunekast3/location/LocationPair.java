/*
 * Copies a non-null Location's latitude and longitude into decimal strings once, at construction.
 * For example, 52.5 and 13.4 become "52.5" and "13.4", and later changes to the Location do not
 * show here.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Latitude and longitude as the text sent to the station server.
 */
public class LocationPair {
    private String lat;
    private String lon;

    public LocationPair(Location location) {
        this.lat = String.valueOf(location.getLatitude());
        this.lon = String.valueOf(location.getLongitude());
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
