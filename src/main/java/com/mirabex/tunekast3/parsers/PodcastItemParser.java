/*
 * Copies one podcast list entry into a PodcastItem, keeping the raw text and every listed key,
 * with "" as the fallback. Only text that is not a JSON object fails, which gives an item with
 * nothing set and no load-complete flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the podcast list's "items":
 * {"line1":"Morning Show","line2":"Weekday highlights","line3":"The Morning Show",
 *  "img_url":"http://.../pod1.png","img_md5":"p1","nxt_scrn_url":"http://.../podcast_episodes_1.json"}
 */
public class PodcastItemParser implements Parser<PodcastItem> {

    @Override
    public PodcastItem parse(String jsonData) {
        PodcastItem item = new PodcastItem();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // Stored once the text has parsed, so the raw copy is always a readable object.
                item.setJsonData(jsonData);
                item.setLine1(jsonObject.optString("line1", ""));
                item.setLine2(jsonObject.optString("line2", ""));
                item.setLine3(jsonObject.optString("line3", ""));
                item.setImgUrl(jsonObject.optString("img_url", ""));
                item.setImgMd5(jsonObject.optString("img_md5", ""));
                item.setNxtScrnUrl(jsonObject.optString("nxt_scrn_url", ""));
                item.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(PodcastItem.class, "PodcastItem Parser error ", e);
            }
        }
        return item;
    }
}
