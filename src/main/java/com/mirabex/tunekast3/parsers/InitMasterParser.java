/*
 * Checks that the text is a JSON object and, if so, keeps it whole on an InitMaster marked
 * load-complete; no field is read. Empty text, or text such as an array or a cut-off object,
 * leaves the model without data and not load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.InitMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any JSON object; it is checked and kept whole (no screen reads its fields yet).
 */
public class InitMasterParser implements Parser<InitMaster> {

    @Override
    public InitMaster parse(String jsonData) {
        InitMaster result = new InitMaster();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                // Built only so that bad text throws; the parsed object itself is dropped.
                new JSONObject(jsonData);
                result.setJsonData(jsonData);
                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(InitMaster.class, "InitMaster Parser error ", e);
            }
        }
        System.gc();
        return result;
    }
}
