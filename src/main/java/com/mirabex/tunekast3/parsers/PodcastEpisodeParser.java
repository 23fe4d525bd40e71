/*
 * Builds a PodcastEpisode model from a JSON object string and keeps the raw string as its JSON
 * data. Ad, podcast and image fields are copied only when their key is present, and the name and
 * video flag fall back to defaults. Each element of the required items array is parsed into an
 * Episode by a fresh EpisodeParser and appended in order. The model is marked complete only after
 * all items succeed; on a JSONException the error is logged and the partly filled model is
 * returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeParser implements Parser<PodcastEpisode> {

    @Override
    public PodcastEpisode parse(String jsonData) {
        PodcastEpisode podcastEpisode = new PodcastEpisode();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                podcastEpisode.setJsonData(jsonData);

                // The has checks make every field from here to the image height optional: an
                // absent key leaves the model's own default instead of throwing.
                if (jsonObject.has("ad_interstitial_image_site_id"))
                    podcastEpisode.setAdInterstitialImageSiteId(jsonObject.getString("ad_interstitial_image_site_id"));
                if (jsonObject.has("ad_interstitial_image_partner_id"))
                    podcastEpisode.setAdInterstitialImagePartnerId(jsonObject.getString("ad_interstitial_image_partner_id"));
                if (jsonObject.has("ad_interstitial_image_parameters"))
                    podcastEpisode.setAdInterstitialImageParameters(jsonObject.getString("ad_interstitial_image_parameters"));
                if (jsonObject.has("ad_interstitial_image_width"))
                    podcastEpisode.setAdInterstitialImageWidth(jsonObject.getString("ad_interstitial_image_width"));
                if (jsonObject.has("ad_interstitial_image_height"))
                    podcastEpisode.setAdInterstitialImageHeight(jsonObject.getString("ad_interstitial_image_height"));
                if (jsonObject.has("ad_list_site_id"))
                    podcastEpisode.setAdListSiteId(jsonObject.getString("ad_list_site_id"));
                if (jsonObject.has("ad_list_partner_id"))
                    podcastEpisode.setAdListPartnerId(jsonObject.getString("ad_list_partner_id"));
                if (jsonObject.has("ad_list_parameters"))
                    podcastEpisode.setAdListParameters(jsonObject.getString("ad_list_parameters"));
                if (jsonObject.has("ad_list_width"))
                    podcastEpisode.setAdListWidth(jsonObject.getString("ad_list_width"));
                if (jsonObject.has("ad_list_height"))
                    podcastEpisode.setAdListHeight(jsonObject.getString("ad_list_height"));

                if (jsonObject.has("podcast_id"))
                    podcastEpisode.setPodcastId(jsonObject.getString("podcast_id"));
                if (jsonObject.has("line1"))
                    podcastEpisode.setLine1(jsonObject.getString("line1"));
                if (jsonObject.has("line2"))
                    podcastEpisode.setLine2(jsonObject.getString("line2"));

                if (jsonObject.has("img_url"))
                    podcastEpisode.setImgUrl(jsonObject.getString("img_url"));
                if (jsonObject.has("img_md5"))
                    podcastEpisode.setImgUrlMd5(jsonObject.getString("img_md5"));
                if (jsonObject.has("img_width"))
                    podcastEpisode.setImgWidth(jsonObject.getString("img_width"));
                if (jsonObject.has("img_height"))
                    podcastEpisode.setImgHeight(jsonObject.getString("img_height"));

                // An absent internal_name gives an empty name, and an absent internal_video gives
                // false.
                podcastEpisode.setName(jsonObject.optString("internal_name", ""));
                podcastEpisode.setVideo(jsonObject.optBoolean("internal_video", false));


                // Unlike the fields above, items is required. If it is missing, or an element is
                // not an object, a JSONException ends the parse before load complete is set.
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJsonObject = jsonArray.getJSONObject(i);

                    // A new EpisodeParser is built with new for each element instead of being
                    // taken from ParserFactory, and it gets the element re-serialized as text.
                    EpisodeParser episodeParser = new EpisodeParser();
                    Episode episode = episodeParser.parse(itemJsonObject.toString());

                    podcastEpisode.addEpisode(episode);
                }

                podcastEpisode.setLoadComplete(true);
            } catch (JSONException e) {
                // notify error
                LogFactory.get().e(PodcastParser.class, "PodcastEpisode Parser error ", e);
            }
        }
		System.gc();
        return podcastEpisode;
    }
}
