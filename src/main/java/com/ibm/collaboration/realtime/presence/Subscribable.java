package com.ibm.collaboration.realtime.presence;

/**
 * Subscribe means to 'toggle' the realtime mode. With Objects that support
 * sharing of their contents, the Subscribable marks the Object as a shared
 * Object. The same is true for Presentity objects.
 * <p>
 * An implementing class should use a SubscribeAdapter or event class for
 * implementing the PresentityListener/Event logic specific to its internal
 * functionality.
 */

public interface Subscribable {
	/**
	 * Starts realtime mode; the outcome may arrive later by event, so isSubscribed() can still be
	 * false right after this returns.
	 */
	public void subscribe();

	/**
	 * Marks the implementing object as unsubscribed, notifies interested parties.
	 */
	public void unsubscribe();

	public boolean isSubscribed();
}
