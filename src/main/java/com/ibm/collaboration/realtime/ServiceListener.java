package com.ibm.collaboration.realtime;

/**
 * Listens for changes to a service status  
 */
public interface ServiceListener {
	
	/**
	 * Called when the presence service becomes available. It pairs with presenceServiceDown.
	 */
	public void presenceServiceUp();
	
	public void presenceServiceDown();
}
