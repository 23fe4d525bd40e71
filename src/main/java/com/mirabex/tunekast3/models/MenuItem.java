/*
 * Holds one menu entry. A normal entry carries a name, a next-screen url and title, a view type
 * and screen, and enabled, focused and disabled image urls, each with its Md5. An entry named "ad"
 * instead uses the ad fields. Its ad parameter string can be turned into a map through
 * MirabexAppUtils. All values are strings stored exactly as set, and the only logic lives in the
 * two helper methods at the end.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MenuItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Public string constants shared with other code.
	 */
	public static final String ENABLED = "_enabled";
	public static final String DISABLED = "_disabled";
	public static final String FOCUSED = "_focused";
	public static final String VIEW_TYPE = "view_type";
	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	public static final String NXT_SCRN_TITLE = "nxt_scrn_title";

	private String name;
	private String nextScreenUrl;
	private String enableUrl;
	private String enableMd5;
	private String focusUrl;
	private String focusMd5;
	private String disabledUrl;
	private String disabledMd5;
	private String viewType;
	private String viewScreen;
	private String nextScreenTitle;

	// ad specifics
	private String adSiteId;
	/**
	 * Like the id fields, the width and height are kept as text and are never parsed here.
	 */
	private String adPartnerId;
	private String adParameters;
	private String adWidth;
	private String adHeight;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getEnableUrl() {
		return enableUrl;
	}

	public void setEnableUrl(String enableUrl) {
		this.enableUrl = enableUrl;
	}

	public String getEnableMd5() {
		return enableMd5;
	}

	public void setEnableMd5(String enableMd5) {
		this.enableMd5 = enableMd5;
	}

	public String getFocusUrl() {
		return focusUrl;
	}

	public void setFocusUrl(String focusUrl) {
		this.focusUrl = focusUrl;
	}

	public String getFocusMd5() {
		return focusMd5;
	}

	public void setFocusMd5(String focusMd5) {
		this.focusMd5 = focusMd5;
	}

	public String getDisabledUrl() {
		return disabledUrl;
	}

	public void setDisabledUrl(String disabledUrl) {
		this.disabledUrl = disabledUrl;
	}

	public String getDisabledMd5() {
		return disabledMd5;
	}

	public void setDisabledMd5(String disabledMd5) {
		this.disabledMd5 = disabledMd5;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewScreen() {
		return viewScreen;
	}

	public void setViewScreen(String viewScreen) {
		this.viewScreen = viewScreen;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	public String getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	public String getAdWidth() {
		return adWidth;
	}

	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * Starts from an empty HashMap. The map is swapped for the one built by
	 * MirabexAppUtils.createMapFromAdParameters only when StringUtils.isNotEmpty accepts
	 * adParameters. A null or empty parameter string therefore yields an empty map, not null.
	 */
	public Map<String, Object> getAdParamatersMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(adParameters)) {
			map = MirabexAppUtils.createMapFromAdParameters(adParameters);
		}
		return map;
	}

	/**
	 * name must be set before calling, because name.equals("ad") throws NullPointerException when
	 * name is null. For an "ad" entry with height "50", width "320" and the rest null, the result
	 * is "ad 50 320 null null null". Every other name prints the navigation, image and view
	 * fields, separated by single spaces.
	 */
	public String toSimpleString() {
		String str = "";
		if (name.equals("ad")) {
			str = name + " " + adHeight + " " + adWidth + " " + adParameters + " " + adSiteId + " " + adPartnerId;
		} else {
			str = name + " " + nextScreenTitle + " " + nextScreenUrl + " " + enableMd5 + " " + enableUrl + " "
					+ disabledMd5 + " " + disabledUrl + " " + focusMd5 + " " + focusUrl + " " + viewType + " "
					+ viewScreen;
		}
		return str;
	}
}
