/*
 * Reads the station list into a MultistationMaster: the list md5, the cache period, the genre and
 * city filters and one MultistationItem per station, plus the two keys found only in the stored
 * copy. Each array is optional and read in order, and station entries go through
 * MultistationItemParser one at a time. A short md5-only reply still parses and is marked
 * load-complete, with empty lists and a zero cache period. An array element of the wrong type
 * throws, which keeps the entries read so far and leaves load-complete unset.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station list (station_list_url):
 * {"list_md5":"v1","cache_period":3600,"genres":["Rock","News"],"cities":["Springfield"],
 *  "stations":[ MultistationItemParser's objects ]}
 * cache_period is in seconds and kept in milliseconds. With data=md5 in the query the server sends
 * only {"list_md5":"v1"}, so every key is optional. The stored form adds "last_played_station_id"
 * (-1 = none) and "last_update_time" (ms).
 */
public class MultistationMasterParser implements Parser<MultistationMaster> {

    @Override
    public MultistationMaster parse(String jsonData) {
        MultistationMaster result = new MultistationMaster();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                result.setJsonData(jsonData);
                result.setListMd5(jsonObject.optString("list_md5", ""));
                // Converts seconds to milliseconds: 3600 becomes 3,600,000. The product is a long,
                // so large periods do not overflow an int.
                result.setCachePeriod(jsonObject.optLong("cache_period", 0) * 1000);
                // Only the stored form carries these two keys, so text straight from the server
                // gives -1 for both.
                result.setLastPlayedStationId(jsonObject.optInt("last_played_station_id", -1));
                result.setLastUpdateTime(jsonObject.optLong("last_update_time", -1));

                JSONArray genres = jsonObject.optJSONArray("genres");
                if (genres != null) {
                    for (int i = 0; i < genres.length(); i++) {
                        result.addGenre(genres.getString(i));
                    }
                }
                JSONArray cities = jsonObject.optJSONArray("cities");
                if (cities != null) {
                    for (int i = 0; i < cities.length(); i++) {
                        result.addCity(cities.getString(i));
                    }
                }
                JSONArray stations = jsonObject.optJSONArray("stations");
                if (stations != null) {
                    for (int i = 0; i < stations.length(); i++) {
                        // A station missing its id is still added, because MultistationItemParser
                        // catches its own exception and returns an item without load-complete.
                        MultistationItemParser itemParser = new MultistationItemParser();
                        result.addStation(itemParser.parse(stations.getJSONObject(i).toString()));
                    }
                }
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(MultistationMaster.class, "MultistationMaster Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
