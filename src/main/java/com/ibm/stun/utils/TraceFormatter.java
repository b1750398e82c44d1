/*
 * Pads text to fixed column widths for trace tables.
 */
package com.ibm.stun.utils;

/**
 * Column layout for the trace tables.
 */
public class TraceFormatter {

	/** The text padded with spaces to the width; longer text is kept whole plus one space. */
	public static String padSpace(String text, int width) {
		StringBuilder buff = new StringBuilder(text);
		// The do-while always adds one space: padSpace("ab", 5) gives "ab   " and
		// padSpace("abcdef", 5) gives "abcdef ".
		do {
			buff.append(' ');
		} while (buff.length() < width);
		return buff.toString();
	}
}
