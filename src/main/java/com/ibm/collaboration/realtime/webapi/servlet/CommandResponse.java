/*
 * Status code plus an optional result, turned into the JSON body of a web API answer; getJSON
 * builds a fresh object on every call.
 */
package com.ibm.collaboration.realtime.webapi.servlet;

import com.ibm.json.java.JSONObject;

/** The answer to a web API call: a status and an optional result object. */
public class CommandResponse {

	private final int status;
	private final JSONObject result;

	public CommandResponse(int status, JSONObject result) {
		this.status = status;
		this.result = result;
	}

	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		json.put("status", Integer.valueOf(status));
		// A null result leaves the key out, so only "status" remains.
		if (result != null) json.put("result", result);
		return json;
	}
}
