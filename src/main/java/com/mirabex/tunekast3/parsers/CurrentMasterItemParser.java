/*
 * Maps one now-playing cell from JSON onto a CurrentMasterItem, copying every key as a string with
 * "" as the fallback, so setters never receive null for an absent key. Numeric values such as
 * image widths and line alphas stay strings, and no value is checked. The raw text is also kept
 * through setJsonData. Empty input returns a blank item; malformed input is logged and gives the
 * same, in both cases without the load flag set.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the now-playing feed's "items" (all keys optional strings, "" when absent):
 * slider_cell_id; cell_img_url, cell_img_md5, cell_img_width, cell_img_height (the cover);
 * line1..line4 with line<n>_color (hex without '#', e.g. "FF8800") and line<n>_alpha;
 * cell_bar_img_{url,md5,width,height}; cell_atm_img_{url,md5,width,height};
 * cell_atm_type (what a tap does: "web", "web1", "web2", "web3", "normal" = song info json at
 * cell_atm_url, "audio" = an episode whose audio is cell_atm_url) and cell_atm_url; cell_type;
 * merc_source_id, merc_song_url, merc_album_url, merc_artist_url, merc_video_url; lyrics_url; cell_md5.
 * Example: {"cell_img_url":"http://.../c1.jpg","cell_img_md5":"c1","line1":"Now playing",
 * "line2":"Sample Song A","line3":"Sample Artist","line4":"","cell_atm_type":"normal",
 * "cell_atm_url":"http://.../songinfo_1.json"}
 */
public class CurrentMasterItemParser implements Parser<CurrentMasterItem> {

    @Override
    public CurrentMasterItem parse(String jsonData) {
        CurrentMasterItem item = new CurrentMasterItem();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // Stored only after the constructor accepted the text, so the kept JSON is text
                // that parsed; all fields are then read from the same object.
                item.setJsonData(jsonData);
                // optString coerces non-string values to text, so "cell_img_width": 120 is stored
                // as "120".
                item.setSliderCellId(jsonObject.optString("slider_cell_id", ""));
                item.setCellImageUrl(jsonObject.optString("cell_img_url", ""));
                item.setCellImageMd5(jsonObject.optString("cell_img_md5", ""));
                item.setCellImageWidth(jsonObject.optString("cell_img_width", ""));
                item.setCellImageHeight(jsonObject.optString("cell_img_height", ""));
                // line1 to line4 each read text, color and alpha as a group of three keys; a
                // missing key blanks only its own field.
                item.setLine1(jsonObject.optString("line1", ""));
                item.setLine1Color(jsonObject.optString("line1_color", ""));
                item.setLine1Alpha(jsonObject.optString("line1_alpha", ""));
                item.setLine2(jsonObject.optString("line2", ""));
                item.setLine2Color(jsonObject.optString("line2_color", ""));
                item.setLine2Alpha(jsonObject.optString("line2_alpha", ""));
                item.setLine3(jsonObject.optString("line3", ""));
                item.setLine3Color(jsonObject.optString("line3_color", ""));
                item.setLine3Alpha(jsonObject.optString("line3_alpha", ""));
                item.setLine4(jsonObject.optString("line4", ""));
                item.setLine4Color(jsonObject.optString("line4_color", ""));
                item.setLine4Alpha(jsonObject.optString("line4_alpha", ""));
                item.setCellBarImageUrl(jsonObject.optString("cell_bar_img_url", ""));
                item.setCellBarImageMd5(jsonObject.optString("cell_bar_img_md5", ""));
                item.setCellBarImageWidth(jsonObject.optString("cell_bar_img_width", ""));
                item.setCellBarImageHeight(jsonObject.optString("cell_bar_img_height", ""));
                item.setCellAtmImageUrl(jsonObject.optString("cell_atm_img_url", ""));
                item.setCellAtmImageMd5(jsonObject.optString("cell_atm_img_md5", ""));
                item.setCellAtmImageWidth(jsonObject.optString("cell_atm_img_width", ""));
                item.setCellAtmImageHeight(jsonObject.optString("cell_atm_img_height", ""));
                // Kept as sent: the type decides how cell_atm_url is used on a tap, and an unknown
                // or absent type is stored the same way.
                item.setCellAtmType(jsonObject.optString("cell_atm_type", ""));
                item.setCellAtmUrl(jsonObject.optString("cell_atm_url", ""));
                item.setCellType(jsonObject.optString("cell_type", ""));
                // The merc_ keys fill the fields named Merchant.
                item.setMerchantSourceId(jsonObject.optString("merc_source_id", ""));
                item.setMerchantSongUrl(jsonObject.optString("merc_song_url", ""));
                item.setMerchantAlbumUrl(jsonObject.optString("merc_album_url", ""));
                item.setMerchantArtistUrl(jsonObject.optString("merc_artist_url", ""));
                item.setMerchantVideoUrl(jsonObject.optString("merc_video_url", ""));
                item.setLyricsUrl(jsonObject.optString("lyrics_url", ""));
                item.setCellMd5(jsonObject.optString("cell_md5", ""));
                // Reached only when the constructor succeeded; the optString calls above never
                // throw.
                item.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(CurrentMasterItem.class, "CurrentMasterItem Parser error ", e);
            }
        }
        return item;
    }
}
