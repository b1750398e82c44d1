package com.ibm.collaboration.realtime.presence;

/**
 * An exception thrown if a developer tries to explicitly change the
 * subscription state of a Presentity object that was returned inside an event
 * or is a member of a presentity group or set.
 */

public class UnsubscribableException extends RuntimeException {
	// this class is Serializable due to inheritance
	private static final long serialVersionUID = 6374428322675676436L;

	/**
	 * Package-private, so only this package can throw it; the message is fixed.
	 */
	UnsubscribableException() {
		super(
				"Presentity objects returned inside events, or members of a presentity group or set are not meant to be subscribed");
	}
}
