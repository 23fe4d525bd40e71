/*
 * Parser contract widened with a second entry point that takes one untyped option alongside the
 * text.
 */
package com.mirabex.tunekast3.parsers;

/**
 * A parser that also takes an option, e.g. whether StationProfileParser resolves the stream urls.
 */
public interface ParserWithParams<T> extends Parser<T> {
    T parseWithParams(String data, Object params);
}
