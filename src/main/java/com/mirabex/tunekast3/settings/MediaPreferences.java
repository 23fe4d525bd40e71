/*
 * Answers MediaService's setting queries from the app's resources and default shared preferences.
 * The three buffer getters share getKilobytes, which reads the stored string or the resource
 * default, parses it, and hands back kilobytes for the getter to scale to bytes.
 */
package com.mirabex.tunekast3.settings;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;

/**
 * Playback settings for the generic MediaService. Buffer sizes are kept in the default shared
 * preferences as strings of kilobytes, with the integer resources as defaults.
 */
public class MediaPreferences implements IMediaPreferences {
    /**
     * Injected; every getter uses it, so the object must come from the injector before any call.
     */
    @Inject private Context context;

    @Override
    public String getDefaultPlayContext() throws RemoteException {
        return context.getString(R.string.default_play_context);
    }

    @Override
    public int getTotalBufferSize() throws RemoteException {
        // Converts kilobytes to bytes: a stored "512" gives 524,288. The product is an int, so
        // stored values must stay below 2,097,152 kilobytes to fit.
        return getKilobytes(R.string.pref_total_buffer_size, R.integer.total_buffer_size_default) * 1024;
    }

    @Override
    public int getBufferResumeDownloadSize() throws RemoteException {
        return getKilobytes(R.string.pref_buffer_resume_download, R.integer.buffer_resume_download_default) * 1024;
    }

    @Override
    public int getBufferStartPlaySize() throws RemoteException {
        return getKilobytes(R.string.pref_buffer_start_play, R.integer.buffer_start_play_default) * 1024;
    }

    private int getKilobytes(int keyId, int defaultId) {
        // The resource default is turned into a string so that both sources reach parseInt the
        // same way. A stored value that is not a whole number makes parseInt throw
        // NumberFormatException.
        String defaultValue = String.valueOf(context.getResources().getInteger(defaultId));
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyId), defaultValue));
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
