package com.mirabex.tunekast3.location;

/**
 * The screen in front, asked by LocationProvider when it needs the user.
 */
public interface AllowLocationDelegate {
    /**
     * No location provider is on: offer the location settings; accept opens them.
     */
    void showEnableGPSDialog(Runnable accept, Runnable decline);

    /**
     * May the app use the location?
     */
    void showDialog(Runnable accept, Runnable decline);

    /**
     * The location settings could not be opened.
     */
    void cantOpenEnableGPSDialog();
}
