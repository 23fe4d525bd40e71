/*
 * Describes one episode download and what the episode screen shows about it, and writes itself to
 * JSON from its fields on every call. getJson() is the piece DownloadMaster puts into its list,
 * and getJsonData() serializes it alone. The item has no id of its own but takes its episode's, so
 * an item without an episode has a null id and DownloadMaster.get never finds it. Download
 * progress is kept as two byte counters and a separate completion flag that callers set.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An episode to play or download, with what the episode screen shows about its podcast and
 * station, and the state of its download. Its id is its episode's id. getJsonData() is built from
 * the fields, in the form DownloadItemParser reads:
 * {"id":"ep-101","episode":{Episode json},"podcast_img_url":"","podcast_img_md5":"",
 *  "podcast_img_width":"","podcast_img_height":"","podcast_line1":"","podcast_line2":"",
 *  "station_name":"","station_url":"","track_name":"","file_path":"","total_bytes":0,
 *  "downloaded_bytes":0,"download_complete":false}
 */
public class DownloadItem implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * Also the source of the item's id; setting another episode changes the id the item is found
	 * under.
	 */
	private Episode episode;
	/**
	 * Text fields start as "" so the JSON always carries their keys; a setter given null makes
	 * getJson drop that key, since put with null removes it.
	 */
	private String podcastImgUrl = "";
	private String podcastImgMd5 = "";
	private String podcastImgWidth = "";
	private String podcastImgHeight = "";
	private String podcastLine1 = "";
	private String podcastLine2 = "";
	private String stationName = "";
	private String stationUrl = "";
	private String trackName = "";
	private String filePath = "";
	/**
	 * Plain counters set by callers; nothing here checks downloadedBytes against totalBytes.
	 */
	private long totalBytes;
	private long downloadedBytes;
	/**
	 * Set only by setDownloadComplete; it is not derived from the byte counts, so downloadedBytes
	 * equal to totalBytes leaves it false.
	 */
	private boolean downloadComplete;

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
		return getJson().toString();
	}

	@Override
	public void setJsonData(String data) {

	}

	public JSONObject getJson() {
		// A new object on each call, reflecting the current fields.
		JSONObject json = new JSONObject();
		try {
			json.put("id", getId());
			// With no episode both "id" and "episode" are left out, since put with null removes
			// the key; otherwise the episode's own JSON is nested here.
			json.put("episode", episode == null ? null : episode.getJson());
			json.put("podcast_img_url", podcastImgUrl);
			json.put("podcast_img_md5", podcastImgMd5);
			json.put("podcast_img_width", podcastImgWidth);
			json.put("podcast_img_height", podcastImgHeight);
			json.put("podcast_line1", podcastLine1);
			json.put("podcast_line2", podcastLine2);
			json.put("station_name", stationName);
			json.put("station_url", stationUrl);
			json.put("track_name", trackName);
			json.put("file_path", filePath);
			// The byte counts and the flag are written as JSON numbers and a boolean, unlike the
			// image sizes, which stay strings.
			json.put("total_bytes", totalBytes);
			json.put("downloaded_bytes", downloadedBytes);
			json.put("download_complete", downloadComplete);
		} catch (JSONException e) {
			// The object built so far is returned, so keys after the failing one may be missing.
			LogFactory.get().e(DownloadItem.class, "fail to get Json", e);
		}
		return json;
	}

	/**
	 * The episode's id, so that the item and its episode are known by one id.
	 */
	public String getId() {
		// null when no episode is set.
		return episode == null ? null : episode.getId();
	}

	public Episode getEpisode() {
		return episode;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public String getPodcastImgUrl() {
		return podcastImgUrl;
	}

	public void setPodcastImgUrl(String podcastImgUrl) {
		this.podcastImgUrl = podcastImgUrl;
	}

	public void setPodcastImgMd5(String podcastImgMd5) {
		this.podcastImgMd5 = podcastImgMd5;
	}

	public void setPodcastImgWidth(String podcastImgWidth) {
		this.podcastImgWidth = podcastImgWidth;
	}

	public void setPodcastImgHeight(String podcastImgHeight) {
		this.podcastImgHeight = podcastImgHeight;
	}

	public String getPodcastLine1() {
		return podcastLine1;
	}

	public void setPodcastLine1(String podcastLine1) {
		this.podcastLine1 = podcastLine1;
	}

	public void setPodcastLine2(String podcastLine2) {
		this.podcastLine2 = podcastLine2;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationUrl() {
		return stationUrl;
	}

	public void setStationUrl(String stationUrl) {
		this.stationUrl = stationUrl;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}
}
