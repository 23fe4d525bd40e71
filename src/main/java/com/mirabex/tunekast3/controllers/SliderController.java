/*
 * Holds string constants naming cell action types: normal, audio, web and three numbered web
 * variants.
 */
package com.mirabex.tunekast3.controllers;

public class SliderController {
	public static final String CELL_ATN_TYPE_NORMAL = "normal";
	public static final String CELL_ATN_TYPE_AUDIO = "audio";
	public static final String CELL_ATN_TYPE_WEB = "web";
	public static final String CELL_ATN_TYPE_WEB1 = "web1";
	public static final String CELL_ATN_TYPE_WEB2 = "web2";
	public static final String CELL_ATN_TYPE_WEB3 = "web3";
}
