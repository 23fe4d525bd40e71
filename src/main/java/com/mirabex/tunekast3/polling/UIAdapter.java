/*
 * Callback contract through which polled data reaches the screen.
 */
package com.mirabex.tunekast3.polling;

/**
 * Shows data polled by PollingController. callback must run once the UI is updated.
 */
public interface UIAdapter<T> {

    public void updateUI(T data, Runnable callback);
}
