/*
 * Locates the alarm's recorded sound on external storage: a check that the storage is mounted,
 * plus a per-app "alarms" folder that holds the named file.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * External storage (SD card) access for the alarm's recorded pre-alarm sound.
 */
public class CardUtils {

    private static final String ALARMS_DIR = "alarms";

    public boolean isSDCardAvailable() {
        // Only a fully mounted, writable card counts; a read-only mount reports a different state
        // and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The file in the app's own alarms folder on external storage; the folder is created if
     * needed.
     */
    public File getPathToAlarmsDir(Context context, String fileName) {
        File dir = context.getExternalFilesDir(ALARMS_DIR);
        // The returned File only names the path; the file itself is not created here.
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
