/*
 * A Serializable holder for a station list, so the whole ArrayList travels in one intent extra.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stations of one genre or city, handed from MultistationActivity to SelectStationActivity as
 * the intent extra named after this class.
 */
public class SelectMultistationParameters implements Serializable {

	/**
	 * Fixed value, so a serialized copy reads back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();

	public ArrayList<MultistationItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<MultistationItem> items) {
		// Keeps the list passed in, not a copy; null is stored as given.
		this.items = items;
	}
}
