/*
 * Expands ${name} references recursively. MAX_DEPTH makes a cycle end in a ParseException instead
 * of endless recursion: with a=${b} and b=${a}, the depth reaches 11 and the call throws.
 * getResolvedProperty applies this to one key and turns a parse failure into null.
 */
package com.ibm.collaboration.realtime.installhandler.base;

import java.text.ParseException;
import java.util.Properties;

/**
 * Resolves ${name} references in property values.
 */
public class PropertyUtils {

	private static final int MAX_DEPTH = 10;

	/**
	 * Replaces each ${name} by the value of name in the properties (or the system properties when
	 * useSystem is set), resolved in turn; unknown names stay as they are.
	 * 
	 * @param depth the nesting level of this value, 1 for a value of its own
	 * @throws ParseException on a reference without its closing brace, or nested too deep
	 */
	public static String resolvePropertyValue(String value, int depth, Properties props, boolean useSystem)
			throws ParseException {
		if (depth > MAX_DEPTH) {
			throw new ParseException("references nested too deep: " + value, 0);
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = value.indexOf("${", pos)) >= 0) {
			// The first } after ${ ends the name, so ${a${b}} looks up "a${b" and keeps the last }
			// as literal text.
			int end = value.indexOf('}', start);
			if (end < 0) {
				throw new ParseException("unterminated reference: " + value, start);
			}
			String name = value.substring(start + 2, end);
			String v = props.getProperty(name);
			if (v == null && useSystem) {
				v = System.getProperty(name);
			}
			sb.append(value, pos, start);
			// For example, with root=/opt/app, "${root}/plugins" becomes "/opt/app/plugins", and
			// an unknown ${x} is copied back unchanged.
			sb.append(v == null ? value.substring(start, end + 1) : resolvePropertyValue(v, depth + 1, props, useSystem));
			pos = end + 1;
		}
		return sb.append(value.substring(pos)).toString();
	}

	/** The resolved value of the key, or null when it is not set or does not resolve. */
	public static String getResolvedProperty(String key, Properties props, boolean useSystem) {
		String value = props.getProperty(key);
		try {
			return value == null ? null : resolvePropertyValue(value, 1, props, useSystem);
		} catch (ParseException e) {
			return null;
		}
	}
}
