/*
 * Keeps the feed text as given to setJsonData and returns it as is, null before any set; the
 * load-complete flag is separate and only setLoadComplete changes it.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * No screen reads a field of this feed yet, so the model keeps the server's JSON as it came.
 */
public class Lyrics implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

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
}
