/*
 * Extends the ready callback with two failure paths, keeping timeouts apart from every other
 * error.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.controllers.OnDataReady;

import java.net.SocketTimeoutException;

/**
 * Result of a request made through MirabexHttpUtils: exactly one of the three methods is called.
 */
public interface DataCallback<T> extends OnDataReady<T> {
    void onTimeout(SocketTimeoutException exception);

    void onError(Exception exception);
}
