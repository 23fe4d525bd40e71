/*
 * Parses one playlist page into a Playlist: ad settings, the next-page url and end-of-list flag,
 * three local-only fields, and the songs grouped into PlaylistCells of three. parse copies the
 * flat keys first, then walks "items" in steps of three and calls parseItem for each slot of a
 * cell. Only "items" is required. Without it, the header fields are already set when the exception
 * comes, but the playlist is not load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playlist page:
 * {"ad_list_site_id":"","ad_list_partner_id":"","ad_list_parameters":"","ad_list_width":"320",
 *  "ad_list_height":"50","ad_list_poll":"60","ad_interstitial_image_site_id":"",
 *  "ad_interstitial_image_partner_id":"","ad_interstitial_image_parameters":"",
 *  "nxt_list_url":"http://.../playlist_2.json","eol":"0",
 *  "items":[{"cover_art":"http://.../c1.jpg","line1":"Sample Song A","line2":"Sample Artist",
 *            "line3":"10:42 AM","nxt_scrn_url":"http://.../songinfo_1.json"}, ...]}
 * Every key is optional except "items". eol "1" (the default) marks the last page. The items are
 * grouped three to a cell; the last cell is filled up with empty items.
 * Local only: internal_url, internal_station_name, internal_title.
 */
public class PlaylistParser implements Parser<Playlist> {

    @Override
    public Playlist parse(String jsonData) {
        Playlist playlist = new Playlist();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                playlist.setJsonData(jsonData);

                playlist.setAdListSiteId(jsonObject.optString("ad_list_site_id", ""));
                playlist.setAdListPartnerId(jsonObject.optString("ad_list_partner_id", ""));
                playlist.setAdListParameters(jsonObject.optString("ad_list_parameters", ""));
                // Width and height fall back to "0" rather than "", so a page with no ad sizes
                // still yields a number-like string.
                playlist.setAdListWidth(jsonObject.optString("ad_list_width", "0"));
                playlist.setAdListHeight(jsonObject.optString("ad_list_height", "0"));
                playlist.setAdListPollTime(jsonObject.optString("ad_list_poll", ""));
                playlist.setAdImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
                playlist.setAdImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
                playlist.setAdImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));

                playlist.setNextListUrl(jsonObject.optString("nxt_list_url", ""));
                // A page without eol reads as "1", the last page, even when nxt_list_url is
                // present.
                playlist.setEol(jsonObject.optString("eol", "1"));

                // Only the stored copy carries these keys, so text straight from the server leaves
                // url, station name and title empty.
                playlist.setUrl(jsonObject.optString("internal_url", ""));
                playlist.setStationName(jsonObject.optString("internal_station_name", ""));
                playlist.setTitle(jsonObject.optString("internal_title", ""));

                JSONArray items = jsonObject.getJSONArray("items");
                // Seven items give cells at i = 0, 3 and 6, and the last cell holds item 6 and two
                // empty items. An empty array gives no cells and still marks the page
                // load-complete.
                for (int i = 0; i < items.length(); i += 3) {
                    playlist.addPlaylistCell(new PlaylistCell(parseItem(items, i), parseItem(items, i + 1), parseItem(items, i + 2)));
                }

                playlist.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(Playlist.class, "Playlist Parser error ", e);
            }
        }
        System.gc();
        return playlist;
    }

    /**
     * An index past the end gives an empty item.
     */
    private PlaylistItem parseItem(JSONArray items, int index) throws JSONException {
        PlaylistItem item = new PlaylistItem();
        if (index < items.length()) {
            // getJSONObject throws for an element that is not an object. parse catches this only
            // at its top, so one bad element fails the whole page.
            JSONObject itemObject = items.getJSONObject(index);
            item.setCoverArt(itemObject.optString("cover_art", ""));
            item.setLine1(itemObject.optString("line1", ""));
            item.setLine2(itemObject.optString("line2", ""));
            item.setLine3(itemObject.optString("line3", ""));
            item.setNextScreenUrl(itemObject.optString("nxt_scrn_url", ""));
        }
        return item;
    }
}
