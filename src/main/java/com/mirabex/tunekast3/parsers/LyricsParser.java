/*
 * Keeps a lyrics reply whole on a Lyrics model after checking that it parses as a JSON object,
 * without reading any key. Empty or unparsable text returns a model with no data that is not
 * marked load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Lyrics;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any JSON object; it is checked and kept whole (no screen reads its fields yet).
 */
public class LyricsParser implements Parser<Lyrics> {

    @Override
    public Lyrics parse(String jsonData) {
        Lyrics result = new Lyrics();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                // Only the exception matters here; the parsed object is discarded.
                new JSONObject(jsonData);
                result.setJsonData(jsonData);
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(Lyrics.class, "Lyrics Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
