/*
 * One-method callback that receives a finished result from a loader.
 */
package com.mirabex.tunekast3.controllers;

/**
 * Receives loaded data. DataCallback adds the timeout and error cases.
 */
public interface OnDataReady<T> {
    void onReady(T data);
}
