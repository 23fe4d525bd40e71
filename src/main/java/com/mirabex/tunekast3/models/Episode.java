/*
 * Holds one episode: three ids, two text lines, an audio url, a duration, a premium id, a search
 * index and a next-screen url. getJsonData does not return the stored text directly. It rebuilds
 * JSON through getJson, laying the current line1, line2 and audioUrl over whatever text was
 * stored. Identity for equals and hashCode comes only from the three id fields, so collections
 * treat episodes with the same ids as one, whatever their titles.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable with a fixed id of 1, so adding or removing fields keeps older serialized forms
 * readable, with defaults for any new fields.
 */
public class Episode implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * These three ids, id, vpodcastEpisodeId and vpodcastId, are the only fields equals and
	 * hashCode look at.
	 */
	private String vpodcastEpisodeId;
	private String vpodcastId;
	private String id;
	private String line1;
	private String line2;
	private String audioUrl;
	private String duration;
	private String premiumId;

	/**
	 * Neither of these is written into the JSON built by getJson. They exist only as fields.
	 */
	private String searchIndex;
	private String nxtScrnUrl;

	/**
	 * getJson reads this text but never writes it back. After setters change line1, line2 or
	 * audioUrl, the field still holds the first text it was given.
	 */
	private String jsonData;
	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/**
	 * Built fresh on each call from getJson. It returns null only when getJson returned null, and
	 * the stored jsonData field is left untouched.
	 */
	@Override
	public String getJsonData() {
		JSONObject json = getJson();
		return (json == null ? null : json.toString());
	}

	/**
	 * Parses jsonData anew on every call (an episode built with setters has none and starts from
	 * an empty object), then overwrites "line1", "line2" and "audio_url" with the current
	 * field values, so edits made through the setters win over the original text. In org.json,
	 * putting a null value removes the key, so a null field drops that key from the result. A
	 * parse failure is logged and null is returned.
	 */
	public JSONObject getJson() {
		JSONObject json = null;
		try {
			json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("line1", this.line1);
			json.put("line2", this.line2);
			json.put("audio_url", this.audioUrl);
		} catch (JSONException e) {
			LogFactory.get().e(Episode.class, "fail to get Json", e);
		}
		return json;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getPremiumId() {
		return premiumId;
	}

	public void setPremiumId(String premiumId) {
		this.premiumId = premiumId;
	}

	public String getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(String searchIndex) {
		this.searchIndex = searchIndex;
	}

	public String getVpodcastEpisodeId() {
		return vpodcastEpisodeId;
	}

	public void setVpodcastEpisodeId(String vpodcastEpisodeId) {
		this.vpodcastEpisodeId = vpodcastEpisodeId;
	}

	public String getVpodcastId() {
		return vpodcastId;
	}

	public void setVpodcastId(String vpodcastId) {
		this.vpodcastId = vpodcastId;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}

	/**
	 * Combines the three ids in a fixed order with multiplier 31, and a null id counts as 0. With
	 * all three null: 1 becomes 31, then 961, then 29791. Keep these fields in step with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((vpodcastEpisodeId == null) ? 0 : vpodcastEpisodeId.hashCode());
		result = prime * result + ((vpodcastId == null) ? 0 : vpodcastId.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal to an Episode.
	 * Two null ids count as equal. line1, audioUrl and the other content fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Episode other = (Episode) obj;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (vpodcastEpisodeId == null) {
			if (other.vpodcastEpisodeId != null) return false;
		} else if (!vpodcastEpisodeId.equals(other.vpodcastEpisodeId)) return false;
		if (vpodcastId == null) {
			if (other.vpodcastId != null) return false;
		} else if (!vpodcastId.equals(other.vpodcastId)) return false;
		return true;
	}

	/**
	 * Omits jsonData and isLoadComplete.
	 */
	@Override
	public String toString() {
		return "Episode [vpodcastEpisodeId=" + vpodcastEpisodeId + ", vpodcastId=" + vpodcastId + ", id=" + id
				+ ", line1=" + line1 + ", line2=" + line2 + ", audioUrl=" + audioUrl + ", duration=" + duration
				+ ", premiumId=" + premiumId + ", searchIndex=" + searchIndex + ", nxtScrnUrl=" + nxtScrnUrl + "]";
	}

}
