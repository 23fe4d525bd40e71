/*
 * Describes one preroll audio ad: its id, url, md5, repeat interval and tracking urls. getJsonData
 * builds the JSON fresh from these fields using PrerollAudioParser's key names, so the result is
 * in the form that parser reads. setJsonData keeps nothing, so the fields are the only state.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.parsers.PrerollAudioParser;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio ad to play before the stream, the urls to call when it plays, and how often
 * (audioInterval, in seconds). getJsonData() is built from the fields in the feed's own form.
 */
public class PrerollAudio implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String audioId;
	private String audioUrl;
	private String audioMd5;
	/**
	 * Zero until setAudioInterval is called.
	 */
	private long audioInterval;
	/**
	 * Filled in call order by addTrackingUrl; duplicates are kept.
	 */
	private List<String> audioTrackingUrls = new ArrayList<String>();

	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public String getJsonData() {
		// The object is created outside the try, so if a put fails, the keys already added are
		// still returned. A null field leaves its key out, since org.json's put removes a key
		// whose value is null. Example: id "a", url null, md5 null, one tracking url "t" and
		// interval 30 give the id key, a tracking array ["t"] and the interval 30.
		JSONObject json = new JSONObject();
		try {
			json.put(PrerollAudioParser.PRE_ROLL_AUDIO_ID, audioId);
			json.put(PrerollAudioParser.PRE_ROLL_AUDIO_URL, audioUrl);
			json.put(PrerollAudioParser.PRE_ROLL_AUDIO_MD5, audioMd5);
			// The JSONArray takes the list's entries as they are at this call; later
			// addTrackingUrl calls do not change text already returned.
			json.put(PrerollAudioParser.PRE_ROLL_AUDIO_TRACKING, new JSONArray(audioTrackingUrls));
			json.put(PrerollAudioParser.PRE_ROLL_AUDIO_INTERVAL, audioInterval);
		} catch (JSONException e) {
			LogFactory.get().e(PrerollAudio.class, "fail to get Json", e);
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String data) {

	}

	public void addTrackingUrl(String url) {
		audioTrackingUrls.add(url);
	}

	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}

	public String getAudioId() {
		return audioId;
	}

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public void setAudioMd5(String audioMd5) {
		this.audioMd5 = audioMd5;
	}

	public long getAudioInterval() {
		return audioInterval;
	}

	public void setAudioInterval(long audioInterval) {
		this.audioInterval = audioInterval;
	}

	@Override
	public String toString() {
		// Lists id, url, interval and tracking urls; the md5 is left out.
		return "PrerollAudio [audioId=" + audioId + ", audioUrl=" + audioUrl + ", audioInterval=" + audioInterval
				+ ", audioTrackingUrls=" + audioTrackingUrls + "]";
	}
}
