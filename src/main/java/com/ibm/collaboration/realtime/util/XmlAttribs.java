/*
 * A LinkedHashMap of attribute names to string values, whose put overloads turn ints and booleans
 * into decimal or true/false text.
 */
package com.ibm.collaboration.realtime.util;

import java.util.LinkedHashMap;

/**
 * The attributes of an element an XmlGenerator writes, in the order they were put.
 */
public class XmlAttribs extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public void put(String name, int value) {
		put(name, String.valueOf(value));
	}

	public void put(String name, boolean value) {
		put(name, String.valueOf(value));
	}
}
