/*
 * Implements the Facebook dialog callbacks by only logging: a finished dialog at info level with
 * its result bundle, a failed one at error level with the error; no state is kept.
 */
package com.mirabex.tunekast3.facebook;

import android.os.Bundle;

import com.axhive.logging.LogFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;

/**
 * Only logs how a Facebook dialog ended.
 */
public class SampleDialogListener implements Facebook.DialogListener {

    @Override
    public void onComplete(Bundle values) {
        LogFactory.get().i(SampleDialogListener.class, "Facebook dialog complete: " + values);
    }

    @Override
    public void onError(DialogError error) {
        LogFactory.get().e(SampleDialogListener.class, "Facebook dialog error", error);
    }
}
