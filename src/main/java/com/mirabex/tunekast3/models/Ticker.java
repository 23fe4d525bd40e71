/*
 * Holds a list of RssItem objects plus the load-complete flag and raw JSON text that JsonStorable
 * requires, so a ticker can be stored and reloaded. The item methods synchronize on the Ticker,
 * and each one tolerates a null list passed in through setRssItems.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Ticker implements Serializable, JsonStorable {

	private static final long serialVersionUID = 1L;

	private boolean isLoadComplete;

	private String jsonData;

	/**
	 * Volatile so that a list swapped in by setRssItems is seen by other threads; it starts empty
	 * but can become null through the setter.
	 */
	private  volatile  List<RssItem> rssItems = new ArrayList<RssItem>();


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

	public List<RssItem> getRssItems() {
		return rssItems;
	}

	public void setRssItems(List<RssItem> rssItems) {
		this.rssItems = rssItems;
	}

	public synchronized void addRssItem(RssItem rssItem) {
		if (rssItems != null)
			rssItems.add(rssItem);
	}

	public synchronized void removeRssItem(RssItem rssItem) {
		if (rssItems != null)
			rssItems.remove(rssItem);
	}

	/**
	 * Returns null instead of throwing when the list is null or the index falls outside 0..size-1;
	 * for example, index 3 on a three-item list gives null.
	 */
	public synchronized RssItem getRssItem(int index) {
		if (rssItems != null && index >= 0 && index < rssItems.size()) {
			return rssItems.get(index);
		}
		return null;
	}

	public synchronized void clearRssList() {
		if (rssItems != null) {
			rssItems.clear();
		}
	}

	/**
	 * A null list reports 0, the same as an empty one.
	 */
	public synchronized int getSize() {
		if (rssItems != null) {
			return rssItems.size();
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Ticker [rssList=" + rssItems + "]";
	}
}
