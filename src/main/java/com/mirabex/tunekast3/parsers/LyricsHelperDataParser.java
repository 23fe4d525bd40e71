/*
 * Validates the text as a JSON object and stores it unchanged on a LyricsHelperData, marking it
 * load-complete; nothing inside is read. If the text is empty or fails to parse, the returned
 * model has no data and is not load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.LyricsHelperData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any JSON object; it is checked and kept whole (no screen reads its fields yet).
 */
public class LyricsHelperDataParser implements Parser<LyricsHelperData> {

    @Override
    public LyricsHelperData parse(String jsonData) {
        LyricsHelperData result = new LyricsHelperData();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                // The parse happens before setJsonData so that broken text is never stored.
                new JSONObject(jsonData);
                result.setJsonData(jsonData);
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(LyricsHelperData.class, "LyricsHelperData Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
