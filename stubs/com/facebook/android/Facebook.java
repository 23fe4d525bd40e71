// Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves. It
// is a sign-in and sharing service that cannot be had here: dialog(...) posts nothing and tells
// the caller so through DialogListener.onError.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onError(DialogError error);
    }

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * This always fails, while the SDK opens a web dialog for the action.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError("Facebook is not available: \"" + action + "\" was not posted (app id "
                + appId + ")"));
    }
}
