/*
 * Builds a Podcast from a JSON string. Optional ad settings are copied only when their keys are
 * present, and url, title and video are read with defaults. Each entry of the required "items"
 * array goes through its own PodcastItemParser. The load-complete flag is set only once every item
 * has been added. On a JSONException the partly filled Podcast is returned with the flag left
 * unset, and null or empty input returns a blank Podcast.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastParser implements Parser<Podcast> {
	@Override
	public Podcast parse(String jsonString) {
		Podcast   result = new Podcast();

		// Null or empty input skips all parsing, so the caller gets a new Podcast that was never
		// marked complete.
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				PodcastItem podcastItem;
				PodcastItemParser podcastItemParser;

				JSONObject jsonObject = new JSONObject(jsonString);
				JSONObject podcastItemJsonObject;

				// The raw text is stored as soon as it parses as an object, so it is kept even if
				// a later field or item fails.
				result.setJsonData(jsonString);

				// Each ad setter is called only when its key exists, so absent keys leave the
				// Podcast's own defaults untouched.
				if (jsonObject.has("ad_interstitial_image_site_id")) {
					result.setAdInterstitialImageSiteId(jsonObject.getString("ad_interstitial_image_site_id"));
				}
				if (jsonObject.has("ad_interstitial_image_partner_id")) {
					result.setAdInterstitialImagePartnerId(jsonObject.getString("ad_interstitial_image_partner_id"));
				}
				if (jsonObject.has("ad_interstitial_image_parameters")) {
					result.setAdInterstitialImageParameters(jsonObject.getString("ad_interstitial_image_parameters"));
				}
				if (jsonObject.has("ad_interstitial_image_width")) {
					result.setAdInterstitialImageWidth(jsonObject.getString("ad_interstitial_image_width"));
				}
				if (jsonObject.has("ad_interstitial_image_height")) {
					result.setAdInterstitialImageHeight(jsonObject.getString("ad_interstitial_image_height"));
				}

				if (jsonObject.has("ad_list_site_id")) {
					result.setAdListSiteId(jsonObject.getString("ad_list_site_id"));
				}
				if (jsonObject.has("ad_list_partner_id")) {
					result.setAdListPartnerId(jsonObject.getString("ad_list_partner_id"));
				}
				if (jsonObject.has("ad_list_parameters")) {
					result.setAdListParameters(jsonObject.getString("ad_list_parameters"));
				}
				if (jsonObject.has("ad_list_width")) {
					result.setAdListWidth(jsonObject.getString("ad_list_width"));
				}
				if (jsonObject.has("ad_list_height")) {
					result.setAdListHeight(jsonObject.getString("ad_list_height"));
				}
				if (jsonObject.has("ad_list_poll")) {
					result.setAdListPollTime(jsonObject.getString("ad_list_poll"));
				}

				result.setUrl(jsonObject.optString("internal_url", ""));
				result.setTitle(jsonObject.optString("internal_title", ""));
				result.setVideo(jsonObject.optBoolean("internal_video", false));

				// The "items" key is required here. If it is missing, getJSONArray throws, the
				// catch is reached and setLoadComplete is skipped.
				final JSONArray items = jsonObject.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					podcastItemJsonObject = items.getJSONObject(i);
					podcastItemParser     = new PodcastItemParser();
					// The item parser takes a string, so each element is serialised back to JSON
					// text before it is parsed.
					podcastItem           = podcastItemParser.parse(podcastItemJsonObject.toString());
					result.addPodcastItem(podcastItem);
				}

				result.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", e);
			}
		}

		System.gc();

		return result;
	}
}
