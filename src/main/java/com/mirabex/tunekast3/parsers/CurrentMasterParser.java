/*
 * Builds a CurrentMaster model from a JSON object string. The raw string is kept as the model's
 * JSON data, a fixed set of ad, pre-roll and polling fields is copied, and each element of the
 * items array is parsed into a CurrentMasterItem by a fresh CurrentMasterItemParser. The model is
 * marked complete only when every step succeeds; on a JSONException the error is logged and the
 * partly filled model is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentMasterParser implements Parser<CurrentMaster> {

    @Override
    public CurrentMaster parse(String jsonData) {
        CurrentMaster cm = new CurrentMaster();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                cm.setJsonData(jsonData);
                // getString throws when a key is absent, so one missing field aborts the rest of
                // the parse. Load complete stays unset, and fields assigned earlier remain.
                cm.setAdHeight(jsonObject.getString("ad_height"));
                cm.setAdWidth(jsonObject.getString("ad_width"));
                cm.setPreRollAudioUrl(jsonObject.getString("pre_roll_audio_url"));
                cm.setPreRollAudioInterval(jsonObject.getString("pre_roll_audio_interval"));
                cm.setAdSiteId(jsonObject.getString("ad_site_id"));
                cm.setAdPartherId(jsonObject.getString("ad_partner_id"));
                cm.setAdParameters(jsonObject.getString("ad_parameters"));
                cm.setAdPoll(jsonObject.getString("ad_poll"));
                cm.setAdInterstitialImageSiteId(jsonObject.getString("ad_interstitial_image_site_id"));
                cm.setAdInterstitialImagePartnerId(jsonObject.getString("ad_interstitial_image_partner_id"));
                cm.setAdInterstitialImageParameters(jsonObject.getString("ad_interstitial_image_parameters"));
                cm.setAdInterstitialImageWidth(jsonObject.getString("ad_interstitial_image_width"));
                cm.setAdInterstitialImageHeight(jsonObject.getString("ad_interstitial_image_height"));
                cm.setItemsMd5(jsonObject.getString("items_md5"));
                // The poll value is given in seconds and stored in milliseconds, so 30 becomes
                // 30000. An absent or non-numeric value gives 0.
                cm.setPollingTime(jsonObject.optInt("get_curr_poll", 0) * 1000);
                cm.setPollingURL(jsonObject.getString("get_curr_url"));

                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJsonObject = (JSONObject) jsonArray.get(i);

                    // Created with new for each element instead of being taken from ParserFactory.
                    // It gets the element re-serialized as text because parse accepts a string.
                    CurrentMasterItemParser parser = new CurrentMasterItemParser();
                    CurrentMasterItem item = parser.parse(itemJsonObject.toString());

                    cm.addCurrentMasterItem(item);
                }
                // Reached only after every required field and every item parsed without a
                // JSONException.
                cm.setLoadComplete(true);
            } catch (JSONException e) {
                // notify error
                LogFactory.get().e(CurrentMaster.class, "CurrentMaster Parser error ", e);
            }
        }
		System.gc();
        return cm;
    }
}
