/*
 * Builds an AdInterstitialData model from a JSON object string by copying four string fields, with
 * the partner id read from the key "parthnerId". Each field is read with optString, so an absent
 * key becomes an empty string. Null or empty input returns a model with no fields set, and so does
 * text that is not a JSON object, after the error is logged.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialDataParser implements Parser<AdInterstitialData> {

    @Override
    public AdInterstitialData parse(String jsonData) {
        AdInterstitialData adData = new AdInterstitialData();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                adData.setParameters(jsonObject.optString("parameters"));
                adData.setPartnerId(jsonObject.optString("parthnerId"));
                adData.setSiteId(jsonObject.optString("siteId"));
                adData.setRestartInBackground(jsonObject.optString("restartInBackground"));
            } catch (JSONException e) {
                // notify error
                LogFactory.get().e(AdInterstitialData.class, "Parser error ", e);
            }
        }
		System.gc();
        return adData;
    }
}
