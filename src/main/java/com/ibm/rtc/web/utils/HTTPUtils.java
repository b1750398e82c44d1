package com.ibm.rtc.web.utils;

/**
 * Helpers over the user's session with the RTC web server.
 */
public class HTTPUtils {

	private static String userLtpaToken;

	/**
	 * The LTPA token of the signed-in user as a cookie, "LtpaToken=<value>;"; null before the
	 * web server handed one out.
	 */
	public static String getUserLtpaToken() {
		return userLtpaToken == null ? null : "LtpaToken=" + userLtpaToken + ";";
	}

	public static void setUserLtpaToken(String token) {
		userLtpaToken = token;
	}
}
