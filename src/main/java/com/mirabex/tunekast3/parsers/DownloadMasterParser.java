/*
 * Rebuilds the list of saved downloads. Each element of the required "items" array goes through
 * its own DownloadItemParser, and the results are added in array order. A missing "items" key or a
 * non-object element throws; the list then keeps the items added before it and is not marked
 * load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads DownloadMaster.getJsonData(): {"items":[DownloadItemParser's objects]}.
 */
public class DownloadMasterParser implements Parser<DownloadMaster> {

    @Override
    public DownloadMaster parse(String jsonData) {
        DownloadMaster result = new DownloadMaster();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                JSONArray items = jsonObject.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    DownloadItemParser itemParser = new DownloadItemParser();
                    // Each element is turned back into text because DownloadItemParser accepts
                    // only a string.
                    result.add(itemParser.parse(items.getJSONObject(i).toString()));
                }
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(DownloadMaster.class, "DownloadMaster Parser error ", e);
            }
        }
        // Runs on every call, even for empty input.
        System.gc();
        return result;
    }
}
