/*
 * Carries a status code fixed at construction and an optional redirect set later; processException
 * answers the response with one of them.
 */
package com.ibm.pvc.internal.webcontainer.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request the security collaborator stops: answered with a redirect (to the login, error or
 * https page) or with the status code.
 */
public class SecurityViolationException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int statusCode;
	private String redirectURL;

	public SecurityViolationException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public void setRedirectURL(String url) {
		redirectURL = url;
	}

	public void processException(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// A redirect, once set, takes precedence over the status code; otherwise sendError sends
		// the status with the exception message.
		if (redirectURL != null) {
			res.sendRedirect(res.encodeRedirectURL(redirectURL));
		} else {
			res.sendError(statusCode, getMessage());
		}
	}
}
