/*
 * Accepts any JSON object as the slider data, storing the text unchanged on a SliderMaster and
 * marking it load-complete without reading any key. Empty or unparsable text yields a model with
 * no data and no load-complete flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SliderMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any JSON object; it is checked and kept whole (no screen reads its fields yet).
 */
public class SliderMasterParser implements Parser<SliderMaster> {

    @Override
    public SliderMaster parse(String jsonData) {
        SliderMaster result = new SliderMaster();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                // The object is built only so that a parse error skips storing the text.
                new JSONObject(jsonData);
                result.setJsonData(jsonData);
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(SliderMaster.class, "SliderMaster Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
