/*
 * Holds the display data for one cell. Every value is stored as a plain string: a main image with
 * its Md5 and size, four text lines that each carry their own colour and alpha, a bar image, an
 * Atm image with a type and url, merchant and lyrics links, and a cell Md5. There is also a free
 * list of text lines and a breaking-news flag. The JsonStorable contract is met by keeping the raw
 * JSON text and a load flag exactly as callers set them. No setter validates or converts anything.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pure holder with no equals or hashCode override. Two items are equal only when they are the
 * same object, even if every field matches.
 */
public class CurrentMasterItem implements Serializable, JsonStorable {
	/**
	 * Because the id stays at 1, Java serialization accepts streams written before fields were
	 * added or removed. Fields that are new to the class read back as null or false, and fields
	 * that no longer exist are skipped.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set and read only through its accessors. Nothing in this class derives it from other fields.
	 */
	private String sliderCellId;

	private String cellImageUrl;
	/**
	 * The width and height below are strings like every other field. Nothing here parses them, so
	 * a value such as "320" stays text and any numeric conversion falls to the caller.
	 */
	private String cellImageMd5;
	private String cellImageWidth;
	private String cellImageHeight;

	/**
	 * The four fixed slots are separate from textLines further down. toString prints both, and
	 * filling one never fills the other.
	 */
	private String line1;
	private String line1Color;
	private String line1Alpha;
	private String line2;
	private String line2Color;
	private String line2Alpha;
	private String line3;
	private String line3Color;
	private String line3Alpha;
	private String line4;
	private String line4Color;
	private String line4Alpha;

	/**
	 * Same four-part shape as the main image fields: url, Md5, width, height.
	 */
	private String cellBarImageUrl;
	private String cellBarImageMd5;
	private String cellBarImageWidth;
	private String cellBarImageHeight;

	/**
	 * Same shape again, plus a type and a url of its own.
	 */
	private String cellAtmImageUrl;
	private String cellAtmImageMd5;
	private String cellAtmImageWidth;
	private String cellAtmImageHeight;
	private String cellAtmType;
	private String cellAtmUrl;

	/**
	 * These hold values only as given. No method here checks that cellType matches which image or
	 * merchant fields are filled.
	 */
	private String cellType;
	private String merchantSourceId;
	private String merchantSongUrl;
	private String merchantAlbumUrl;
	private String merchantArtistUrl;
	private String merchantVideoUrl;
	private String lyricsUrl;
	private String cellMd5;

	/**
	 * Starts as an empty list, so getTextLines returns null only if setTextLines was passed null.
	 */
	private ArrayList<String> textLines = new ArrayList<String>();

	/**
	 * Defaults to false until setBreakingNews is called.
	 */
	private boolean isBreakingNews;

	/**
	 * Returned verbatim by getJsonData. Unlike Episode, this class never rebuilds the text from
	 * its fields, so changing line1 through its setter leaves the JSON text as it was.
	 */
	private String jsonData;
	/**
	 * Changed only by setLoadComplete. No code here sets it, so it stays false until a caller
	 * marks the item.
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

	public String getSliderCellId() {
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId) {
		this.sliderCellId = sliderCellId;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	public String getCellImageWidth() {
		return cellImageWidth;
	}

	public void setCellImageWidth(String cellImageWidth) {
		this.cellImageWidth = cellImageWidth;
	}

	public String getCellImageHeight() {
		return cellImageHeight;
	}

	public void setCellImageHeight(String cellImageHeight) {
		this.cellImageHeight = cellImageHeight;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine1Color() {
		return line1Color;
	}

	public void setLine1Color(String line1Color) {
		this.line1Color = line1Color;
	}

	public String getLine1Alpha() {
		return line1Alpha;
	}

	public void setLine1Alpha(String line1Alpha) {
		this.line1Alpha = line1Alpha;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine2Color() {
		return line2Color;
	}

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public String getLine2Alpha() {
		return line2Alpha;
	}

	public void setLine2Alpha(String line2Alpha) {
		this.line2Alpha = line2Alpha;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine3Color() {
		return line3Color;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public String getLine3Alpha() {
		return line3Alpha;
	}

	public void setLine3Alpha(String line3Alpha) {
		this.line3Alpha = line3Alpha;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine4Color() {
		return line4Color;
	}

	public void setLine4Color(String line4Color) {
		this.line4Color = line4Color;
	}

	public String getLine4Alpha() {
		return line4Alpha;
	}

	public void setLine4Alpha(String line4Alpha) {
		this.line4Alpha = line4Alpha;
	}

	public String getCellBarImageUrl() {
		return cellBarImageUrl;
	}

	public void setCellBarImageUrl(String cellBarImageUrl) {
		this.cellBarImageUrl = cellBarImageUrl;
	}

	public String getCellBarImageMd5() {
		return cellBarImageMd5;
	}

	public void setCellBarImageMd5(String cellBarImageMd5) {
		this.cellBarImageMd5 = cellBarImageMd5;
	}

	public String getCellBarImageWidth() {
		return cellBarImageWidth;
	}

	public void setCellBarImageWidth(String cellBarImageWidth) {
		this.cellBarImageWidth = cellBarImageWidth;
	}

	public String getCellBarImageHeight() {
		return cellBarImageHeight;
	}

	public void setCellBarImageHeight(String cellBarImageHeight) {
		this.cellBarImageHeight = cellBarImageHeight;
	}

	public String getCellAtmImageUrl() {
		return cellAtmImageUrl;
	}

	public void setCellAtmImageUrl(String cellAtmImageUrl) {
		this.cellAtmImageUrl = cellAtmImageUrl;
	}

	public String getCellAtmImageMd5() {
		return cellAtmImageMd5;
	}

	public void setCellAtmImageMd5(String cellAtmImageMd5) {
		this.cellAtmImageMd5 = cellAtmImageMd5;
	}

	public String getCellAtmImageWidth() {
		return cellAtmImageWidth;
	}

	public void setCellAtmImageWidth(String cellAtmImageWidth) {
		this.cellAtmImageWidth = cellAtmImageWidth;
	}

	public String getCellAtmImageHeight() {
		return cellAtmImageHeight;
	}

	public void setCellAtmImageHeight(String cellAtmImageHeight) {
		this.cellAtmImageHeight = cellAtmImageHeight;
	}

	public String getCellAtmType() {
		return cellAtmType;
	}

	public void setCellAtmType(String cellAtmType) {
		this.cellAtmType = cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
	}

	public void setCellAtmUrl(String cellAtmUrl) {
		this.cellAtmUrl = cellAtmUrl;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public String getMerchantSourceId() {
		return merchantSourceId;
	}

	public void setMerchantSourceId(String merchantSourceId) {
		this.merchantSourceId = merchantSourceId;
	}

	public String getMerchantSongUrl() {
		return merchantSongUrl;
	}

	public void setMerchantSongUrl(String merchantSongUrl) {
		this.merchantSongUrl = merchantSongUrl;
	}

	public String getMerchantAlbumUrl() {
		return merchantAlbumUrl;
	}

	public void setMerchantAlbumUrl(String merchantAlbumUrl) {
		this.merchantAlbumUrl = merchantAlbumUrl;
	}

	public String getMerchantArtistUrl() {
		return merchantArtistUrl;
	}

	public void setMerchantArtistUrl(String merchantArtistUrl) {
		this.merchantArtistUrl = merchantArtistUrl;
	}

	public String getMerchantVideoUrl() {
		return merchantVideoUrl;
	}

	public void setMerchantVideoUrl(String merchantVideoUrl) {
		this.merchantVideoUrl = merchantVideoUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	public String getCellMd5() {
		return cellMd5;
	}

	public void setCellMd5(String cellMd5) {
		this.cellMd5 = cellMd5;
	}

	/**
	 * Keeps the caller's list object itself, not a copy. Later additions to that list show up
	 * through getTextLines, and the reverse holds too.
	 */
	public void setTextLines(ArrayList<String> textLines) {
		this.textLines = textLines;
	}

	/**
	 * Returns the live list, so adding to the result changes this item's contents.
	 */
	public ArrayList<String> getTextLines() {
		return textLines;
	}

	public boolean isBreakingNews() {
		return isBreakingNews;
	}

	public void setBreakingNews(boolean isBreakingNews) {
		this.isBreakingNews = isBreakingNews;
	}

	/**
	 * Prints every field except jsonData and isLoadComplete. textLines appears in ArrayList form,
	 * for example "[a, b]", and null fields print as "null".
	 */
	@Override
	public String toString() {
		return "CurrentMasterItem [sliderCellId=" + sliderCellId + ", cellImageUrl=" + cellImageUrl + ", cellImageMd5="
				+ cellImageMd5 + ", cellImageWidth=" + cellImageWidth + ", cellImageHeight=" + cellImageHeight
				+ ", textLines=" + textLines + ", line1=" + line1
				+ ", line1Color=" + line1Color + ", line1Alpha=" + line1Alpha + ", line2=" + line2 + ", line2Color="
				+ line2Color + ", line2Alpha=" + line2Alpha + ", line3=" + line3 + ", line3Color=" + line3Color
				+ ", line3Alpha=" + line3Alpha + ", line4=" + line4 + ", line4Color=" + line4Color + ", line4Alpha="
				+ line4Alpha + ", cellBarImageUrl=" + cellBarImageUrl + ", cellBarImageMd5=" + cellBarImageMd5
				+ ", cellBarImageWidth=" + cellBarImageWidth + ", cellBarImageHeight=" + cellBarImageHeight
				+ ", cellAtmImageUrl=" + cellAtmImageUrl + ", cellAtmImageMd5=" + cellAtmImageMd5
				+ ", cellAtmImageWidth=" + cellAtmImageWidth + ", cellAtmImageHeight=" + cellAtmImageHeight
				+ ", cellAtmType=" + cellAtmType + ", cellAtmUrl=" + cellAtmUrl + ", cellType=" + cellType
				+ ", merchantSourceId=" + merchantSourceId + ", merchantSongUrl=" + merchantSongUrl
				+ ", merchantAlbumUrl=" + merchantAlbumUrl + ", merchantArtistUrl=" + merchantArtistUrl
				+ ", merchantVideoUrl=" + merchantVideoUrl + ", lyricsUrl=" + lyricsUrl + ", cellMd5=" + cellMd5
				+ ", isBreakingNews=" + isBreakingNews + "]";
	}

}
