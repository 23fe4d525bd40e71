/*
 * Builds a Ticker of RSS items from either cached JSON or a semicolon-separated list of feed URLs.
 * Input starting with "{" is restored from the cache. Any other input is treated as URLs to
 * download, and load stores each URL with its raw feed text under "items", the same shape restore
 * reads back, so a saved result can be re-parsed without the network. Both paths go through
 * parseRss, which caps items per feed with the maxItemsPerFeed field. internalParse sets that
 * field on each call, so direct callers of parseRss get the last value set, or 0 (no items) if it
 * was never set.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TickerParser implements ParserWithParams<Ticker> {

    private static final int DEFAULT_MAX_ITEMS_PER_FEED = 5;
	private int maxItemsPerFeed;

	public TickerParser() {}

	@Override
    public Ticker parse(String jsonString) {
		return internalParse(jsonString, DEFAULT_MAX_ITEMS_PER_FEED);
    }

	@Override
	public Ticker parseWithParams(String jsonString, Object parserParams) {
		int maxItemsPerFeedLocal = DEFAULT_MAX_ITEMS_PER_FEED;
		// A non-Integer parameter, including null, leaves the default of 5 items per feed.
		if (parserParams instanceof Integer) {
            maxItemsPerFeedLocal = (Integer) parserParams;
        }

		return internalParse(jsonString, maxItemsPerFeedLocal);
	}

	private Ticker internalParse(String jsonString, int maxItemsPerFeedLocal) {
		this.maxItemsPerFeed = maxItemsPerFeedLocal;

		Ticker result = new Ticker();

		// Empty input also takes the load path, which ignores it, so the result is an empty
		// Ticker.
		if (!TextUtils.isEmpty(jsonString) && jsonString.startsWith("{")) {
			restore(jsonString, result);
		} else {
			load(jsonString, result);
		}
		// The Ticker is marked complete even when parsing or every download failed, so completion
		// does not mean items were found.
		result.setLoadComplete(true);
		System.gc();

		return result;
	}

	public void restore(String data, Ticker result) {
		result.setJsonData(data);
		try {
			JSONObject object = new JSONObject(data);
			// A missing "items" key just yields a Ticker with no items, but the raw data is still
			// stored above.
			JSONArray items = (JSONArray) object.opt("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);
					// A missing url or data gives "", which parseRss then skips.
					String rssUrl = item.optString("url", "");
					String rssData = item.optString("data", "");
					parseRss(rssData, rssUrl, result);
				}
			}

		} catch (JSONException e) {
			LogFactory.get().e(TickerParser.class, "can`t parse ticker, data=" + data, e);
		}
	}

	public void load(String urls, Ticker result) {
		if (StringUtils.isNotEmpty(urls)) {
			// For example "a;b" downloads two feeds in order, and their items are appended to the
			// same Ticker.
			final String[] rssUrls = urls.split(";");
			try {
				JSONObject jsonData = new JSONObject();
				jsonData.put("urls", urls);
				JSONArray items = new JSONArray();
				jsonData.put("items", items);
				for (String rssUrl : rssUrls) {
					// This is a blocking download. If any URL throws, the loop stops and the cache
					// JSON is never stored, but items from earlier feeds stay in result.
					final String data = MirabexHttpUtils.downloadString(rssUrl);

					parseRss(data, rssUrl, result);

					JSONObject item = new JSONObject();
					item.put("url", rssUrl);
					item.put("data", data);
					items.put(item);
				}
				// The cache text is written only after every feed has loaded.
				result.setJsonData(jsonData.toString());
			} catch (Exception e) {
				LogFactory.get().e(TickerParser.class, "can`t load ticker urls=" + urls, e);
			}
		}
	}

	public void parseRss(String data, String rssUrl, Ticker result) {
		try {
			// A feed is skipped unless both its text and its URL are non-empty.
			if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(rssUrl)) {
				InputSource stream = new InputSource(new StringReader(data));

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Keep downloaded feeds from pulling in external entities
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					// feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(stream);
				Element docEle = doc.getDocumentElement();

				NodeList nl = docEle.getElementsByTagName("item");

				if (nl.getLength() > 0) {
					// Only the first items in document order are kept: 12 items with a limit of 5
					// gives items 0 to 4.
					for (int i = 0; i < Math.min(maxItemsPerFeed, nl.getLength()); i++) {

						Element entry = (Element) nl.item(i);
						// Each field takes the first matching descendant and reads only that
						// element's first child node.
						Element elementTitle = (Element) entry.getElementsByTagName("title").item(0);
						Element elementPubDate = (Element) entry.getElementsByTagName("pubDate").item(0);
						Element elementLink = (Element) entry.getElementsByTagName("link").item(0);

						RssItem rssItem = new RssItem();
						rssItem.setRssUrl(rssUrl);
						if (elementTitle != null && elementTitle.getFirstChild() != null) {
							rssItem.setTitle(elementTitle.getFirstChild().getNodeValue());
						} else {
							rssItem.setTitle("");
						}
						if (elementPubDate != null && elementPubDate.getFirstChild() != null) {
							// If the date text cannot be parsed, the Date constructor throws. The
							// outer catch then drops the rest of this feed, while items already
							// added are kept.
							rssItem.setPubDate(new Date(elementPubDate.getFirstChild().getNodeValue()));
						} else {
							// An item with no pubDate is stamped with the current time.
							rssItem.setPubDate(new Date());
						}
						if (elementLink != null && elementLink.getFirstChild() != null) {
							rssItem.setLink(elementLink.getFirstChild().getNodeValue());
						} else {
							rssItem.setLink("");
						}
						result.addRssItem(rssItem);
					}
				}
			}
		} catch (Exception e) {
			LogFactory.get().e(TickerParser.class, "Ticker parser got error!", e);
		}
	}
}
