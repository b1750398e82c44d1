/* Stand-in for the servlet engine's transport configuration error. */
package com.ibm.ws.http;

public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String msg) {
		super(msg);
	}
}
