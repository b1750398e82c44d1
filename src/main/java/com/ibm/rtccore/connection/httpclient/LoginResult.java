/*
 * Plain holder with public fields filled in by the login code; fields left untouched keep Java
 * defaults (null, false, 0).
 */
package com.ibm.rtccore.connection.httpclient;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The outcome of a login request: the method sent, its status (0 when none arrived), the exception
 * that stopped it, and whether the login went by token.
 */
public class LoginResult {

	public HttpMethod method;
	public boolean tokenHandlingNeeded;
	public Exception executionException;
	public int statusCode;
}
