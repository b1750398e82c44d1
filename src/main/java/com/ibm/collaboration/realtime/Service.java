package com.ibm.collaboration.realtime;

/**
 * A Service is a specific real-time function provided by a community server, for example meeting, presence,
 * notification.
 * <p>
 * A Service has the following properties:
 * <ul>
 * <li>an immutable serviceId
 * <li>a persistent, user-defined displayName
 * <li>a semistatic property map
 * </ul>
 * Besides the properties listed above, subclasses often expose additional properties.
 * 
 */

public interface Service {
	/**
	 * Returns the session associated with the given service.
	 * 
	 * @return the RtcSession object that created this service object, or null in case of a disembodied service
	 */
	public RtcSession getRtcSession();
}
