/*
 * Holds a station's podcast list: the PodcastItem entries, the list and interstitial ad settings,
 * and the screen's url, title and video flag. A parser fills it through the setters and
 * addPodcastItem. getJsonData then layers url, title and video onto the raw JSON from setJsonData,
 * so the stored text can be parsed back into the same screen state. The items are not written
 * back; only the raw server text carries them.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's podcast (or video show) list. getJsonData() gives the server's JSON plus
 * "internal_url", "internal_title" and "internal_video", which PodcastActivity sets and
 * PodcastParser reads back after a restart.
 */
public class Podcast implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String adListSiteId = "";
	private String adListPartnerId = "";
	private String adListParameters = "";
	/**
	 * List ad width and height start as "0", while the interstitial width and height below start
	 * as "".
	 */
	private String adListWidth = "0";
	private String adListHeight = "0";
	private String adListPollTime = "";
	private String adInterstitialImageSiteId = "";
	private String adInterstitialImagePartnerId = "";
	private String adInterstitialImageParameters = "";
	private String adInterstitialImageWidth = "";
	private String adInterstitialImageHeight = "";
	private String url = "";
	private String title = "";
	/**
	 * False unless set; getJsonData writes it as a JSON boolean, not as a string.
	 */
	private boolean video;

	private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();

	/**
	 * Raw text from setJsonData, null until it is called; getJsonData reads it but never stores
	 * its result back here.
	 */
	private String jsonData;
	/**
	 * Only stored; it starts false and no method of this class sets it on its own.
	 */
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
	public void setJsonData(String data) {
		jsonData = data;
	}

	@Override
	public String getJsonData() {
		try {
			// A null jsonData gives an object with just the internal keys, and put overwrites a
			// server key of the same name. Example: url "u", title "T" and video true add
			// "internal_url":"u", "internal_title":"T" and "internal_video":true to whatever the
			// server sent.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("internal_url", url);
			json.put("internal_title", title);
			json.put("internal_video", video);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(Podcast.class, "fail to get Json", e);
		}
		return jsonData;
	}

	public void addPodcastItem(PodcastItem podcastItem) {
		podcastItems.add(podcastItem);
	}

	public List<PodcastItem> getPodcastItems() {
		// Returns the list itself, not a copy, so changes made through it are seen by
		// getPodcastItem.
		return podcastItems;
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	public PodcastItem getPodcastItem(int index) {
		// Example with two items: index 1 returns the second item, while index 2 or -1 fails the
		// check rather than throwing.
		if (index >= 0 && index < podcastItems.size()) {
			return podcastItems.get(index);
		}
		return null;
	}

	public String getAdListSiteId() {
		return adListSiteId;
	}

	public void setAdListSiteId(String adListSiteId) {
		this.adListSiteId = adListSiteId;
	}

	public String getAdListPartnerId() {
		return adListPartnerId;
	}

	public void setAdListPartnerId(String adListPartnerId) {
		this.adListPartnerId = adListPartnerId;
	}

	public String getAdListParameters() {
		return adListParameters;
	}

	public void setAdListParameters(String adListParameters) {
		this.adListParameters = adListParameters;
	}

	public String getAdListWidth() {
		return adListWidth;
	}

	public void setAdListWidth(String adListWidth) {
		this.adListWidth = adListWidth;
	}

	public String getAdListHeight() {
		return adListHeight;
	}

	public void setAdListHeight(String adListHeight) {
		this.adListHeight = adListHeight;
	}

	public String getAdListPollTime() {
		return adListPollTime;
	}

	public void setAdListPollTime(String adListPollTime) {
		this.adListPollTime = adListPollTime;
	}

	public String getAdInterstitialImageSiteId() {
		return adInterstitialImageSiteId;
	}

	public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
		this.adInterstitialImageSiteId = adInterstitialImageSiteId;
	}

	public String getAdInterstitialImagePartnerId() {
		return adInterstitialImagePartnerId;
	}

	public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
		this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
	}

	public String getAdInterstitialImageParameters() {
		return adInterstitialImageParameters;
	}

	public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
		this.adInterstitialImageParameters = adInterstitialImageParameters;
	}

	public String getAdInterstitialImageWidth() {
		return adInterstitialImageWidth;
	}

	public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
		this.adInterstitialImageWidth = adInterstitialImageWidth;
	}

	public String getAdInterstitialImageHeight() {
		return adInterstitialImageHeight;
	}

	public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
		this.adInterstitialImageHeight = adInterstitialImageHeight;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}
}
