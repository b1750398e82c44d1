package com.ibm.collaboration.realtime;

/**
 * An interface for monitoring self status or capability changes.
 * <p>
 * Use a SelfListener to monitor changes relating to an end user's status, location, and capabilities (e.g. blocking and
 * unblocking presence).
 * <p>
 * In order to monitor self status, an object must implement the <code>SelfListener</code> interface, then register
 * itself to interested self objects using {@link Self#addSelfListener(SelfListener)}. The listener can be unregistered
 * using {@link Self#removeSelfListener(SelfListener)}.
 */
public interface SelfListener {

	/**
	 * Handles the <code>SelfStatusEvent</code> that occurs whenever the status or status description of this user's
	 * self changes.
	 * 
	 * @param event
	 *            encapsulates information related to the status change
	 */
	public void myStatusChanged(SelfStatusEvent event);

	/**
	 * Handles the <code>SelfLocationEvent</code> that occurs when the location for the self completes or if it is an
	 * external user.
	 * 
	 * @param event
	 *            encapsulates information related to the location
	 */
	public void myLocationChanged(SelfLocationEvent event);

	/**
	 * Handles the <code>SelfLocationEvent</code> that occurs when a set location operation fails.
	 * 
	 * @param event
	 *            encapsulates information related to the failure
	 */
	public void setLocationFailed(SelfLocationEvent event);

	/**
	 * Handles the <code>SelfLocationEvent</code> that occurs when the location for the self is completely removed
	 * (including information from the Topaze directory).
	 * 
	 * @param event
	 *            encapsulates information related to the location
	 */
	public void myLocationRemoved(SelfLocationEvent event);

	/**
	 * Handles the <code>SelfLocationEvent</code> that occurs when a failure happens during remove location
	 * 
	 * @param event
	 *            encapsulates information related to the failure
	 */
	public void myLocationRemoveFailed(SelfLocationEvent event);

	/**
	 * Handles the <code>SelfCapabilityEvent</code> that occurs when a capability is set. If the user is an external
	 * user, its capability list is set to the external user's capability list from the server or if the user is a real
	 * time user, this event is received as an acknowledgement that the capability has been set.
	 * 
	 * @param event
	 *            encapsulates information specific to the change
	 */
	public void myCapabilityChanged(SelfCapabilityEvent event);

	/**
	 * Handles the <code>SelfCapabilityEvent</code> that occurs when a capability is removed. This event is also
	 * received as an acknowledgement that the capability has been removed. Capabilities are never removed in the case
	 * of external users.
	 * 
	 * @param event
	 *            encapsulates information specific to the change
	 */
	public void myCapabilityRemoved(SelfCapabilityEvent event);

	/**
	 * Handles the <code>SelfCapabilityEvent</code> that occurs when a set capability operation fails.
	 * 
	 * @param event
	 *            encapsulates information related to the failure
	 */
	public void setCapabilityFailed(SelfCapabilityEvent event);

	/**
	 * Handles the <code>SelfCapabilityEvent</code> that occurs when a remove capability operation fails.
	 * 
	 * @param event
	 *            encapsulates information related to the failure
	 */
	public void removeCapabilityFailed(SelfCapabilityEvent event);
}
