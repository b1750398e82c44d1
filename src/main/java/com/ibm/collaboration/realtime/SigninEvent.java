package com.ibm.collaboration.realtime;

import java.util.EventObject;

/**
 * This class notifies a change in state of a RtcSession. Generally when the RtcSession is ready to be signed in/out
 * this object is created and notifies with the RtcSession object so sign in/out can occur. Furthermore, if the
 * connection is lost to server the same object gets called.
 */
public class SigninEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private RtcSession _session;
	
	/**
	 * Stays false unless the three-argument constructor sets it.
	 */
	private boolean _isReconnecting = false;

	/**
	 * Reason for the session to be signed out
	 */
	private int _reason;

	public SigninEvent(RtcSession session, int reason) {
		// EventObject rejects a null source, so session must be non-null. getSource and getSession
		// always return the same object.
		super(session);
		_session = session;
		_reason = reason;
	}

	public SigninEvent(RtcSession session, int reason, boolean isReconnecting) {
		super(session);
		_session = session;
		_reason = reason;
		_isReconnecting = isReconnecting;
	}

	/*******************************************************************************************************************
	 * Returns the sign out reason.
	 * 
	 * @return RTCSession signs out reason.
	 * 
	 */
	public int getReason() {
		return _reason;
	}

	/*******************************************************************************************************************
	 * Returns the session with the server.
	 * 
	 * @return RTCSession session.
	 */
	public RtcSession getSession() {
		return _session;
	}
	
	/**
	 * @return true if the session is reconnecting
	 */
	public boolean isReconnecting() {
		return _isReconnecting;
	}
}
