/*
 * A subtype of IOException, so callers that catch I/O failures also catch a refused sign-in unless
 * they test for this type first.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import java.io.IOException;

/**
 * The server refused the request for want of a valid sign-in token.
 */
public class AuthenticationRequiredException extends IOException {
	private static final long serialVersionUID = 1L;

	public AuthenticationRequiredException(String message) {
		super(message);
	}
}
