/*
 * Turns the debug menu items into LogCollector calls and user feedback: each item saves, sends,
 * resends or forgets log files, then reports the outcome in a long toast. Sending builds a mail
 * intent for the support addresses with the log file attached, shown through a chooser. The
 * instance must come from injection, since logCollector is only set by field injection and stays
 * null otherwise.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;

import java.io.File;

/**
 * The debug menu (R.menu.debug_menu) of a screen: saves the log or the ANR traces, and sends logs
 * by e-mail to the support addresses.
 */
public class LogCollectorUI {

    /**
     * Used both as the mail subject and as the chooser title.
     */
    private static final String LOG_SUBJECT = "Application log";

    private Activity activity;

    @Inject
    private LogCollector logCollector;

    @Inject
    public LogCollectorUI(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the mail apps with the addresses, subject, text and the attached file.
     */
    public void sendLog(String[] to, String subject, String body, Uri attachment) {
        // ACTION_SEND with the message/rfc822 type narrows the chooser to mail apps; EXTRA_EMAIL
        // takes the whole address array, so several recipients are filled in at once.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Handles the debug menu items; false for any other item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save_log) {
            // WRITE_HPROF goes to saveLog here and for send_log alike, so both items produce the
            // same kind of file.
            File logFile = logCollector.saveLog(Application.WRITE_HPROF);
            showMessage("Log saved: " + logFile.getAbsolutePath());
        } else if (id == R.id.save_anr) {
            // saveAnr may give null, which is reported as "No ANR traces" instead of a path.
            File anrFile = logCollector.saveAnr();
            showMessage(anrFile != null ? "ANR traces saved: " + anrFile.getAbsolutePath() : "No ANR traces");
        } else if (id == R.id.send_log) {
            // A new log is saved for every send and recorded with addToSentLogs before the mail
            // app opens; resend_log later reads getLastSentLog and shows "No sent log" when that
            // gives null.
            File logFile = logCollector.saveLog(Application.WRITE_HPROF);
            logCollector.addToSentLogs(logFile);
            sendLogFile(logFile);
        } else if (id == R.id.resend_log) {
            File logFile = logCollector.getLastSentLog();
            if (logFile != null) {
                sendLogFile(logFile);
            } else {
                showMessage("No sent log");
            }
        } else if (id == R.id.remove_sent_log) {
            logCollector.removeSentLogs();
            showMessage("Sent logs removed");
        } else if (id == R.id.clear_sent_log) {
            logCollector.clearSentLogs();
            showMessage("List of sent logs cleared");
        } else {
            // Unknown ids return false so the activity's own menu handling can take the item;
            // every handled branch above ends in true.
            return false;
        }
        return true;
    }

    private void sendLogFile(File logFile) {
        // The mail body is only the file name and the file itself goes as a file Uri attachment;
        // the recipients come from the cant_load_library_support_email array resource.
        sendLog(activity.getResources().getStringArray(R.array.cant_load_library_support_email),
                LOG_SUBJECT, logFile.getName(), Uri.fromFile(logFile));
    }

    private void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
