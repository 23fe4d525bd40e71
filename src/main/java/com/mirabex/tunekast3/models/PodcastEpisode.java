/*
 * Holds one podcast's episode list together with its header (two text lines, an image url with its
 * md5 and size) and the ad settings, podcast id, name and video flag. A parser fills it through
 * the setters and addEpisode. getJsonData adds the name and the video flag to the raw JSON from
 * setJsonData so the screen can be rebuilt from stored text. Unlike Podcast it adds no url or
 * title. The Episode objects are never written back into the JSON; only the raw server text
 * carries them.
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
 * One podcast's episodes. getJsonData() gives the server's JSON plus "internal_name" and
 * "internal_video", which PodcastEpisodeActivity sets and PodcastEpisodeParser reads back.
 */
public class PodcastEpisode implements Serializable, JsonStorable {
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
	private String adInterstitialImageSiteId = "";
	private String adInterstitialImagePartnerId = "";
	private String adInterstitialImageParameters = "";
	private String adInterstitialImageWidth = "";
	private String adInterstitialImageHeight = "";
	private String podcastId = "";
	private String line1 = "";
	private String line2 = "";
	private String imgUrl = "";
	private String imgUrlMd5 = "";
	private String imgWidth = "";
	private String imgHeight = "";
	/**
	 * Starts as "", so getJsonData writes "internal_name":"" when no name was set.
	 */
	private String name = "";
	/**
	 * False unless set; getJsonData writes it as a JSON boolean.
	 */
	private boolean video;

	private List<Episode> episodes = new ArrayList<Episode>();

	/**
	 * Raw text from setJsonData, null until it is called; getJsonData never replaces it with its
	 * own result.
	 */
	private String jsonData;
	/**
	 * Only stored; it starts false and nothing in this class sets it on its own.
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
			// A null jsonData yields an object holding only the two internal keys, and put
			// overwrites any server key with the same name. Example: name "Show" and video false
			// add "internal_name":"Show" and "internal_video":false to the server's keys.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("internal_name", name);
			json.put("internal_video", video);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(PodcastEpisode.class, "fail to get Json", e);
		}
		return jsonData;
	}

	public void addEpisode(Episode episode) {
		episodes.add(episode);
	}

	public List<Episode> getEpisodes() {
		// Returns the list itself, not a copy, so episodes added through it are also seen by
		// getEpisode.
		return episodes;
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	public Episode getEpisode(int index) {
		// Example with four episodes: indexes 0 to 3 return an episode, while 4 or -1 fails the
		// check instead of throwing.
		if (index >= 0 && index < episodes.size()) {
			return episodes.get(index);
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

	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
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

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrlMd5() {
		return imgUrlMd5;
	}

	public void setImgUrlMd5(String imgUrlMd5) {
		this.imgUrlMd5 = imgUrlMd5;
	}

	public String getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(String imgWidth) {
		this.imgWidth = imgWidth;
	}

	public String getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(String imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}
}
