/* Stand-in for the servlet engine's security violation. */
package com.ibm.wsspi.webcontainer.security;

import javax.servlet.ServletException;

public class SecurityViolationException extends ServletException {

	private static final long serialVersionUID = 1L;

	public SecurityViolationException(String msg) {
		super(msg);
	}
}
