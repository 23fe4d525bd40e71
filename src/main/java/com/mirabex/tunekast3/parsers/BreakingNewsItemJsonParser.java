/*
 * Fills a BreakingNewsItem from its stored JSON: five string fields and an optional array of text
 * lines appended in array order. Absent string keys become null rather than empty strings.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads BreakingNewsItem.getJsonData():
 * {"audio_id":"bn1","audio_url":"http://.../bn1.mp3","img":"http://.../bn.png","img_md5":"b1",
 *  "timestamp":"1393840000","lines":["Breaking","Road closed downtown"]}
 */
public class BreakingNewsItemJsonParser implements Parser<BreakingNewsItem> {

    @Override
    public BreakingNewsItem parse(String jsonData) {
        BreakingNewsItem item = new BreakingNewsItem();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                item.setAudioId(jsonObject.optString("audio_id", null));
                item.setAudioUrl(jsonObject.optString("audio_url", null));
                item.setImageUrl(jsonObject.optString("img", null));
                item.setImageMd5(jsonObject.optString("img_md5", null));
                item.setTime(jsonObject.optString("timestamp", null));
                // A missing or non-array "lines" value leaves the item with no lines added.
                JSONArray lines = jsonObject.optJSONArray("lines");
                if (lines != null) {
                    for (int i = 0; i < lines.length(); i++) {
                        item.addLine(lines.getString(i));
                    }
                }
                // Reached only when nothing threw, so empty or malformed input returns an item
                // whose load flag was never set to true.
                item.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(BreakingNewsItem.class, "BreakingNewsItem Parser error ", e);
            }
        }
        return item;
    }
}
