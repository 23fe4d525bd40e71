/*
 * Fills a BreakingNews model from either raw XML or a JSON wrapper of the form {"data": xml},
 * choosing by whether the input starts with "{". load parses raw XML and saves the wrapper as the
 * model's JSON data. restore unwraps that saved string and parses the same XML again, so the two
 * paths round-trip. Both paths end in parseBreakingNews, which walks channel and item elements
 * into BreakingNewsItem objects. The model is then marked complete and passed through the injected
 * TestingHelper, and the object that call returns is what parse hands back.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BreakingNewsParser implements Parser<BreakingNews> {

    /**
     * Set by Guice field injection; a parser made with new leaves this null, and parse then fails
     * at prepareModelData.
     */
    @Inject
    TestingHelper helper;

    @Override
    public BreakingNews parse(String dataInput) {
        BreakingNews breakingNews = new BreakingNews();
        // Null and empty input take the load branch, where they are ignored, so startsWith is
        // never called on null. Any other text that does not open with a brace is treated as XML.
        if (TextUtils.isEmpty(dataInput) || !dataInput.startsWith("{")) {
            load(dataInput, breakingNews);
        } else {
            restore(dataInput, breakingNews);
        }
        // Set even when parsing failed or found no items, so completion means the attempt
        // finished, not that data was found.
        breakingNews.setLoadComplete(true);
        // The model returned by prepareModelData, not the one built here, is what parse returns.
        breakingNews = helper.prepareModelData(breakingNews);
        System.gc();
        return breakingNews;
    }

    public void restore(String dataInput, BreakingNews breakingNews) {
        // Stored before parsing, so the original string is kept even when it is not valid JSON.
        breakingNews.setJsonData(dataInput);
        try {
            JSONObject jsonObject = new JSONObject(dataInput);
            // A missing "data" key gives an empty string, which parseBreakingNews skips, so the
            // model gets no items.
            String jsonValue = jsonObject.optString("data", "");
            parseBreakingNews(jsonValue, breakingNews);
        } catch (JSONException e) {
            LogFactory.get().e(BreakingNews.class, "can`t parse breaking news, data=" + dataInput, e);
        }
    }

    /**
     * Treats the input as the XML body itself. Empty input changes nothing, not even the JSON
     * data.
     */
    public void load(String dataInput, BreakingNews breakingNews) {
        if (StringUtils.isNotEmpty(dataInput)) {
            try {
                JSONObject json = new JSONObject();
                // parseBreakingNews catches its own exceptions, so the wrapper is still built and
                // saved when the XML could not be parsed.
                parseBreakingNews(dataInput, breakingNews);
                // The saved string {"data": xml} starts with "{", so passing the saved JSON data
                // back to parse goes through restore.
                json.put("data", dataInput);
                breakingNews.setJsonData(json.toString());
            } catch (Exception ex) {
                // notify error
                LogFactory.get().e(BreakingNews.class, "can`t load breaking news urls=", ex);
            }
        }
    }

    /**
     * Adds one BreakingNewsItem per item element under each channel. Any exception, such as
     * malformed XML or a non-numeric interval, is logged and stops the walk, but items added
     * before it stay in the model.
     */
    public void parseBreakingNews(String input, BreakingNews breakingNews) {
        try {
            if (!TextUtils.isEmpty(input)) {
                InputSource inputSource = new InputSource(new StringReader(input));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities from being resolved where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support these features
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(inputSource);
                Element rootElement = doc.getDocumentElement();

                // getElementsByTagName searches every descendant of the root, so channels at any
                // depth are found, but a root element itself named channel is not included.
                NodeList channelList = rootElement.getElementsByTagName("channel");

                if (channelList.getLength() > 0) {

                    for (int i = 0; i < channelList.getLength(); i++) {
                        Element channel = (Element) channelList.item(i);

                        // The interval is overwritten for each channel, so with several channels
                        // the last one wins, and a channel without a usable interval resets it to
                        // 0. For example, a channel with 30 followed by one with no interval
                        // leaves 0.
                        Element elementInterval = (Element) channel.getElementsByTagName("interval").item(0);
                        if (elementInterval != null && elementInterval.getFirstChild() != null) {
                            // parseInt throws NumberFormatException on text such as "30s" or a
                            // padded " 30", and the outer catch ends parsing there.
                            final int interval = Integer.parseInt(elementInterval.getFirstChild().getNodeValue());
                            breakingNews.setInterval(interval);
                        } else {
                            breakingNews.setInterval(0);
                        }

                        // This is also a descendant search, so items nested inside other items are
                        // collected too. Each tag below is looked up among an item's descendants,
                        // and the first match is taken.
                        NodeList items = channel.getElementsByTagName("item");

                        if (items.getLength() > 0) {
                            for (int itemIndex = 0; itemIndex < items.getLength(); itemIndex++) {
                                Element elementData = (Element) items.item(itemIndex);

                                Element elementAudioUrl = (Element) elementData
                                        .getElementsByTagName("audio_url").item(0);
                                Element elementAudioId = (Element) elementData
                                        .getElementsByTagName("audio_id").item(0);

                                Element elementImageUrl = (Element) elementData
                                        .getElementsByTagName("img").item(0);
                                Element elementImageMd5 = (Element) elementData
                                        .getElementsByTagName("img_md5").item(0);
                                Element elementTimeStamp = (Element) elementData
                                        .getElementsByTagName("timestamp").item(0);
                                NodeList lines = elementData.getElementsByTagName("line");

                                // A field is set only when its element exists and has a child
                                // node, and the value is that first child's node value. A missing
                                // or empty element leaves the field at the item's default.
                                BreakingNewsItem bItem = new BreakingNewsItem();
                                if (elementAudioId != null && elementAudioId.getFirstChild() != null) {
                                    bItem.setAudioId(elementAudioId.getFirstChild().getNodeValue());
                                }

                                if (elementAudioUrl != null && elementAudioUrl.getFirstChild() != null) {
                                    bItem.setAudioUrl(elementAudioUrl.getFirstChild().getNodeValue());
                                }

                                if(elementImageUrl != null && elementImageUrl.getFirstChild() != null) {
                                    bItem.setImageUrl(elementImageUrl.getFirstChild().getNodeValue());
                                }

                                if(elementImageMd5 != null && elementImageMd5.getFirstChild() != null) {
                                    bItem.setImageMd5(elementImageMd5.getFirstChild().getNodeValue());
                                }

                                if(elementTimeStamp != null && elementTimeStamp.getFirstChild() != null) {
                                    bItem.setTime(elementTimeStamp.getFirstChild().getNodeValue());
                                }

                                if (lines.getLength() > 0) {
                                    // Every line element under the item is added in document
                                    // order, and empty line elements are skipped.
                                    for (int lineIndex = 0; lineIndex < lines.getLength(); lineIndex++) {
                                        Element element = (Element) lines.item(lineIndex);
                                        if (element != null && element.getFirstChild() != null) {
                                            bItem.addLine(element.getFirstChild().getNodeValue());
                                        }
                                    }
                                }

                                if (bItem != null) {
                                    breakingNews.addItem(bItem);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogFactory.get().e(BreakingNews.class, "Breaking news parser got error!", ex);
        }
    }

}
