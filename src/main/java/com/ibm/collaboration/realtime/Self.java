package com.ibm.collaboration.realtime;

/**
 * A Self contains information and services associated with a presentity in the client context. A Self is the client's
 * view of a real-time agent in a session. There can be only one Self per session.
 * <p>
 * A Self provides ways to set the local status, location, and capabilities of the presentity. Therefore, an application
 * against which code is written should create as few Self objects as necessary and share them across pieces of the
 * application. Each Self uses up protocol resources as it sets up a presentity in a service.
 * <p>
 * When sessions are Sametime objects, an RtcSession represents an association to a Sametime Community Server. A Session
 * holds information specific to the server joined. For example, it has a server domain name that when combined with a
 * login name, identifies a user uniquely. There are generic methods for setting configuration and login/logout
 * operations. A typical initialization sequence goes like this:
 * 
 * <pre>
 *    RtcSession session = RtcSessionFactory.createRtcSession(signinInfo);
 *    // Set configuration data
 *    session.addSigninListener(new SigninListener() { ... });
 * </pre>
 */
public interface Self {

	/**
	 * Update the local presence status.
	 * 
	 * @param statusType
	 *            new presence status type
	 * @param statusDescription
	 *            free text
	 */
	public void changeStatus(String statusType, String statusDescription);

	/**
	 * Sets the self's location without affecting the user's contacts. The same location as set async on sign in with
	 * {@link Presence#PRES_ONLINE}.
	 */
	public void setLocation(Location location);

	/**
	 * Removes all location settings for the self.
	 */
	public void removeLocation();

	/**
	 * Sets the capabilities for this Self.
	 */
	public void setCapabilities(CapabilitiesList capList);

	/**
	 * Adds a listener to monitor self status changes.
	 */
	public void addSelfListener(SelfListener l);

	/**
	 * Removes a self status listener from monitoring status changes.
	 */
	public void removeSelfListener(SelfListener l);

	/**
	 * Returns the session with the server that this self is associated with.
	 */
	public RtcSession getSession();

	public String getDisplayName();

	public String getContactId();
	
	/**
	 * Returns the status type of the self. This will return one of
	 * {@link Presence#PRES_ONLINE}, {@link Presence#PRES_BUSY}, {@link Presence#PRES_AWAY}, {@link Presence#PRES_OFFLINE}
	 * Custom status types are returned as a string containing nothing but digits
	 * (e.g "10001") so parsers should be robust against that corner case.
	 * 
	 * @return String the current status type or Presence#PRES_OFFLINE if by some chance this method is called while the
	 *         Self is at the signin view of being Offline :)
	 */
	public String getStatus();

	/**
	 * Returns the status description of this Self object.
	 */
	public String getStatusDescription();

	/**
	 * Returns the location of this Self object.
	 * 
	 * @return the Location of this Self object
	 * @throws IllegalStateException
	 *             if this Self object is not associated with a valid session
	 */
	public Location getLocation();

	/**
	 * Returns the capabilities for this Person.
	 */
	public CapabilitiesList getCapabilities();

	/**
	 * The returned key's equality uses only the id and community name, so an external and an
	 * internal Self with the same id and community compare equal.
	 */
	public PresentityKey getKey();
}
