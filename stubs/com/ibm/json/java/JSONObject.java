/*
 * Stand-in for the JSON4J library's com.ibm.json.java.JSONObject (not served by any registry):
 * only the members the client calls. Parsing and writing are handed on to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONObject extends HashMap {

	static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	/** Parses a JSON object; integers come back as Long, nested objects and arrays as JSONObject and JSONArray. */
	public static JSONObject parse(String str) throws IOException {
		return (JSONObject) wrap(MAPPER.readValue(str, Map.class));
	}

	static Object wrap(Object value) {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Object e : ((Map) value).entrySet()) {
				object.put(((Map.Entry) e).getKey(), wrap(((Map.Entry) e).getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray(((List) value).size());
			for (Object item : (List) value) {
				array.add(wrap(item));
			}
			return array;
		}
		return value;
	}

	public String serialize() throws IOException {
		return MAPPER.writeValueAsString(this);
	}
}
