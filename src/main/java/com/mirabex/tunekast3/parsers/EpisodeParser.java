/*
 * Turns one episode's JSON object into an Episode, keeping the raw text alongside the copied
 * fields so it can be stored again unchanged. Missing keys become empty strings. The id comes from
 * "id" or, when that is empty or absent, from DownloadsAudioIdGenerator applied to the audio url.
 * Text that is not an object returns an Episode with nothing set and without load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a podcast's episode "items" (also the "episode" of a saved DownloadItem):
 * {"id":"ep-101","line1":"Episode 101","line2":"Mar 3","audio_url":"http://.../ep101.mp3",
 *  "duration":"1500","nxt_scrn_url":"http://.../ep101.mp4","vpodcast_id":"","vpodcast_episode_id":"",
 *  "premium_id":"","search_index":""}
 * An episode without an id gets the one made from its audio url, as the downloads do.
 */
public class EpisodeParser implements Parser<Episode> {

    @Override
    public Episode parse(String jsonData) {
        Episode episode = new Episode();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // Kept only once the text has parsed as an object, so a stored episode's JSON data
                // is always readable again.
                episode.setJsonData(jsonData);
                episode.setLine1(jsonObject.optString("line1", ""));
                episode.setLine2(jsonObject.optString("line2", ""));
                episode.setAudioUrl(jsonObject.optString("audio_url", ""));
                episode.setDuration(jsonObject.optString("duration", ""));
                episode.setPremiumId(jsonObject.optString("premium_id", ""));
                episode.setSearchIndex(jsonObject.optString("search_index", ""));
                episode.setNxtScrnUrl(jsonObject.optString("nxt_scrn_url", ""));
                episode.setVpodcastId(jsonObject.optString("vpodcast_id", ""));
                episode.setVpodcastEpisodeId(jsonObject.optString("vpodcast_episode_id", ""));
                String id = jsonObject.optString("id", "");
                if (TextUtils.isEmpty(id)) {
                    id = DownloadsAudioIdGenerator.generateIdFrom(episode.getAudioUrl());
                }
                episode.setId(id);
                episode.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(Episode.class, "Episode Parser error ", e);
            }
        }
        return episode;
    }
}
