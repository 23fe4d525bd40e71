/*
 * Reads one station entry into a MultistationItem, keeping the raw text and copying the listed
 * keys. Every key except "station_id" falls back to an empty string. The raw text is stored before
 * the id is read, so an entry without a usable station_id comes back with its JSON data, no other
 * fields and no load-complete flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the station list's "stations":
 * {"station_id":1,"display_station_name":"Demo Rock","description":"Classic rock","genre":"Rock",
 *  "city":"Springfield","icon_url":"http://.../st1.png","icon_md5":"...","nxt_scrn_url":"http://.../station/1"}
 * nxt_scrn_url is the url of the station's profile. Other keys (e.g. "lat", "lon") are kept in the
 * stored JSON only.
 */
public class MultistationItemParser implements Parser<MultistationItem> {

    @Override
    public MultistationItem parse(String jsonData) {
        MultistationItem item = new MultistationItem();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                item.setJsonData(jsonData);
                // getInt throws JSONException when the key is missing or cannot be read as a
                // number. MultistationMasterParser still adds such an item to its list, because
                // the exception is caught here rather than passed up.
                item.setStationId(jsonObject.getInt("station_id"));
                item.setDisplayStationName(jsonObject.optString("display_station_name", ""));
                item.setDescription(jsonObject.optString("description", ""));
                item.setGenre(jsonObject.optString("genre", ""));
                item.setCity(jsonObject.optString("city", ""));
                item.setIcon(jsonObject.optString("icon_url", ""));
                item.setIconMd5(jsonObject.optString("icon_md5", ""));
                item.setNxtSrnUrl(jsonObject.optString("nxt_scrn_url", ""));
                item.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(MultistationItem.class, "MultistationItem Parser error ", e);
            }
        }
        return item;
    }
}
