/*
 * Turns station profile JSON into a StationProfile, filling dozens of string fields with defaults
 * and building its list of stream URLs in one of two ways. When stream URLs are to be loaded, the
 * source URL is used directly, unless it contains ".pls": then the playlist is downloaded on the
 * calling thread and its File entries are collected. Otherwise the list comes from a "stream_urls"
 * array in the same JSON. In both download paths each URL has the profile's stream parameters
 * applied through parseAndApplyStreamParams.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationProfileParser implements ParserWithParams<StationProfile> {
	@Override
	public StationProfile parse(String jsonString) {
		return parseInternal(jsonString, true);
	}

	@Override
	public StationProfile parseWithParams(String jsonString, Object parserParams) {
		// Anything other than a Boolean, including null, falls back to loading stream URLs, the
		// same as parse.
		if (parserParams != null && parserParams instanceof Boolean) {
			return parseInternal(jsonString, (Boolean) parserParams);
		}
		return parseInternal(jsonString, true);
	}

	private StationProfile parseInternal(String jsonString, boolean loadStreamUrls) {
		String streamUrl;
		List<String> streamUrls;
		StationProfile result = new StationProfile();

		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);

				result.setJsonData(jsonString);

				result.setDisplayStationName(jsonObject.optString("display_station_name", ""));
				result.setWebSiteUrl(jsonObject.optString("website_url", ""));
				result.setStationType(jsonObject.optString("station_type", ""));
				result.setStreamType(jsonObject.optString("stream_type", ""));
				result.setStreamParameters(jsonObject.optString("stream_params", ""));
                // This must come after setStreamParameters, because it reads the parameters back
                // from result to rewrite the source URL.
                result.setStreamUrl(parseAndApplyStreamParams(jsonObject.optString("stream_src_url", ""), result.getStreamParameters()));
				result.setRssUrl(jsonObject.optString("rss_url", ""));
				result.setSplashScreenUlr(jsonObject.optString("splash_scrn_url", ""));
				result.setSplashScreenMd5(jsonObject.optString("splash_scrn_md5", ""));
				result.setSplashDuration(jsonObject.optString("splash_duration", ""));
				result.setLogoUrl(jsonObject.optString("logo_url", ""));
				result.setLogoMd5(jsonObject.optString("logo_md5", ""));
				result.setIconUrl(jsonObject.optString("icon_url", ""));
				result.setIconMd5(jsonObject.optString("icon_md5", ""));
				result.setListBackgroundUrl(jsonObject.optString("list_bg_url", ""));
				result.setListBackgroundMd5(jsonObject.optString("list_bg_md5", ""));
				result.setMainBackgroundUrl(jsonObject.optString("main_bg_url", ""));
				result.setMainBackgroundMd5(jsonObject.optString("main_bg_md5", ""));
				result.setAppVersion(jsonObject.optString("app_ver", ""));

				result.setAppSharingUrl(jsonObject.optString("app_sharing_url", ""));
				result.setAppVersionUrl(jsonObject.optString("app_ver_url", ""));
				// A missing app_ver_ctrl becomes "0", not an empty string like the other fields.
				result.setAppVersionCtrl(jsonObject.optString("app_ver_ctrl", "0"));
				result.setAppVersionText(jsonObject.optString("app_ver_text", ""));

				result.setAdPrerollVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id", ""));
				result.setAdPrerollVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id", ""));
				result.setAdPrerollVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters", ""));
				result.setAdPrerollVideoWidth(jsonObject.optString("ad_pre_roll_video_width", ""));
				result.setAdPrerollVideoHeight(jsonObject.optString("ad_pre_roll_video_height", ""));
				result.setAdPrerollVideoRestartInBackground(jsonObject.optString("ad_pre_roll_video_restart", ""));
				
				result.setAdInerstitialDelay(jsonObject.optString("ad_interstitial_delay", ""));
				result.setAdInerstitialSkip(jsonObject.optString("ad_interstitial_skip", ""));
				result.setAdInerstitialBackgroundSkip(jsonObject.optString("ad_interstitial_bg_skip", ""));
				
				result.setPrerollAudioUrl(jsonObject.optString("pre_roll_audio_url", ""));
				
				result.setNavigationControlUrl(jsonObject.optString("nav_cntrl_url", ""));
				result.setNavigationControlMd5(jsonObject.optString("nav_cntrl_md5", ""));
				
				result.setPromoUrl(jsonObject.optString("promo_url", ""));
				result.setCurrentUrl(jsonObject.optString("get_curr_url", ""));
				result.setHdLineUrl(jsonObject.optString("hdline_url", ""));
				result.setSliderUrl(jsonObject.optString("slider_url", ""));
				result.setAlertUrl(jsonObject.optString("alert_url", ""));


				result.setNextScreenUrl(jsonObject.optString("nxt_scrn_url", ""));
				result.setStationListUrl(jsonObject.optString("station_list_url", ""));
				result.setMenuOpen(jsonObject.optString("menu_open", ""));

				result.setAdWifiCheck(jsonObject.optString("ad_wifi_check", ""));

				result.setAnalyticsCode(jsonObject.optString("analytics_code", ""));
				
				
				// -1 marks a sample rate or channel count that was not supplied.
				result.setSampleRate(jsonObject.optInt("sample_rate", -1));
				result.setChannelCount(jsonObject.optInt("channel_count", -1));
				
				result.setAlarmUrl(jsonObject.optString("alarm_url", ""));
				// Only the exact value 1 turns the full menu on; 0, 2 or a missing key all give
				// false.
				result.setFullMultistationMenu(jsonObject.optInt("ms_full_menu", 0) == 1);
				result.setCallSign(jsonObject.optString("call_sign", ""));

				result.setBreakingNewsUrl(jsonObject.optString("breaking_audio_url", ""));
				// A missing or zero headline count means no limit: 0 becomes Integer.MAX_VALUE
				// (2147483647), while 10 stays 10.
				int rssHeadlines = jsonObject.optInt("rss_headlines", 0);
				if (rssHeadlines == 0) {
                    rssHeadlines = Integer.MAX_VALUE;
                }
				result.setRssHeadlines(rssHeadlines);

				if (loadStreamUrls) {
					String prepearedStreamUrl = result.getStreamUrl();
					if (StringUtils.isNotEmpty(prepearedStreamUrl)) {
						if (prepearedStreamUrl.indexOf(".pls") == -1) {
							streamUrls = new ArrayList<String>();
							streamUrls.add(prepearedStreamUrl);
							result.addStreamUrls(streamUrls);
						} else {
							// This performs network I/O. If the download fails, an empty or
							// partial list is added rather than an error being raised.
							streamUrls = parseStreamUrls(prepearedStreamUrl, result.getStreamParameters());
							result.addStreamUrls(streamUrls);
						}
					}
				} else {
					// optJSONArray returns null when the key is absent or not an array, and then
					// no stream URLs are added at all.
					final JSONArray streamsArray = jsonObject.optJSONArray("stream_urls");
					if (streamsArray != null) {
						streamUrls      = new ArrayList<String>();
						for (int i = 0; i < streamsArray.length(); i++) {
							streamUrl = streamsArray.getString(i);
							streamUrls.add(streamUrl);
						}
						result.addStreamUrls(streamUrls);
					}
				}

				result.setLoadComplete(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		System.gc();

		return result;
	}


    /**
     * Rewrites the URL once per name=value pair in the parameter string, with an optional leading
     * "?" removed. For example "?sid=1&foo&b=2=3" applies only sid=1: "foo" splits into one part
     * and "b=2=3" into three. "x=" also splits into one part, because split drops trailing empty
     * strings, so it is skipped. An empty parameter string leaves the URL unchanged. The caller
     * always passes a value from optString with a "" default, so trim is never called on null.
     */
    private String parseAndApplyStreamParams(String streamSrcUrl, String streamParameters) {
        streamParameters = streamParameters.trim();
        if (streamParameters.startsWith("?")) {
            streamParameters = streamParameters.substring(1);
        }
        for (String parameter : streamParameters.split("&")) {
            String[] paramValue = parameter.split("=");
            if (paramValue.length == 2 && (StringUtils.isNotEmpty(paramValue[0]) || StringUtils.isNotEmpty(paramValue[1])))
                streamSrcUrl = MirabexHttpUtils.replaceParameter(streamSrcUrl, paramValue[0], paramValue[1]);
        }
        return streamSrcUrl;
    }

    private List<String> parseStreamUrls(String fileUrl, String streamParameters) {
		List<String> result = new ArrayList<String>();
		BufferedReader bufferedReader = null;

		try {
			URL url;

			try {
				url            = new URL(fileUrl);
				// Read all the text returned by the server
				bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				while ((str = bufferedReader.readLine()) != null) {
					// str is one line of text; readLine() strips the newline character(s)
					String first4Char = str.substring(0, Math.min(4, str.length()));
					if ("File".equalsIgnoreCase(first4Char)) {
						if (str.indexOf("=") > -1) {
							str = str.substring(str.indexOf('=') + 1).trim();
                            str = parseAndApplyStreamParams(str, streamParameters);
							result.add(str);
						}
					}
				}
			} catch (Exception e) {
				LogFactory.get().e(StationProfileParser.class, "Error in load .pls file", e);
			} finally {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			}
		} catch (Exception e) {
			LogFactory.get().e(StationProfileParser.class, "Error in playlist parsing", e);
		}

		return result;
	}



}
