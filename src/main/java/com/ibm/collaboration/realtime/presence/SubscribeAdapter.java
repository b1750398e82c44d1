/*
 * No-op listener; subclasses override only the callbacks they need.
 */
package com.ibm.collaboration.realtime.presence;

public class SubscribeAdapter implements PresentityListener {

	public void subscribed(SubscribeEvent event) {
		// override
	}

	public void subscribeFailed(SubscribeEvent event) {
		// override
	}
}
