/*
 * Checked exception that wraps the cause that kept a transport from starting on a socket.
 */
package com.ibm.pvc.webcontainer.service;

/** A transport could not be started on the given socket. */
public class SocketConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketConfigException(Throwable cause) {
		super(cause);
	}
}
