package com.ibm.collaboration.realtime;

/**
 * An RtcSession represents an association to a real-time communication service.
 * There can be more than one session in a product and the session associated
 * with a presentity varies depending upon the protocol.
 * <p>
 * A session holds information specific to the protocol used. It provides a few
 * general methods for setting configuration and sign-in/sign-out operations.
 */
public interface RtcSession {

	// ***** Sessions *****

	/**
	 * Returns the self associated to this session, null if not signed in.
	 */
	public Self getSelf();

	/**
	 * Returns the meeting service. If an RTC session supports meeting creation
	 * and management, then the corresponding service is provided as a
	 * {@link Service} object.
	 */
	public Service getMeetingService();

	/**
	 * Returns the presence service for sessions that support presence .
	 */
	public Service getPresenceService();

	/**
	 * Returns the notification service.
	 * 
	 * @returns null if there is no notification service for this session
	 */
	public Service getNotificationService();

	/**
	 * Attempts to sign in to the network using the RtcSessionConf information.
	 * Use SigninListener to learn about the completion of the sign-in
	 * operation. Can be invoked after signOut.
	 */
	public void signIn();

	/**
	 * Signs out of sametime and does not reconnect if it loses connection.
	 */
	public void signOut();

	/**
	 * Checks if the session is signed in. If it is signed in, a Self
	 * authenticated with the server is available.
	 */
	public boolean isSignedIn();

	/**
	 * Returns the SigninInfo associated with this RtcSession.
	 */
	public SigninInfo getSigninInfo();

	/**
	 * Turns on and off automatic reconnection to the server. If enabled, and
	 * the connection to the server is dropped, the RtcSession will attempt to
	 * reconnect. If the reconnection is successful, the Self's status and
	 * location will be restored. When the connection is established or if the
	 * attempt fails, notice is provided with the SigninListener.
	 * 
	 * @param autoReSignin If true, signin should be retried during dropped connections
	 * 
	 */
	public void setAutoReSignin(boolean autoReSignin);

	/**
	 * Adds a signin listener to monitor when this session is signed in/out.
	 * 
	 * @param l
	 *            SigninListener to be added
	 */
	public void addSigninListener(SigninListener l);

	/**
	 * Removes a signin listener from monitoring when this session is signed
	 * in/out
	 * 
	 * @param l
	 *            SigninListener to be removed
	 */
	public void removeSigninListener(SigninListener l);
	
	/**
	 * Adds a listener that is notified when the presence service goes up or down.
	 * @param l
	 */
	public void addServiceListener(ServiceListener l);
	
	/**
	 * Removes a previously registered presence service listener
	 * @param l
	 */
	public void removeServiceListener(ServiceListener l);
	
	/**
	 * Gets the protocol stack specific session associated with this RTCSession.
	 * @return the protocol specific session
	 */
	public Object getProtocolSession();
}
