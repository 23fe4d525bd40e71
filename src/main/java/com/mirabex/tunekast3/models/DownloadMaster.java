/*
 * Keeps the app's download list in insertion order and writes it as JSON by asking each item for
 * its getJson(). Lookup and removal go by id with a linear scan where the first match wins; add
 * accepts duplicate ids, but only the first such item is reachable.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloads the app keeps, as {"items":[DownloadItem json, ...]}. Items are known by their id
 * (their episode's id).
 */
public class DownloadMaster implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private List<DownloadItem> items = new ArrayList<DownloadItem>();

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
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			// Items keep their list order in the JSON array; an empty list gives {"items":[]}.
			for (DownloadItem item : items) {
				array.put(item.getJson());
			}
			json.put("items", array);
		} catch (JSONException e) {
			LogFactory.get().e(DownloadMaster.class, "fail to get Json", e);
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String data) {

	}

	/**
	 * The live list, not a copy; changes through it change what is stored.
	 */
	public List<DownloadItem> getItems() {
		return items;
	}

	public void add(DownloadItem item) {
		items.add(item);
	}

	/**
	 * Returns null when no item has this id.
	 */
	public DownloadItem get(String id) {
		for (DownloadItem item : items) {
			// The id passed must not be null; items whose id is null never match.
			if (id.equals(item.getId())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the removed item, or null when no item has this id.
	 */
	public DownloadItem remove(String id) {
		DownloadItem item = get(id);
		if (item != null) {
			// DownloadItem does not override equals, so this removes exactly the instance get
			// found, even if another item has the same id.
			items.remove(item);
		}
		return item;
	}
}
