/*
 * Holds one station's parsed fields beside the raw JSON it came from. The two are set
 * independently, so getJsonData returns whatever was last passed to setJsonData and is not rebuilt
 * when a setter changes a field; a maintainer changing a field must update both if the stored JSON
 * has to match.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * One station of the station list. getNxtSrnUrl() is the url of its station profile.
 */
public class MultistationItem implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key MultistationMaster.getStationByStationId compares with == and that
	 * lastPlayedStationId refers to.
	 */
	private int stationId;
	private String displayStationName;
	private String description;
	/**
	 * Genre and city are compared with equals by MultistationMaster's filters, so only an exact,
	 * case-sensitive match selects this station; a null value never matches.
	 */
	private String genre;
	private String city;
	private String icon;
	private String iconMd5;
	private String nxtSrnUrl;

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

	@Override
	public String getJsonData() {
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	public String getNxtSrnUrl() {
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxtSrnUrl) {
		this.nxtSrnUrl = nxtSrnUrl;
	}

	@Override
	public String toString() {
		// Description is left out of this text.
		return "MultistationItem [stationId=" + stationId + ", displayStationName=" + displayStationName + ", genre="
				+ genre + ", city=" + city + ", icon=" + icon + ", iconMd5=" + iconMd5 + ", nxtSrnUrl=" + nxtSrnUrl + "]";
	}
}
