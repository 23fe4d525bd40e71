/*
 * Builds a long-lasting toast around an inflated custom layout, so the message shows in larger
 * text than a standard toast.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;

/**
 * A long toast with big text (layout big_text_toast_layout).
 */
public class CustomToast {

    public static void showBigToast(Context context, String text) {
        // The layout is inflated with no parent because the toast hosts the view. big_toast_text
        // must be in that layout, or setText fails on null.
        View layout = LayoutInflater.from(context).inflate(R.layout.big_text_toast_layout, null);
        TextView textView = (TextView) layout.findViewById(R.id.big_toast_text);
        textView.setText(text);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
