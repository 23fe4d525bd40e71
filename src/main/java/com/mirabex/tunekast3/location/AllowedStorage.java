/*
 * The answer is a boxed Boolean so it can be unset (null); LocationProvider treats anything but
 * TRUE as not allowed.
 */
package com.mirabex.tunekast3.location;

/**
 * Keeps the user's answer to "may the app use your location?".
 */
public interface AllowedStorage {
    void setAllowed(Boolean allowed);

    Boolean getAllowed();
}
