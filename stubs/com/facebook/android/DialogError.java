// Stand-in for the old Facebook Android SDK: the error a dialog reports to its listener.
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * The SDK's constructor also takes an error code and the failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
