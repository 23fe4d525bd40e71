/*
 * Reads the station's reply to a sent text message into a TextStation, keeping the raw text plus
 * the status and message strings. Either key may be missing and then reads as "", which is neither
 * "1" nor "0". Only text that is not a JSON object leaves the result unloaded.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.TextStation;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's reply to sendText (msg, email and c_datetime in the query):
 * {"status":"1","message":"Thank you! Your message was received."}
 * status "1" = taken, "0" = refused; message is the text to show. Both default to "".
 */
public class TextStationParser implements Parser<TextStation> {

    @Override
    public TextStation parse(String jsonData) {
        TextStation result = new TextStation();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                result.setJsonData(jsonData);
                // Kept as a string. A reply carrying the number 1 instead of "1" still reads as
                // "1", because optString turns numbers into text.
                result.setStatus(jsonObject.optString("status", ""));
                result.setMessage(jsonObject.optString("message", ""));
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(TextStation.class, "TextStation Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
