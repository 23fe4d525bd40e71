/*
 * Rebuilds a saved download from its JSON text, passing the nested "episode" object to
 * EpisodeParser and copying the podcast, station, file and progress fields onto a new
 * DownloadItem. Every key is read with a fallback, so only text that is not a JSON object fails.
 * In that case the item comes back with its defaults and without load-complete set.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads DownloadItem.getJson() (the intent extra "DownloadItem" and the saved downloads):
 * {"id":"ep-101","episode":{EpisodeParser's object},"podcast_img_url":"...","podcast_img_md5":"p1",
 *  "podcast_img_width":"300","podcast_img_height":"300","podcast_line1":"Morning Show",
 *  "podcast_line2":"Weekday highlights","station_name":"Sample FM","station_url":"http://.../share",
 *  "track_name":"The Morning Show","file_path":"","total_bytes":0,"downloaded_bytes":0,
 *  "download_complete":false}
 * The id is the episode's. Empty or broken input gives an item without an episode.
 */
public class DownloadItemParser implements Parser<DownloadItem> {

    @Override
    public DownloadItem parse(String jsonData) {
        // The item is created before any check, so every path returns a non-null object, including
        // empty or null input.
        DownloadItem item = new DownloadItem();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // optJSONObject gives null when the key is missing or is not an object, so a
                // download saved without an episode still parses and simply gets no episode set.
                JSONObject episode = jsonObject.optJSONObject("episode");
                if (episode != null) {
                    // The episode is passed as text so that EpisodeParser keeps that exact text as
                    // its own JSON data and can fill in an id from the audio url; the outer "id"
                    // key is never read here.
                    item.setEpisode(new EpisodeParser().parse(episode.toString()));
                }
                item.setPodcastImgUrl(jsonObject.optString("podcast_img_url", ""));
                item.setPodcastImgMd5(jsonObject.optString("podcast_img_md5", ""));
                item.setPodcastImgWidth(jsonObject.optString("podcast_img_width", ""));
                item.setPodcastImgHeight(jsonObject.optString("podcast_img_height", ""));
                item.setPodcastLine1(jsonObject.optString("podcast_line1", ""));
                item.setPodcastLine2(jsonObject.optString("podcast_line2", ""));
                item.setStationName(jsonObject.optString("station_name", ""));
                item.setStationUrl(jsonObject.optString("station_url", ""));
                item.setTrackName(jsonObject.optString("track_name", ""));
                item.setFilePath(jsonObject.optString("file_path", ""));
                // Byte counts fall back to 0, so an entry saved without progress reads as nothing
                // downloaded.
                item.setTotalBytes(jsonObject.optLong("total_bytes", 0));
                item.setDownloadedBytes(jsonObject.optLong("downloaded_bytes", 0));
                item.setDownloadComplete(jsonObject.optBoolean("download_complete", false));
                // Reached only when the text parsed as an object, since every read above uses a
                // fallback and cannot throw.
                item.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(DownloadItem.class, "DownloadItem Parser error ", e);
            }
        }
        return item;
    }
}
