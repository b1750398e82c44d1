/*
 * A thin wrapper over the standard java.util.Base64 alphabet. decode trims surrounding whitespace
 * first, and malformed text throws IllegalArgumentException.
 */
package com.ibm.collaboration.realtime.util;

/**
 * Base64 text of bytes, as used in SIP credentials and SDP keys.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.trim());
	}
}
