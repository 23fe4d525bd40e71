/*
 * One podcast entry carrying three text lines, an image url and md5, the url of the next screen
 * and its own JSON text. Unlike the list models, getJsonData here adds nothing: it returns exactly
 * what setJsonData stored, or null if it was never called. Its fields start as null rather than
 * "", so a value that is never set reads back as null.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * One podcast of the list; nxtScrnUrl is the url of its episodes. It travels in an Intent as a
 * Serializable. getJsonData() is the item's JSON as the server sent it.
 */
public class PodcastItem implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String line1;
	private String line2;
	private String line3;
	private String imgUrl;
	private String imgMd5;
	private String nxtScrnUrl;

	private String jsonData;
	/**
	 * Only stored; it starts false and no method here changes it on its own.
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
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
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

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}
}
