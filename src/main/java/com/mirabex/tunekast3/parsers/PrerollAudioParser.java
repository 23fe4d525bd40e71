/*
 * Reads pre-roll audio settings from JSON using the key constants below, then returns whatever the
 * injected TestingHelper.prepareModelData gives back for the filled model. parse relies on Guice
 * having injected testingHelper before it is called.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudioParser implements Parser<PrerollAudio> {
    public static final String PRE_ROLL_AUDIO_ID = "pre_roll_audio_id";
    public static final String PRE_ROLL_AUDIO_URL = "pre_roll_audio_url";
    public static final String PRE_ROLL_AUDIO_TRACKING = "pre_roll_audio_tracking";
    public static final String PRE_ROLL_AUDIO_MD5 = "pre_roll_audio_md5";
    public static final String PRE_ROLL_AUDIO_INTERVAL = "pre_roll_audio_interval";

    @Inject
    private TestingHelper testingHelper;

    @Override
    public PrerollAudio parse(String jsonString) {
        PrerollAudio result = new PrerollAudio();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // optString yields an empty string for a missing key, so id, url and md5 never fail.
            // They are set before the tracking array, which can throw.
            result.setAudioId(jsonObject.optString(PRE_ROLL_AUDIO_ID));
            result.setAudioUrl(jsonObject.optString(PRE_ROLL_AUDIO_URL));
            result.setAudioMd5(jsonObject.optString(PRE_ROLL_AUDIO_MD5));
            // The tracking array is required. If it is absent, the exception skips the tracking
            // loop and the interval, and the partial model is still passed on.
            final JSONArray urls = jsonObject.getJSONArray(PRE_ROLL_AUDIO_TRACKING);
            for (int i = 0; i < urls.length(); i++) {
                String trackingUrl = urls.getString(i);
                result.addTrackingUrl(trackingUrl);
            }
            // The interval falls back to 0 when the key is missing or not numeric.
            result.setAudioInterval(jsonObject.optLong(PRE_ROLL_AUDIO_INTERVAL, 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.gc();

        return testingHelper.prepareModelData(result);
    }
}
