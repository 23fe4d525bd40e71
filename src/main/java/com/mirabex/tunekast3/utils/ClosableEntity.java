/*
 * Lets work posted for an object check whether that object has ended before it runs.
 */
package com.mirabex.tunekast3.utils;

/**
 * Something with a lifetime (a screen, a controller). HandlerWrapper drops posted work once
 * isClosed() returns true.
 */
public interface ClosableEntity {
    boolean isClosed();
}
