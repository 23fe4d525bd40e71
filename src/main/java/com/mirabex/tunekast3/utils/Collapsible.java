/*
 * A pair of callbacks a screen implements, one for each direction of an app-wide switch between
 * background and foreground.
 */
package com.mirabex.tunekast3.utils;

/**
 * A screen told by MirabexAppUtils.setRadioInBackground when the whole app goes to the background
 * and when it comes back to the foreground.
 */
public interface Collapsible {
    void onGoBackground();

    void onGoForaground();
}
