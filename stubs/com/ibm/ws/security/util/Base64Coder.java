/* Stand-in for the servlet engine's Base64 helper, handed on to java.util.Base64. */
package com.ibm.ws.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {

	/** The decoded text, or null for input that is not Base64. */
	public static String base64DecodeNew(String s) {
		try {
			return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
