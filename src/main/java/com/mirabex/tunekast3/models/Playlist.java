/*
 * Holds one page of a song playlist: its rows of PlaylistCell, the paging fields, the ad slot
 * settings and the url, station name and title of the screen that shows it. A parser or screen
 * fills it through the setters and addPlaylistCell. getJsonData later rebuilds the text to store
 * by adding this object's url, station name and title to the raw text given to setJsonData. Call
 * setJsonData and those three setters before getJsonData, since it reads them at that moment. The
 * cells themselves are never written back into the JSON; only the raw server text carries them.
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
 * One page of recently played (or most played) songs, three to a row. eol "1" marks the last page;
 * nextListUrl is the next one. getJsonData() gives the server's JSON plus "internal_url",
 * "internal_station_name" and "internal_title", which PlaylistActivity sets.
 */
public class Playlist implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String adListSiteId = "";
	private String adListPartnerId = "";
	private String adListParameters = "";
	/**
	 * Unlike the other ad fields, width and height start as "0" rather than "", so they hold a
	 * number-shaped value even when no setter is called.
	 */
	private String adListWidth = "0";
	private String adListHeight = "0";
	private String adListPollTime = "";
	private String adImageSiteId = "";
	private String adImagePartnerId = "";
	private String adImageParameters = "";
	private String nextListUrl = "";
	/**
	 * Starts at "1", so a page whose eol is never set counts as the last page.
	 */
	private String eol = "1";
	private String url = "";
	private String stationName = "";
	private String title = "";

	/**
	 * The live list: PlaylistActivity's adapter shows it and appends the next pages to it.
	 */
	private List<PlaylistCell> playlistCells = new ArrayList<PlaylistCell>();

	/**
	 * Raw JSON text from setJsonData, null until it is called; getJsonData reads it but never
	 * stores its result back here.
	 */
	private String jsonData;
	/**
	 * Only stored here; it starts false and no method of this class changes it on its own.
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
			// A null jsonData gives an object holding only the three internal keys, and put
			// replaces any server key of the same name. Example: stored text {"eol":"0"} with url
			// "u", station "S" and title "T" yields
			// {"eol":"0","internal_url":"u","internal_station_name":"S","internal_title":"T"}.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("internal_url", url);
			json.put("internal_station_name", stationName);
			json.put("internal_title", title);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(Playlist.class, "fail to get Json", e);
		}
		return jsonData;
	}

	public void addPlaylistCell(PlaylistCell playlistCell) {
		playlistCells.add(playlistCell);
	}

	/**
	 * Returns the list itself, not a copy, so rows added through it are also seen by
	 * getPlaylistCell.
	 */
	public List<PlaylistCell> getPlaylistCells() {
		return playlistCells;
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	public PlaylistCell getPlaylistCell(int index) {
		// Example with three rows: indexes 0, 1 and 2 return a cell, while -1 and 3 fail the check
		// instead of throwing.
		if (index >= 0 && index < playlistCells.size()) {
			return playlistCells.get(index);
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

	public String getAdImageSiteId() {
		return adImageSiteId;
	}

	public void setAdImageSiteId(String adImageSiteId) {
		this.adImageSiteId = adImageSiteId;
	}

	public String getAdImagePartnerId() {
		return adImagePartnerId;
	}

	public void setAdImagePartnerId(String adImagePartnerId) {
		this.adImagePartnerId = adImagePartnerId;
	}

	public String getAdImageParameters() {
		return adImageParameters;
	}

	public void setAdImageParameters(String adImageParameters) {
		this.adImageParameters = adImageParameters;
	}

	public String getNextListUrl() {
		return nextListUrl;
	}

	public void setNextListUrl(String nextListUrl) {
		this.nextListUrl = nextListUrl;
	}

	public String getEol() {
		return eol;
	}

	public void setEol(String eol) {
		this.eol = eol;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
