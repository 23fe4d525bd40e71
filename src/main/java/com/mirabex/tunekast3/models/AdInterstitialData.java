/*
 * Carries the four preroll video ad settings of a station profile (parameters, partner id, site id
 * and restart-in-background) as strings, and renders them as one JSON object string through the
 * JsonStorable contract. Instances are filled by the profile constructor or the static factory,
 * which both copy straight from the profile, or one value at a time through the setters.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialData implements Serializable, JsonStorable {

	/**
	 * Each field starts as an empty string, so a default-constructed instance serializes four
	 * empty values rather than nulls.
	 */
	private String parameters = "";
	private String partnerId = "";
	private String siteId = "";
	private String restartInBackground = "";

	public AdInterstitialData() {
		super();
	}

	public AdInterstitialData(StationProfile profile) {
		super();
		copyParamsFromProfile(profile);
	}

	public static AdInterstitialData createFromProfile(StationProfile profile) {
		return new AdInterstitialData(profile);
	}

	/**
	 * Replaces all four values with the profile's preroll video getters; a null profile throws
	 * NullPointerException.
	 */
	public void copyParamsFromProfile(StationProfile profile) {
		parameters = profile.getAdPrerollVideoParameters();
		partnerId = profile.getAdPrerollVideoPartnerId();
		siteId = profile.getAdPrerollVideoSiteId();
		restartInBackground = profile.getAdPrerollVideoRestartInBackground();
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getRestartInBackground() {
		return restartInBackground;
	}

	public void setRestartInBackground(String restartInBackground) {
		this.restartInBackground = restartInBackground;
	}

	@Override
	public String getJsonData() {
		JSONObject json = new JSONObject();
		try {
			json.put("parameters", parameters);
			json.put("parthnerId", partnerId);
			json.put("siteId", siteId);
			json.put("restartInBackground", restartInBackground);
		} catch (JSONException e) {
			// On failure the error is logged and an empty string is returned, so callers never
			// receive half-built JSON.
			LogFactory.get().e(AdInterstitialData.class, "Save data to json error", e);
			return "";
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String data) {

	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean value) {

	}

}
