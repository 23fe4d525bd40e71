/*
 * A singleton whose public methods share one monitor, so calls into it run one at a time. saveLog
 * and saveAnr each create a new file named by timestamp and return it. The sent list is kept as
 * newline-joined absolute paths in the default shared preferences. addToSentLogs, getLastSentLog
 * and the remove and clear methods read and rewrite that whole string on each call.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the app's log (logcat of this process) to files in the "logs" directory (external files
 * directory, so a mail app can attach them; the internal one when there is no external storage),
 * and remembers which of them were sent.
 */
@Singleton
public class LogCollector {

    private static final String LOGS_DIRECTORY = "logs";
    /**
     * Fixed system path of the ANR traces. When the app cannot read it, saveAnr returns null.
     */
    private static final String ANR_TRACES_FILE = "/data/anr/traces.txt";
    /**
     * Preference key under which the sent list is stored.
     */
    private static final String SHARED_SENT_LOGS = "SHARED_SENT_LOGS";

    private Context appContext;

    @Inject
    public LogCollector(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Writes a header (time, app, device) and the log of this process to a new file and returns
     * it. With writeHprof a heap dump is written beside it (same name, ".hprof").
     */
    public synchronized File saveLog(boolean writeHprof) {
        // The .txt log and the optional .hprof share this base name.
        String name = "log_" + getTimeStamp();
        File logFile = new File(getLogsDirectory(), name + ".txt");
        try {
            OutputStream out = new FileOutputStream(logFile);
            try {
                out.write(getHeader().getBytes("UTF-8"));
                try {
                    // logcat -d dumps the buffer and exits instead of following it, so the copy
                    // ends. -v time prefixes each line with its time.
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                    copy(process.getInputStream(), out);
                } catch (IOException e) {
                    // If logcat cannot be run, the reason is written into the file, which still
                    // keeps its header.
                    out.write(("Can`t read the log: " + e + "\n").getBytes("UTF-8"));
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The file is returned even when writing failed, so it may be partial or missing.
            LogFactory.get().e(LogCollector.class, "Can`t save log to " + logFile, e);
        }
        if (writeHprof) {
            try {
                // Writes the whole heap, which can be large and slow; failures are only logged.
                Debug.dumpHprofData(new File(getLogsDirectory(), name + ".hprof").getAbsolutePath());
            } catch (Exception e) {
                LogFactory.get().e(LogCollector.class, "Can`t write hprof", e);
            }
        }
        return logFile;
    }

    /**
     * Copies the system's ANR traces to a new file; null when they can't be read.
     */
    public synchronized File saveAnr() {
        File anrFile = new File(getLogsDirectory(), "anr_" + getTimeStamp() + ".txt");
        try {
            InputStream in = new FileInputStream(ANR_TRACES_FILE);
            try {
                // Opened only after the traces are open, so no empty ANR file is made when they
                // cannot be read.
                OutputStream out = new FileOutputStream(anrFile);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return anrFile;
        } catch (IOException e) {
            LogFactory.get().e(LogCollector.class, "Can`t save ANR traces", e);
            return null;
        }
    }

    public synchronized void addToSentLogs(File logFile) {
        ArrayList<String> sentLogs = getSentLogPaths();
        // Duplicates are not checked, so adding the same file twice lists it twice.
        sentLogs.add(logFile.getAbsolutePath());
        storeSentLogPaths(sentLogs);
    }

    /**
     * The last sent log that still exists, or null.
     */
    public synchronized File getLastSentLog() {
        ArrayList<String> sentLogs = getSentLogPaths();
        // Walks from the newest entry backwards, skipping files deleted since they were added.
        for (int i = sentLogs.size() - 1; i >= 0; i--) {
            File file = new File(sentLogs.get(i));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Deletes the sent log files and forgets them.
     */
    public synchronized void removeSentLogs() {
        for (String path : getSentLogPaths()) {
            // Delete results are ignored, and the list is cleared even for files that could not be
            // deleted.
            new File(path).delete();
        }
        clearSentLogs();
    }

    /**
     * Forgets which logs were sent; the files stay.
     */
    public synchronized void clearSentLogs() {
        storeSentLogPaths(new ArrayList<String>());
    }

    private ArrayList<String> getSentLogPaths() {
        ArrayList<String> result = new ArrayList<String>();
        // An empty string means no entries; otherwise split would return one empty path.
        String stored = getPreferences().getString(SHARED_SENT_LOGS, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String path : stored.split("\n")) {
                result.add(path);
            }
        }
        return result;
    }

    private void storeSentLogPaths(ArrayList<String> paths) {
        // commit writes synchronously, so the list is on disk when the method returns.
        getPreferences().edit().putString(SHARED_SENT_LOGS, TextUtils.join("\n", paths)).commit();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    private File getLogsDirectory() {
        File dir = FileStorage.getDirectoryForType(LOGS_DIRECTORY, appContext, FileStorage.TYPE_EXTERNAL);
        if (dir == null) {
            dir = FileStorage.getDirectoryForType(LOGS_DIRECTORY, appContext, FileStorage.TYPE_FILES);
        }
        // The result of mkdirs is ignored, since an existing directory is fine.
        dir.mkdirs();
        return dir;
    }

    private String getHeader() {
        // The header ends with a blank line, so the logcat output starts after it.
        return "Time: " + new Date() + "\n"
                + "App: " + appContext.getPackageName() + " " + MirabexAppUtils.getVersionForHttpUtils(appContext) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")\n\n";
    }

    private static String getTimeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
        int read;
        // Copies until read reports the end of the stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
