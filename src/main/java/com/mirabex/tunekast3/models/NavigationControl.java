/*
 * Holds the navigation menu's polling settings and background image urls with their md5 values,
 * filled through setters, beside the raw server JSON that getJsonData returns unchanged. The two
 * menu lists are mutated in place through their getters, and the sizes are read from the lists
 * themselves.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The navigation menu. getMenuItems() holds every item as the server lists it, the "ad" item
 * included; getMenuItemsWithoutAd() the same without it. NavigationControlParser fills both lists
 * in place. getJsonData() is the server's JSON, which the parser reads back whole.
 */
public class NavigationControl implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private int pollingTime;
	private String pollingUrl;
	/**
	 * Stored as given; it is not derived from the lists, so it can differ from getSize().
	 */
	private int elementCount;
	private int displayTime;
	private String backgroundUrl;
	private String backgroundMd5;
	private String semiBackgroundUrl;
	private String semiBackgroundMd5;
	private String closeBackgroundUrl;
	private String closeBackgroundMd5;
	private String controlBackgroundUrl;
	private String controlBackgroundMd5;

	/**
	 * The two lists are independent and nothing here keeps them in step: 5 items with one ad give
	 * getSize() 5 and getSizeWithoutAd() 4 only if the parser added the ad to the first list
	 * alone.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();

	/**
	 * Not rebuilt from the fields, so setters do not change what getJsonData returns.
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

	/**
	 * The live list, so items added through it count in getSize().
	 */
	public ArrayList<MenuItem> getMenuItems() {
		return menuItems;
	}

	public ArrayList<MenuItem> getMenuItemsWithoutAd() {
		return menuItemsWithoutAd;
	}

	public int getSize() {
		return menuItems.size();
	}

	public int getSizeWithoutAd() {
		return menuItemsWithoutAd.size();
	}

	public int getPollingTime() {
		return pollingTime;
	}

	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}

	public String getPollingUrl() {
		return pollingUrl;
	}

	public void setPollingUrl(String pollingUrl) {
		this.pollingUrl = pollingUrl;
	}

	public int getElementCount() {
		return elementCount;
	}

	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public void setBackgroundMd5(String backgroundMd5) {
		this.backgroundMd5 = backgroundMd5;
	}

	public void setSemiBackgroundUrl(String semiBackgroundUrl) {
		this.semiBackgroundUrl = semiBackgroundUrl;
	}

	public void setSemiBackgroundMd5(String semiBackgroundMd5) {
		this.semiBackgroundMd5 = semiBackgroundMd5;
	}

	public void setCloseBackgroundUrl(String closeBackgroundUrl) {
		this.closeBackgroundUrl = closeBackgroundUrl;
	}

	public void setCloseBackgroundMd5(String closeBackgroundMd5) {
		this.closeBackgroundMd5 = closeBackgroundMd5;
	}

	public void setControlBackgroundUrl(String controlBackgroundUrl) {
		this.controlBackgroundUrl = controlBackgroundUrl;
	}

	public void setControlBackgroundMd5(String controlBackgroundMd5) {
		this.controlBackgroundMd5 = controlBackgroundMd5;
	}
}
