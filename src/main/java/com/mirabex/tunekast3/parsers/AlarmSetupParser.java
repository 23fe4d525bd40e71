/*
 * Builds an AlarmSetup from the JSON text its model writes, reading each key with a fallback taken
 * from a freshly built AlarmSetup. Only the JSONObject constructor can throw here. Malformed input
 * is therefore logged and the untouched default object is returned, and null or empty input skips
 * parsing altogether.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back exactly what AlarmSetup.getJsonData() writes. An absent key keeps the model's own
 * default, and empty input gives a default AlarmSetup.
 */
public class AlarmSetupParser implements Parser<AlarmSetup> {

    @Override
    public AlarmSetup parse(String jsonData) {
        AlarmSetup alarmSetup = new AlarmSetup();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // The getter supplies the fallback, used when the key is absent or its value can't
                // be coerced to an int.
                alarmSetup.setLastPendingIntentCode(jsonObject.optInt("lastPendingIntentCode", alarmSetup.getLastPendingIntentCode()));
                alarmSetup.setAlarmHour(jsonObject.optInt("alarmHour", alarmSetup.getAlarmHour()));
                alarmSetup.setAlarmMinute(jsonObject.optInt("alarmMinute", alarmSetup.getAlarmMinute()));
                // Read as a double and narrowed to float for the setter.
                alarmSetup.setAlarmVolume((float) jsonObject.optDouble("alarmVolume", alarmSetup.getAlarmVolume()));
                alarmSetup.setAlarmPlayed(jsonObject.optBoolean("isAlarmPlayed", alarmSetup.isAlarmPlayed()));
                alarmSetup.setAlarmSet(jsonObject.optBoolean("isAlarmSet", alarmSetup.isAlarmSet()));
                alarmSetup.setShutdownDelay(jsonObject.optInt("shutdownDelay", alarmSetup.getShutdownDelay()));
                alarmSetup.setShutdownSetTime(jsonObject.optLong("shutdownSetTime", alarmSetup.getShutdownSetTime()));
                alarmSetup.setAlarmSetExternal(jsonObject.optBoolean("isAlarmSetExternal", alarmSetup.isAlarmSetExternal()));
                // The key needPlayRadio feeds setNeedPlayRadion; key names here have to match the
                // ones the model writes.
                alarmSetup.setNeedPlayRadion(jsonObject.optBoolean("needPlayRadio", alarmSetup.isNeedPlayRadio()));
                alarmSetup.setUseGPS(jsonObject.optBoolean("isUseGPS", alarmSetup.isUseGPS()));
                alarmSetup.setPreAlarmType(jsonObject.optInt("preAlarmType", alarmSetup.getPreAlarmType()));
                // The currentStart keys fill the pre-start hour and minute.
                alarmSetup.setPreStartHour(jsonObject.optInt("currentStartHour", alarmSetup.getPreStartHour()));
                alarmSetup.setPreStartMinute(jsonObject.optInt("currentStartMinute", alarmSetup.getPreStartMinute()));
            } catch (JSONException e) {
                LogFactory.get().e(AlarmSetup.class, "AlarmSetup Parser error ", e);
            }
        }
        System.gc();
        return alarmSetup;
    }
}
