package com.ibm.collaboration.realtime;

/**
 * An interface for monitoring Self sign-in and sign-out operations.
 * <p>
 * Use a SigninListener to monitor when an RtcSession object has been signed into the server and when it has been signed
 * out.
 */
public interface SigninListener {

	/**
	 * Handles the <code>SigninEvent</code> that occurs when this session is signed into the server.
	 */
	public void signedIn(SigninEvent e);

	/**
	 * Handles the <code>SigninEvent</code> that occurs when this RtcSession is no longer signed into the server. There
	 * may be a decoration for the reason this RtcSession lost its connection. See {@link SigninEvent#getReason()}.
	 */
	public void signedOut(SigninEvent e);

}
