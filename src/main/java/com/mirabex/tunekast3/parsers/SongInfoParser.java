/*
 * Fills a SongInfo from a song's detail reply: cover art, seven display lines, the audio, video
 * and store urls, the local-only page url, and the "songs" array. Every key is optional with "" as
 * the fallback, so only text that is not a JSON object fails, leaving nothing set and
 * load-complete off. As the sample shows, labels and values alternate across the lines, with line1
 * a label and line2 its value.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SongInfo;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song's details (every key optional):
 * {"cover_art":"http://.../c1.jpg","line1":"Song","line2":"Sample Song A","line3":"Artist",
 *  "line4":"Sample Artist","line5":"Album","line6":"Sample Album","line7":"Songs on this album",
 *  "audio_url":"http://.../sample_a.mp3","video_url":"http://.../sample_a.mp4",
 *  "merc_song_url":"http://.../store/a.html","songs":["Sample Song A","Sample Song B"]}
 * Local only: internal_url.
 */
public class SongInfoParser implements Parser<SongInfo> {

    @Override
    public SongInfo parse(String jsonData) {
        SongInfo songInfo = new SongInfo();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                songInfo.setJsonData(jsonData);
                songInfo.setCoverArt(jsonObject.optString("cover_art", ""));
                songInfo.setLine1(jsonObject.optString("line1", ""));
                songInfo.setLine2(jsonObject.optString("line2", ""));
                songInfo.setLine3(jsonObject.optString("line3", ""));
                songInfo.setLine4(jsonObject.optString("line4", ""));
                songInfo.setLine5(jsonObject.optString("line5", ""));
                songInfo.setLine6(jsonObject.optString("line6", ""));
                songInfo.setLine7(jsonObject.optString("line7", ""));
                songInfo.setAudioUrl(jsonObject.optString("audio_url", ""));
                songInfo.setVideoUrl(jsonObject.optString("video_url", ""));
                songInfo.setMercSongUrl(jsonObject.optString("merc_song_url", ""));
                // Only a stored copy carries internal_url, so a fresh server reply leaves the url
                // as "".
                songInfo.setUrl(jsonObject.optString("internal_url", ""));

                // Song titles are added in array order. A reply without "songs", or with something
                // other than an array under it, adds none and still counts as loaded.
                JSONArray songs = jsonObject.optJSONArray("songs");
                if (songs != null) {
                    for (int i = 0; i < songs.length(); i++) {
                        songInfo.addSong(songs.getString(i));
                    }
                }
                songInfo.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(SongInfo.class, "SongInfo Parser error ", e);
            }
        }
        System.gc();
        return songInfo;
    }
}
