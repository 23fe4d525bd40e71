/*
 * Static helpers that build and show simple alert dialogs on a context the caller passes in.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirabex.tunekast3.R;

/**
 * Small dialogs shared by the screens.
 */
public class DialogUtils {

    /**
     * Shows the message with a single OK button that closes it.
     */
    public static void showMessageBox(Context context, String message) {
        // The context must be able to show windows, such as an activity, because the dialog is
        // built and shown on it directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Cancelable, so the back key also closes the dialog, just as OK does.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
