/*
 * Stand-in for the JSON4J library's com.ibm.json.java.JSONArray (not served by any registry):
 * only the members the client calls.
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList {

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}
}
