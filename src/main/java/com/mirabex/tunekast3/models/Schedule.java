/*
 * Holds a station's programme as a list of Day objects, each with its own ordered list of Item
 * programmes, plus the screen's url and title. A parser builds it by creating Days and Items,
 * adding Items to a Day and the Days here in order. getJsonData adds url and title to the raw JSON
 * from setJsonData, so the stored text carries the screen state as well. The Day and Item lists
 * themselves are never written back into the JSON.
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
 * The station's programme, day by day (format: ScheduleParser). getJsonData() gives the server's
 * JSON plus "internal_url" and "internal_title", which the schedule screen may set.
 */
public class Schedule implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * One day: day is the weekday's name in lower case ("monday" .. "sunday"), title its heading
	 * (e.g. "Monday, March 3").
	 */
	public static class Day implements Serializable {
		private static final long serialVersionUID = 1L;

		private String day;
		private String title;
		/**
		 * Programmes in the order addItem was called; getItems returns this list itself, not a
		 * copy.
		 */
		private List<Item> items = new ArrayList<Item>();

		public String getDay() {
			return day;
		}

		public void setDay(String day) {
			this.day = day;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void addItem(Item item) {
			items.add(item);
		}

		public List<Item> getItems() {
			return items;
		}
	}

	/**
	 * One programme: its start time as shown (e.g. "06:00 AM"), its name (line1) and a second line
	 * (e.g. the host).
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;

		private String time;
		private String line1;
		private String line2;

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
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
	}

	private String url = "";
	private String title = "";
	/**
	 * Days in the order addDay was called; getDays returns this list itself, not a copy.
	 */
	private List<Day> days = new ArrayList<Day>();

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
	public String getJsonData() {
		try {
			// A null jsonData yields an object with only the two internal keys; put overwrites
			// server keys of the same name. Example: url "u" and title "" add "internal_url":"u"
			// and "internal_title":"".
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("internal_url", url);
			json.put("internal_title", title);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(Schedule.class, "fail to get Json", e);
		}
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public void addDay(Day day) {
		days.add(day);
	}

	public List<Day> getDays() {
		return days;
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
}
