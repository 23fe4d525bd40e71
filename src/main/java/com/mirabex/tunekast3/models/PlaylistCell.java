/*
 * Groups three PlaylistItem values into one grid row. They are set once in the constructor and
 * there are no setters, so a row cannot change after it is built. Being Serializable together with
 * its items lets a whole Playlist be serialized.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One row of the playlist grid: three items, none of them null.
 */
public class PlaylistCell implements Serializable {
	private static final long serialVersionUID = 1L;

	private PlaylistItem firstPlaylistItem;
	private PlaylistItem secondPlaylistItem;
	private PlaylistItem thirdPlaylistItem;

	public PlaylistCell(PlaylistItem firstPlaylistItem, PlaylistItem secondPlaylistItem, PlaylistItem thirdPlaylistItem) {
		this.firstPlaylistItem = firstPlaylistItem;
		this.secondPlaylistItem = secondPlaylistItem;
		this.thirdPlaylistItem = thirdPlaylistItem;
	}

	public PlaylistItem getFirstPlaylistItem() {
		return firstPlaylistItem;
	}

	public PlaylistItem getSecondPlaylistItem() {
		return secondPlaylistItem;
	}

	public PlaylistItem getThirdPlaylistItem() {
		return thirdPlaylistItem;
	}
}
