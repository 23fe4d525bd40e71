/*
 * Handles each alarm wait-period broadcast. It drops periods from a replaced or switched-off
 * schedule, opens the alarm screen when the alarm time has come, may start the app a minute early,
 * and otherwise schedules the next period. The schedule code, hour and minute come in the intent
 * extras. AlarmSetup and the station profile come from StorageDAO, and a shared pref records which
 * schedule has already done its early start.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Receives the wait periods scheduled by AlarmSetup.startWaitPediod. Until the alarm time it
 * schedules the next, shorter or longer, wait period; one minute before, it starts the app if it
 * is not running; at the alarm time it opens the alarm screen.
 */
public class AlarmReceiver extends RoboBroadcastReceiver {

    @Inject
    private StorageDAO storageDAO;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // Missing extras read as -1.
        int code = intent.getIntExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, -1);
        int hour = intent.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1);
        int minute = intent.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1);

        AlarmSetup alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        // Each new schedule bumps the code, so a period from an older schedule or a switched off
        // alarm ends here.
        if (!alarmSetup.isAlarmSet() || code != alarmSetup.getLastPendingIntentCode()) {
            LogFactory.get().i(AlarmReceiver.class, "Stale alarm period " + code + " ignored");
            return;
        }

        StationProfile stationProfile = storageDAO.restoreDataWithParam(StationProfile.class, false);
        String alarmUrl = stationProfile.getAlarmUrl();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One-element array that getNextAlarmTime fills with a second result, which the
        // early-start check reads from dist[0].
        long[] dist = new long[1];
        long next = AlarmSetup.getNextAlarmTime(hour, minute, dist);
        // A next time of 0 means the alarm itself. Because of the return, no further period is
        // scheduled, so the chain ends here.
        if (next == 0) {
            // The partial wake lock keeps the CPU running while the alarm screen starts; it ends
            // on its own after the timeout.
            wakeLock(context, AlarmSetup.LOCK_BEFORE_ALARM_DELAY);
            AlarmSetup.openAlarmActivity(context, alarmUrl, false);
            return;
        }

        // The app is started a minute early so the station is loaded and buffering at the alarm;
        // once per schedule (the pref keeps the code of the schedule that did it).
        if (dist[0] > 0 && dist[0] <= AlarmSetup.ALARM_PRE_START_TIMEOUT
                && !MirabexAppUtils.getRunningInstance(context)
                && prefs.getInt(AlarmSetup.SHARED_ONE_MINUTE_PRE_START, -1) != code) {
            // commit writes synchronously, so the code is saved before a later period could check
            // it again.
            prefs.edit().putInt(AlarmSetup.SHARED_ONE_MINUTE_PRE_START, code).commit();
            wakeLock(context, AlarmSetup.LOCK_BEFORE_MAIN_ACTIVITY_DELAY);
            AlarmSetup.openAlarmActivity(context, alarmUrl, true);
        }

        // Also reached after the early start, so the chain continues toward the alarm itself. The
        // same code is passed on so that later periods pass the stale check.
        AlarmSetup.startWaitPediod(context, hour, minute, next, code);
    }

    private void wakeLock(Context context, int timeout) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmReceiver");
        wakeLock.setReferenceCounted(false);
        // Acquired with a timeout in milliseconds and never released by hand. Since it is not
        // reference counted, one release, including the one at timeout, frees it.
        wakeLock.acquire(timeout);
    }
}
