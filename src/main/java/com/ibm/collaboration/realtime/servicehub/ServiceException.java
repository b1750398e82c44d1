/*
 * A checked exception carrying only a message; ServiceHub throws it when a service type is unknown
 * or cannot be made.
 */
package com.ibm.collaboration.realtime.servicehub;

/**
 * A service could not be started or used.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
