/*
 * Holds a station's reply to a sent text: the parsed status and message, plus the raw JSON and the
 * load flag that JsonStorable asks for. status and message start as empty strings rather than
 * null, so a reader sees "" until a parser fills them.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * The station's reply to a message sent with MirabexHttpUtils.sendText (format: TextStationParser):
 * status "1" when the message was taken, "0" when not, and the message to show.
 */
public class TextStation implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1L;

	private String status = "";
	private String message = "";

	/**
	 * Null until setJsonData is called.
	 */
	private String jsonData;
	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public String getJsonData() {
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		jsonData = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
