/*
 * Holds log message texts as public static strings that Eclipse NLS fills from a properties bundle
 * when the class first loads. Each field gets the bundle value whose key matches its name.
 */
package com.ibm.rtc.web.core.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {
	/**
	 * Base name of the properties bundle, resolved on the classpath.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.web.core.strings.logmessages"; //$NON-NLS-1$
	
	/**
	 * Each field name must match a key in the bundle, because NLS assigns values by field name.
	 */
	public static String err_PROBLEM_VERIFYING_TOKEN;
	public static String err_VERIFY_TOKEN_RESPONSE;
	public static String err_INTERRUPTED_EXCEPTION;
	public static String err_CONNECTION_EXCEPTION;
	public static String err_REQUEST_EXECUTE_FAILURE;
	public static String err_METHOD_URI;
	public static String err_METHOD_STATUS;
	public static String err_BODY_FAILURE;
	public static String err_REQUEST_HEADERS_SENT;
	public static String err_RESPONSE_HEADERS;
	public static String err_LTPA_TTL;
	public static String err_LOGIN_EXCEPTION;
	public static String err_LOGIN_FAILURE;
	public static String err_TOKEN_VERIFY_FAILED;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}
	
	// Suppress default constructor to ensure non-instantiability.
	private LogMessages() {}
}
