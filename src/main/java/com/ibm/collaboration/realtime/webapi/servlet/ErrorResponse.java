/*
 * Failed web API answer with a fixed status of 500, no result, and the message added under an
 * "error" key.
 */
package com.ibm.collaboration.realtime.webapi.servlet;

import com.ibm.json.java.JSONObject;

/** The answer to a web API call that failed, with the failure's message. */
public class ErrorResponse extends CommandResponse {

	private final String message;

	public ErrorResponse(String message) {
		super(500, null);
		this.message = message;
	}

	public JSONObject getJSON() {
		JSONObject json = super.getJSON();
		// Added after the base keys, e.g. message "x" gives {"status":500,"error":"x"}.
		json.put("error", message);
		return json;
	}
}
