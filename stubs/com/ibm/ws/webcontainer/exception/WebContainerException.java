/* Stand-in for the servlet engine's container failure. */
package com.ibm.ws.webcontainer.exception;

public class WebContainerException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebContainerException(Throwable cause) {
		super(cause);
	}
}
