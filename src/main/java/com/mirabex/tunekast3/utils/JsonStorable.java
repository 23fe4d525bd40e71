/*
 * Gives StorageDAO the text to store and to restore, plus a load-complete flag that implementers
 * keep.
 */
package com.mirabex.tunekast3.utils;

/**
 * A model that StorageDAO can keep. getJsonData() is the text that is stored; the parser of the
 * model's class (ParserFactory) turns that text back into the model.
 */
public interface JsonStorable {
    String getJsonData();

    void setJsonData(String data);

    boolean getLoadComplete();

    void setLoadComplete(boolean value);
}
