/*
 * Holds one breaking-news item as plain fields filled through setters and addLine, and builds a
 * fresh JSON object from them on every getJsonData call. Nothing is cached, so the JSON always
 * reflects the current fields and line order.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One breaking-news item: its audio, image and text lines. getJsonData() is built from the fields,
 * in the form BreakingNewsItemJsonParser reads (the player sends it to the now-playing panel):
 * {"audio_id":"bn1","audio_url":"http://.../bn1.mp3","img":"http://.../bn.png","img_md5":"b1",
 *  "timestamp":"1393840000","lines":["Breaking","Road closed downtown"]}
 */
public class BreakingNewsItem implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String audioId;
	private String audioUrl;
	private String imageUrl;
	private String imageMd5;
	private String time;
	/**
	 * Order of addLine calls is the order written to "lines"; getLines returns this live list, so
	 * changes made through it show in the next JSON.
	 */
	private ArrayList<String> lines = new ArrayList<String>();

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
		// A new object on each call, so repeated calls give the same text for unchanged fields.
		JSONObject json = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so unset fields are left out of
			// the JSON rather than written as null.
			json.put("audio_id", audioId);
			json.put("audio_url", audioUrl);
			json.put("img", imageUrl);
			json.put("img_md5", imageMd5);
			json.put("timestamp", time);
			// Copies the lines into a JSON array in list order; an empty list gives "lines":[].
			json.put("lines", new JSONArray(lines));
		} catch (JSONException e) {
			// On failure the object built so far is still returned, so the JSON may lack the later
			// keys.
			LogFactory.get().e(BreakingNewsItem.class, "fail to get Json", e);
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String data) {

	}

	public void addLine(String line) {
		lines.add(line);
	}

	public ArrayList<String> getLines() {
		return lines;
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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "BreakingNewsItem [audioId=" + audioId + ", audioUrl=" + audioUrl + ", imageUrl=" + imageUrl
				+ ", imageMd5=" + imageMd5 + ", time=" + time + ", lines=" + lines + "]";
	}
}
