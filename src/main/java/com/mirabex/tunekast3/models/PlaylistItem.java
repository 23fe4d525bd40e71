/*
 * Plain holder for one song tile: cover art, three text lines and the url of the next screen, each
 * read and written through its own getter and setter. It is Serializable so it can travel inside a
 * PlaylistCell and Playlist.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One song of a playlist page; nextScreenUrl is its song info. A new item is empty (all ""), which
 * is what fills the last row of a page.
 */
public class PlaylistItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as "", so the getters return "" rather than null for any value the feed
	 * leaves out.
	 */
	private String coverArt = "";
	private String line1 = "";
	private String line2 = "";
	private String line3 = "";
	private String nextScreenUrl = "";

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

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}
}
