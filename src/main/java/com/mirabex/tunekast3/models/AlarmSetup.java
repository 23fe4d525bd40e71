/*
 * Keeps one alarm's persisted state and serializes it to a JSON string: target hour and minute,
 * volume, played and set flags, pending-intent request code, shutdown timer and pre-start
 * settings. Static helpers drive the alarm cycle. getNextAlarmTime measures how far the target
 * time of day is from now and picks how long to wait before checking again. startWaitPediod arms a
 * wake-up broadcast after that wait through AlarmManager. openAlarmActivity opens either the alarm
 * activity or the splash screen. The broadcast carries the request code, hour and minute as extras
 * so its receiver can read them back.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Holds the configuration for the application's specific alarms.
 */
public class AlarmSetup implements Serializable, JsonStorable {
    public static final String ACTION_ON_ALARM = ".ACTION_ON_ALARM";
    public static final String EXTRA_ALARM_INTENT_ID = "ALARM_INTENT_ID";
    public static final String EXTRA_ALARM_HOUR = "ALARM_HOUR";
    public static final String EXTRA_ALARM_MINUTE = "ALARM_MINUTE";
    public static final String SHARED_ONE_MINUTE_PRE_START = "SHARED_ONE_MINUTE_PRE_START";
    /**
     * Starts at -1 before any request code has been stored; alarmHour and alarmMinute likewise
     * start at -1.
     */
    private int lastPendingIntentCode = -1;
    private int alarmHour = -1;
    private int alarmMinute = -1;
    private boolean isAlarmPlayed = false;
    private boolean isAlarmSet = false;
    private boolean isAlarmSetExternal = false;
    private boolean isUseGPS = false;
    private boolean needPlayRadio;
    private float alarmVolume = 0;
    /**
     * shutdown delay, value is -1 if it's not set
     */
    private int shutdownDelay = -1;
    /**
     * shutdown setup time, value is -1 if it's not set
     */
    private long shutdownSetTime = -1;

    private int preAlarmType;
    /**
     * Read and written through the PreStartHour and PreStartMinute accessors, but saved to JSON
     * under the keys currentStartHour and currentStartMinute.
     */
    private int currentStartHour;
    private int currentStartMinute;
    private boolean prepearedStart;

    public int getPreStartHour() {
        return currentStartHour;
    }

    public void setPreStartHour(int preStartHour) {
        this.currentStartHour = preStartHour;
    }

    public int getPreStartMinute() {
        return currentStartMinute;
    }

    public void setPreStartMinute(int preStartMinute) {
        this.currentStartMinute = preStartMinute;
    }

    public int getPreAlarmType() {
        return preAlarmType;
    }

    public void setPreAlarmType(int preAlarmType) {
        this.preAlarmType = preAlarmType;
    }

    public boolean isNeedPlayRadio() {
        return needPlayRadio;
    }

    public void setNeedPlayRadion(boolean value) {
        this.needPlayRadio = value;
    }

    public boolean isUseGPS() {
        return isUseGPS;
    }

    public void setUseGPS(boolean isUseGPS) {
        this.isUseGPS = isUseGPS;
    }

    public boolean isAlarmSetExternal() {
        return isAlarmSetExternal;
    }

    public void setAlarmSetExternal(boolean isAlarmSetExternal) {
        this.isAlarmSetExternal = isAlarmSetExternal;
    }

    public int getLastPendingIntentCode() {
        return lastPendingIntentCode;
    }

    public void setLastPendingIntentCode(int lastPendingIntentCode) {
        this.lastPendingIntentCode = lastPendingIntentCode;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public boolean isAlarmPlayed() {
        return isAlarmPlayed;
    }

    public void setAlarmPlayed(boolean isAlarmPlayed) {
        this.isAlarmPlayed = isAlarmPlayed;
    }

    public boolean isAlarmSet() {
        return isAlarmSet;
    }

    public void setAlarmSet(boolean isAlarmSet) {
        this.isAlarmSet = isAlarmSet;
    }

    public int getShutdownDelay() {
        return shutdownDelay;
    }

    public void setShutdownDelay(int shutdownDelay) {
        this.shutdownDelay = shutdownDelay;
    }

    public long getShutdownSetTime() {
        return shutdownSetTime;
    }

    public void setShutdownSetTime(long shutdownSetTime) {
        this.shutdownSetTime = shutdownSetTime;
    }

    public float getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(float alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    @Override
    public String getJsonData() {
        // Writes fourteen values under keys equal to the field names; the float alarmVolume
        // becomes a JSON number.
        JSONObject json = new JSONObject();
        try {
            json.put("lastPendingIntentCode", lastPendingIntentCode);
            json.put("alarmHour", alarmHour);
            json.put("alarmMinute", alarmMinute);
            json.put("alarmVolume", alarmVolume);
            json.put("isAlarmPlayed", isAlarmPlayed);
            json.put("isAlarmSet", isAlarmSet);
            json.put("shutdownDelay", shutdownDelay);
            json.put("shutdownSetTime", shutdownSetTime);
            json.put("isAlarmSetExternal", isAlarmSetExternal);
            json.put("needPlayRadio", needPlayRadio);
            json.put("isUseGPS", isUseGPS);
            json.put("preAlarmType", preAlarmType);
            json.put("currentStartHour", currentStartHour);
            json.put("currentStartMinute", currentStartMinute);
        } catch (JSONException e) {
            LogFactory.get().e(AlarmSetup.class, "Save data to json error", e);
            // A JSONException is logged and turned into an empty string instead of partial JSON.
            return "";
        }
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {

    }

    @Override
    public boolean getLoadComplete() {
        return true;
    }

    @Override
    public void setLoadComplete(boolean value) {

    }

    /**
     * Milliseconds to wait between checks, as returned by getNextAlarmTime: two minutes when the
     * alarm is far away or already passed, one second in its final minute.
     */
    public static final long ALARM_BIG_INTERVAL = 120000;
    public static final long ALARM_SMALL_INTERVAL = 1000;
    public static final long ALARM_WAIT_SMALL_INTERVAL = 60000;
    /**
     * More then this time before alarm we use ALARM_BIG_INTERVAL accuracy
     */
    public static final long ALARM_WAIT_MID_TIME = 3600000;
    /**
     * Interval used when the alarm is less than ALARM_WAIT_MID_TIME away
     */
    public static final long ALARM_MID_TIME = 30000;
    public static final long ALARM_PRE_START_TIMEOUT = 60 * 1000;

    public static final int LOCK_BEFORE_MAIN_ACTIVITY_DELAY = 10000;
    public static final int LOCK_BEFORE_ALARM_DELAY = 3000;
    public static final int LOCK_BEFORE_CLOSE_ALARM = 5000;

    public static final int MAX_PLAY_ALARM_TIME = 60000;

    public static final long CUSTOM_PRE_ALARM_MAXIMUM_SIZE = 1024 * 100;

    public static final int PRE_ALARM_CUSTOM = 1;
    public static final int PRE_ALARM_OFF = 0;

    public static final int PRE_ALARM_LENGTH = 5000;

    public static final String PRE_ALARM_DEFAULT_FILE_NAME = "beep.mp3";
    public static final String PRE_ALARM_CUSTOM_FILE_NAME = "preAmarm.mp3";

    /**
     * Works on time of day only, converting both now and the target to milliseconds since
     * midnight. A target earlier in the day than now therefore gives a negative distance and is
     * not rolled over to tomorrow. The signed distance is written to distArray[0] when the array
     * is non-empty. The return value is how long to wait before the next check, with 0 meaning the
     * alarm is due.
     */
    public static long getNextAlarmTime(int hour24, int minute, long[] distArray) {
        long now;
        long alarmTime;
        Calendar c = Calendar.getInstance();
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        int nowSecond = c.get(Calendar.SECOND);

        // Milliseconds into the current day, ignoring the millisecond field; the largest value, at
        // 23:59:59, is 86,399,000 and fits in an int.
        now = nowHour * 60 * 60 * 1000 + nowMinute * 60 * 1000 + nowSecond * 1000;
        alarmTime = hour24 * 60 * 60 * 1000 + minute * 60 * 1000;

        long dist = alarmTime - now;

        if (distArray != null && distArray.length > 0)
            distArray[0] = dist;

        // Worked cases for a 07:30 target. At 07:30:01 the distance is -1000, inside the
        // -3000..2000 window, so 0. At 07:29:10 it is 50000, under one minute, so 1000. At
        // 07:00:00 it is 1800000, under an hour, so 30000. At 06:00:00 it is 5400000, so 120000.
        // At 07:31:00 it is -60000, already passed, so 120000.
        if (dist <= 2000 && dist >= -3000)
            return 0;
        else if (dist < 0)
            return ALARM_BIG_INTERVAL;
        else if (dist < ALARM_WAIT_SMALL_INTERVAL)
            return ALARM_SMALL_INTERVAL;
        else if (dist < ALARM_WAIT_MID_TIME)
            return ALARM_MID_TIME;
        else
            return ALARM_BIG_INTERVAL;
    }

    /**
     * When MirabexAppUtils reports a running instance, the alarm activity is started directly with
     * the alarm URL. Otherwise the app is launched through SplashActivity with a boolean extra
     * saying whether to start one minute early or to start and play the alarm, and the URL is not
     * passed on that path.
     */
    public static void openAlarmActivity(Context context, String alarmUrl, boolean preStart) {
        Intent intent;
        boolean isCopy = MirabexAppUtils.getRunningInstance(context);
        if (isCopy) {
            intent = new Intent();
            intent.setClass(context, ActivatedAlarmActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context
            // that is not an Activity, such as a receiver or service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("alarm_url", alarmUrl);
            context.startActivity(intent);
        } else {
            if (preStart) {
                intent = new Intent();
                intent.putExtra("EXTRA_START_ONE_MINUTE_BEFORE", true);
                intent.setClass(context, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
            } else {
                intent = new Intent();
                intent.putExtra("EXTRA_START_AND_PLAY_ALARM", true);
                intent.setClass(context, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
            }
        }
    }

    /**
     * Schedules a single broadcast periodLength milliseconds from now; the action is the package
     * name plus ACTION_ON_ALARM, which keeps it specific to this installed package.
     */
    public static void startWaitPediod(Context context, int hour, int minute, long periodLength, int pendingIntentCode) {
        Intent intent = new Intent(context.getPackageName() + ACTION_ON_ALARM);

        // pass info to new pending intent
        intent.putExtra(EXTRA_ALARM_INTENT_ID, pendingIntentCode);
        intent.putExtra(EXTRA_ALARM_HOUR, hour);
        intent.putExtra(EXTRA_ALARM_MINUTE, minute);

        // With the same request code, FLAG_UPDATE_CURRENT reuses the existing PendingIntent and
        // replaces its extras. AlarmManager.set then cancels any alarm already scheduled for that
        // PendingIntent, so a second call with the same code moves the wake-up rather than adding
        // another one.
        PendingIntent pi = PendingIntent.getBroadcast(context, pendingIntentCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed realtime counts from boot and ignores wall-clock changes, and the WAKEUP type
        // fires even while the device sleeps.
        long wakeUpTime = SystemClock.elapsedRealtime() + periodLength;

        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, pi);
    }

}
