/*
 * One-method contract that each parser implements: parse takes the text and returns the model.
 */
package com.mirabex.tunekast3.parsers;

/**
 * Turns the text of a feed (or the getJsonData() text a model was saved as) into its model.
 */
public interface Parser<T> {
    T parse(String data);
}
