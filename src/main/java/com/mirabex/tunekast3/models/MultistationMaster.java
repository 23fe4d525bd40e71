/*
 * Holds the station list with its genre and city lists, plus two values the app tracks itself: the
 * last played station and the last update time, both -1 until set. getJsonData merges those two
 * into the stored server JSON on each call, so a saved copy carries them. The genre and city lists
 * are filled separately from the stations and nothing here keeps them in step. Lookups by genre,
 * city and id scan the stations in order.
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
 * The station list with its genres and cities. cachePeriod is in milliseconds. getJsonData() gives
 * the server's JSON plus "last_played_station_id" and "last_update_time", which only the app sets.
 */
public class MultistationMaster implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String listMd5 = "";
	private long cachePeriod;
	/**
	 * -1 until set; getStationByStationId(-1) finds nothing unless a station really has id -1.
	 */
	private int lastPlayedStationId = -1;
	private long lastUpdateTime = -1;

	private List<String> genres = new ArrayList<String>();
	private List<String> cities = new ArrayList<String>();
	private List<MultistationItem> stations = new ArrayList<MultistationItem>();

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
		try {
			// With no stored JSON the result holds only the two keys, e.g. last played 7 and no
			// update give last_played_station_id 7 and last_update_time -1. Keys of the same name
			// in the server JSON are overwritten.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("last_played_station_id", lastPlayedStationId);
			json.put("last_update_time", lastUpdateTime);
			return json.toString();
		} catch (JSONException e) {
			// Stored text that isn't a JSON object is returned unchanged, without the two app
			// keys.
			LogFactory.get().e(MultistationMaster.class, "fail to get Json", e);
		}
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public String getListMd5() {
		return listMd5;
	}

	public void setListMd5(String listMd5) {
		this.listMd5 = listMd5;
	}

	public long getCachePriod() {
		return cachePeriod;
	}

	public void setCachePeriod(long cachePeriod) {
		this.cachePeriod = cachePeriod;
	}

	public int getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(int lastPlayedStationId) {
		this.lastPlayedStationId = lastPlayedStationId;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Live lists, not copies; genres and cities are not derived from the stations.
	 */
	public List<String> getGenres() {
		return genres;
	}

	public void addGenre(String genre) {
		genres.add(genre);
	}

	public List<String> getCites() {
		return cities;
	}

	public void addCity(String city) {
		cities.add(city);
	}

	public List<MultistationItem> getStations() {
		return stations;
	}

	public void addStation(MultistationItem station) {
		stations.add(station);
	}

	/**
	 * A new list on each call in station order; genre must not be null, and stations with a null
	 * genre never match.
	 */
	public ArrayList<MultistationItem> getStationsByGenre(String genre) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			if (genre.equals(station.getGenre())) {
				result.add(station);
			}
		}
		return result;
	}

	public ArrayList<MultistationItem> getStationsByCity(String city) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			if (city.equals(station.getCity())) {
				result.add(station);
			}
		}
		return result;
	}

	/**
	 * Returns null when no station has this id.
	 */
	public MultistationItem getStationByStationId(int stationId) {
		// The first station with this id wins if ids repeat.
		for (MultistationItem station : stations) {
			if (station.getStationId() == stationId) {
				return station;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "MultistationMaster [listMd5=" + listMd5 + ", cachePeriod=" + cachePeriod + ", lastPlayedStationId="
				+ lastPlayedStationId + ", lastUpdateTime=" + lastUpdateTime + ", stations=" + stations + "]";
	}
}
