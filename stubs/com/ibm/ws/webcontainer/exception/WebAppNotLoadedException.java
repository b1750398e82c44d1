/* Stand-in for the servlet engine's web application load failure. */
package com.ibm.ws.webcontainer.exception;

public class WebAppNotLoadedException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebAppNotLoadedException(String msg) {
		super(msg);
	}

	public WebAppNotLoadedException(Throwable cause) {
		super(cause);
	}
}
