/*
 * Holds a station's whole profile: display name and call sign, stream settings and the resolved
 * stream urls, image urls with their md5s, app version data, ad settings and the urls of the
 * station's other feeds. A parser fills it through the setters and addStreamUrls, and screens read
 * back what they need through the getters. getJsonData rebuilds the text to store by adding the
 * resolved streams and the menu flag to the raw JSON from setJsonData. Every other field lives
 * only in that raw text, so the setters alone never change what is stored. Call setJsonData and
 * addStreamUrls before getJsonData, since it reads both at that moment.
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
 * The station's profile as StationProfileParser reads it. getJsonData() gives the server's JSON
 * plus the keys only this app knows: "stream_urls" (the resolved streams, which
 * parseWithParams(json, false) reads back instead of fetching the .pls again) and "ms_full_menu"
 * (which StationLoaderHelper may set after parsing).
 */
public class StationProfile implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	/**
	 * The string fields have no initial value, so each getter returns null until its setter is
	 * called.
	 */
	private String displayStationName;
	private String webSiteUrl;
	private String stationType;
	private String streamType;
	private String streamParameters;
	private String streamUrl;
	private String rssUrl;
	private String splashScreenUlr;
	private String splashScreenMd5;
	private String splashDuration;
	private String logoUrl;
	private String logoMd5;
	private String iconUrl;
	private String iconMd5;
	private String listBackgroundUrl;
	private String listBackgroundMd5;
	private String mainBackgroundUrl;
	private String mainBackgroundMd5;
	private String appVersion;
	private String appSharingUrl;
	private String appVersionUrl;
	private String appVersionCtrl;
	private String appVersionText;
	private String adPrerollVideoSiteId;
	private String adPrerollVideoPartnerId;
	private String adPrerollVideoParameters;
	private String adPrerollVideoWidth;
	private String adPrerollVideoHeight;
	private String adPrerollVideoRestartInBackground;
	private String adInerstitialDelay;
	private String adInerstitialSkip;
	private String adInerstitialBackgroundSkip;
	private String prerollAudioUrl;
	private String navigationControlUrl;
	private String navigationControlMd5;
	private String promoUrl;
	private String currentUrl;
	private String hdLineUrl;
	private String sliderUrl;
	private String alertUrl;
	private String nextScreenUrl;
	private String stationListUrl;
	private String menuOpen;
	private String adWifiCheck;
	private String analyticsCode;
	private String alarmUrl;
	private String callSign;
	private String breakingNewsUrl;
	/**
	 * Starts at -1, not 0, so a rate that was never set can be told apart from a real value.
	 */
	private int sampleRate = -1;
	/**
	 * Starts at -1 for the same reason as sampleRate.
	 */
	private int channelCount = -1;
	/**
	 * Zero until setRssHeadlines is called.
	 */
	private int rssHeadlines;
	/**
	 * False unless set; getJsonData writes it as 1 or 0, not as a JSON boolean.
	 */
	private boolean fullMultistationMenu;

	/**
	 * Resolved stream urls in the order they were added; getJsonData writes them all under
	 * "stream_urls".
	 */
	private List<String> streamUrls = new ArrayList<String>();

	/**
	 * Raw text from setJsonData, null until it is called; getJsonData reads it but never stores
	 * its result back here.
	 */
	private String jsonData;
	/**
	 * Only stored; it starts false and nothing in this class sets it on its own.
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
			// A null jsonData yields an object holding only the two added keys, and put replaces
			// any server key with the same name. Example: stream urls ["a","b"] and the flag true
			// add "stream_urls":["a","b"] and "ms_full_menu":1 to the server's keys.
			JSONObject json = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
			json.put("stream_urls", new JSONArray(streamUrls));
			// Written as the number 1 or 0, so a reader of this key must expect an int.
			json.put("ms_full_menu", fullMultistationMenu ? 1 : 0);
			return json.toString();
		} catch (JSONException e) {
			LogFactory.get().e(StationProfile.class, "fail to get Json", e);
		}
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public void addStreamUrls(List<String> urls) {
		// Appends rather than replaces, so repeated calls pile up: ["a","b"] followed by ["b"]
		// leaves ["a","b","b"]. A null list makes ArrayList.addAll throw a NullPointerException.
		streamUrls.addAll(urls);
	}

	public List<String> getStreamUrls() {
		// Returns the list itself, not a copy, so changes made through it show up in the next
		// getJsonData.
		return streamUrls;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public void setStationType(String stationType) {
		this.stationType = stationType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStreamParameters() {
		return streamParameters;
	}

	public void setStreamParameters(String streamParameters) {
		this.streamParameters = streamParameters;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getRssUrl() {
		return rssUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public String getSplashScreenUlr() {
		return splashScreenUlr;
	}

	public void setSplashScreenUlr(String splashScreenUlr) {
		this.splashScreenUlr = splashScreenUlr;
	}

	public String getSplashScreenMd5() {
		return splashScreenMd5;
	}

	public void setSplashScreenMd5(String splashScreenMd5) {
		this.splashScreenMd5 = splashScreenMd5;
	}

	public void setSplashDuration(String splashDuration) {
		this.splashDuration = splashDuration;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	public void setListBackgroundUrl(String listBackgroundUrl) {
		this.listBackgroundUrl = listBackgroundUrl;
	}

	public void setListBackgroundMd5(String listBackgroundMd5) {
		this.listBackgroundMd5 = listBackgroundMd5;
	}

	public void setMainBackgroundUrl(String mainBackgroundUrl) {
		this.mainBackgroundUrl = mainBackgroundUrl;
	}

	public void setMainBackgroundMd5(String mainBackgroundMd5) {
		this.mainBackgroundMd5 = mainBackgroundMd5;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppSharingUrl() {
		return appSharingUrl;
	}

	public void setAppSharingUrl(String appSharingUrl) {
		this.appSharingUrl = appSharingUrl;
	}

	public String getAppVersionUrl() {
		return appVersionUrl;
	}

	public void setAppVersionUrl(String appVersionUrl) {
		this.appVersionUrl = appVersionUrl;
	}

	public String getAppVersionCtrl() {
		return appVersionCtrl;
	}

	public void setAppVersionCtrl(String appVersionCtrl) {
		this.appVersionCtrl = appVersionCtrl;
	}

	public String getAppVersionText() {
		return appVersionText;
	}

	public void setAppVersionText(String appVersionText) {
		this.appVersionText = appVersionText;
	}

	public String getAdPrerollVideoSiteId() {
		return adPrerollVideoSiteId;
	}

	public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
		this.adPrerollVideoSiteId = adPrerollVideoSiteId;
	}

	public String getAdPrerollVideoPartnerId() {
		return adPrerollVideoPartnerId;
	}

	public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
		this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
	}

	public String getAdPrerollVideoParameters() {
		return adPrerollVideoParameters;
	}

	public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
		this.adPrerollVideoParameters = adPrerollVideoParameters;
	}

	public void setAdPrerollVideoWidth(String adPrerollVideoWidth) {
		this.adPrerollVideoWidth = adPrerollVideoWidth;
	}

	public void setAdPrerollVideoHeight(String adPrerollVideoHeight) {
		this.adPrerollVideoHeight = adPrerollVideoHeight;
	}

	public String getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	public void setAdPrerollVideoRestartInBackground(String adPrerollVideoRestartInBackground) {
		this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
	}

	public String getAdInerstitialDelay() {
		return adInerstitialDelay;
	}

	public void setAdInerstitialDelay(String adInerstitialDelay) {
		this.adInerstitialDelay = adInerstitialDelay;
	}

	public String getAdInerstitialSkip() {
		return adInerstitialSkip;
	}

	public void setAdInerstitialSkip(String adInerstitialSkip) {
		this.adInerstitialSkip = adInerstitialSkip;
	}

	public String getAdInerstitialBackgroundSkip() {
		return adInerstitialBackgroundSkip;
	}

	public void setAdInerstitialBackgroundSkip(String adInerstitialBackgroundSkip) {
		this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public void setPrerollAudioUrl(String prerollAudioUrl) {
		this.prerollAudioUrl = prerollAudioUrl;
	}

	public String getNavigationControlUrl() {
		return navigationControlUrl;
	}

	public void setNavigationControlUrl(String navigationControlUrl) {
		this.navigationControlUrl = navigationControlUrl;
	}

	public void setNavigationControlMd5(String navigationControlMd5) {
		this.navigationControlMd5 = navigationControlMd5;
	}

	public void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public void setHdLineUrl(String hdLineUrl) {
		this.hdLineUrl = hdLineUrl;
	}

	public void setSliderUrl(String sliderUrl) {
		this.sliderUrl = sliderUrl;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getStationListUrl() {
		return stationListUrl;
	}

	public void setStationListUrl(String stationListUrl) {
		this.stationListUrl = stationListUrl;
	}

	public void setMenuOpen(String menuOpen) {
		this.menuOpen = menuOpen;
	}

	public void setAdWifiCheck(String adWifiCheck) {
		this.adWifiCheck = adWifiCheck;
	}

	public void setAnalyticsCode(String analyticsCode) {
		this.analyticsCode = analyticsCode;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public void setBreakingNewsUrl(String breakingNewsUrl) {
		this.breakingNewsUrl = breakingNewsUrl;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public boolean isFullMultistationMenu() {
		return fullMultistationMenu;
	}

	public void setFullMultistationMenu(boolean fullMultistationMenu) {
		this.fullMultistationMenu = fullMultistationMenu;
	}


	@Override
	public String toString() {
		// Covers only the name, call sign, streams, a few urls and the menu flag; the md5s, ad
		// settings and app version fields are left out.
		return "StationProfile [displayStationName=" + displayStationName + ", callSign=" + callSign + ", streamUrl="
				+ streamUrl + ", streamUrls=" + streamUrls + ", navigationControlUrl=" + navigationControlUrl
				+ ", currentUrl=" + currentUrl + ", rssUrl=" + rssUrl + ", stationListUrl=" + stationListUrl
				+ ", fullMultistationMenu=" + fullMultistationMenu + "]";
	}
}
