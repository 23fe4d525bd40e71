/*
 * Holds a breaking-news feed: an interval, an ordered item list filled only through addItem, and
 * the raw feed text kept for storage through JsonStorable.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The breaking-news items to play before the stream, and how often (interval, in seconds). The
 * JSON data is the wrapper BreakingNewsParser keeps ({"data": the XML}).
 */
public class BreakingNews implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private int interval;
	private List<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

	/**
	 * Returned exactly as set; it is not rebuilt from interval or items, so changes to them do not
	 * show in getJsonData.
	 */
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

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void addItem(BreakingNewsItem item) {
		items.add(item);
	}

	public int itemsCount() {
		return items.size();
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	public BreakingNewsItem itemAt(int index) {
		// With 3 items, itemAt(3) and itemAt(-1) both return null, never throwing.
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}

	@Override
	public String toString() {
		return "BreakingNews [interval=" + interval + ", items=" + items + "]";
	}
}
