/*
 * Holds a song's details: cover art, seven text lines, audio, video and store urls, the list of
 * the album's songs and the screen's url. A parser fills it through the setters and addSong.
 * getJsonData adds only the url to the raw JSON from setJsonData, so the stored text can restore
 * the screen. The song list is never written back; only the raw server text carries it.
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
 * A song's details: line1..line7 are label/value pairs (song, artist, album) and the heading of the
 * album's songs. getJsonData() gives the server's JSON plus "internal_url", which
 * SongInfoActivity sets.
 */
public class SongInfo implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every string starts as "", so getters return "" and getJsonData writes "internal_url":""
	 * when nothing was set.
	 */
	private String url = "";
	private String coverArt = "";
	private String line1 = "";
	private String line2 = "";
	private String line3 = "";
	private String line4 = "";
	private String line5 = "";
	private String line6 = "";
	private String line7 = "";
	private String audioUrl = "";
	private String videoUrl = "";
	private String mercSongUrl = "";

	/**
	 * Song titles in the order addSong was called; duplicates are kept.
	 */
	private List<String> songs = new ArrayList<String>();

	private String jsonData;
	/**
	 * Only stored; it starts false and nothing here sets it on its own.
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
			// A null jsonData yields an object holding only "internal_url"; put overwrites a
			// server key of that name. Example: url "u" with stored text {"line1":"Song"} gives
			// {"line1":"Song","internal_url":"u"}.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("internal_url", url);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(SongInfo.class, "fail to get Json", e);
		}
		return jsonData;
	}

	public void addSong(String song) {
		songs.add(song);
	}

	/**
	 * Pairs with getSong: every index from 0 to getSize() - 1 returns a title, so looping over
	 * that range never hits the null case.
	 */
	public int getSize() {
		return songs.size();
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	public String getSong(int index) {
		// Example with two songs: index 1 returns the second title, while 2 or -1 fails the check
		// rather than throwing.
		if (index >= 0 && index < songs.size()) {
			return songs.get(index);
		}
		return null;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public void setCoverArt(String coverArt) {
		this.coverArt = coverArt;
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

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine5() {
		return line5;
	}

	public void setLine5(String line5) {
		this.line5 = line5;
	}

	public String getLine6() {
		return line6;
	}

	public void setLine6(String line6) {
		this.line6 = line6;
	}

	public String getLine7() {
		return line7;
	}

	public void setLine7(String line7) {
		this.line7 = line7;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getMercSongUrl() {
		return mercSongUrl;
	}

	public void setMercSongUrl(String mercSongUrl) {
		this.mercSongUrl = mercSongUrl;
	}
}
