package com.ibm.rtccore.event;

import com.ibm.rtccore.Update;

import org.apache.commons.httpclient.HttpMethod;

/**
 * This is the class that represents a notification object for most of the RtcController's events.
 */
public class RtcControllerEvent {

	/**
	 * A public constant for specifying a successful log in event.
	 */
	public static final String LOGIN_SUCCESS_EVENT = "LoginSuccess"; //$NON-NLS-1$

	/**
	 * A constant indicating an unknown login error.
	 */
	public static final String UNKNOWN_LOGIN_ERROR_EVENT = "LoginError"; //$NON-NLS-1$

	/**
	 * A constant indicating a failed login attempt.
	 */
	public static final String LOGIN_FAILED_EVENT = "LoginFailed"; //$NON-NLS-1$
	
	/**
	 * A public constant for specifying a generic update event.
	 */
	public static final String UPDATE_EVENT = "Update"; //$NON-NLS-1$

	/**
	 * A public constant for specifying a join event (while joining).
	 */
	public static final String JOINING_EVENT = "Joining"; //$NON-NLS-1$

	/**
	 * A public constant for specifying a join event (after joining).
	 */
	public static final String JOINED_EVENT = "Joined"; //$NON-NLS-1$

	/**
	 * A public constant for specifying a leave event.
	 */
	public static final String LEAVE_EVENT = "Leave"; //$NON-NLS-1$

	/**
	 * A public constant for specifying an unexpected server response.
	 */
	public static final String UNEXPECTED_SERVER_RESPONSE = "TryingReconnection"; //$NON-NLS-1$
	
	/**
	 * A public constant for specifying a duplicate user join event
	 */
	public static final String DUPLICATE_USER_JOIN = "DuplicateUserJoin"; //$NON-NLS-1$
	
	/**
	 * A public constant for specifying a permanent connection error or closure
	 */
	public static final String CONNECTION_FAILED = "ConnectionFailed"; //$NON-NLS-1$
	
	/**
	 * A public constant for specifying a user has been ejected event
	 */
	public static final String USER_EJECTED = "UserEjected"; //$NON-NLS-1$

	/**
	 * A public constant for specifying a space has ended user has been trying to join
	 */
	public static final String MEETING_ENDED = "MeetingEnded"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a core object.
	 */
	public static final String JOIN_ERROR_EVENT = "JoinError"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors when trying to perform a state update event.
	 */
	public static final String UPDATE_ERROR_EVENT = "UpdateError"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors when trying to perform a post operation to the server.
	 */
	public static final String POST_ERROR_EVENT = "PostError"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a session which is returned as invalid password if different password entered.
	 */
	public static final String SESSION_PASSWORD_INVALID_EVENT = "SessionPasswordInvalid"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a session which is returned as forbidden server response.
	 */
	public static final String SESSION_ACCESS_FORBIDDEN_EVENT = "SessionAccessForbidden"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a session which is returned as unauthorized server response.
	 */
	public static final String SESSION_ACCESS_UNAUTHORIZED_EVENT = "SessionAccessUnauthorized"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a session which is returned as forbidden server response by managed access policy.
	 */
	public static final String SESSION_MANAGED_ACCESS_FORBIDDEN_EVENT = "SessionManagedAccessForbidden"; //$NON-NLS-1$

	/**
	 * A public constant for specifying errors on attempting to join a session when the user has attempted to join a session the user was kicked from recently.
	 */
	public static final String SESSION_RECENTLY_EJECTED = "SessionRecentlyEjected"; //$NON-NLS-1$

	/**
	 * A public constant for specifying general errors that don't fall into a specific category. Try to use more explicit categories where possible.
	 */
	public static final String GENERAL_ERROR_EVENT = "GeneralError"; //$NON-NLS-1$

	/**
	 * The update that encompasses this event.
	 */
	private Update update = null;
	
	/**
	 * The underlying error code of a status event.
	 */
	private int errorCode;

	/**
	 * The underlying failing method of a status event.
	 */
	private HttpMethod method;
	
	/**
	 * Constructor
	 * 
	 * @param update The underlying update.
	 */
	public RtcControllerEvent(Update update) {
		// An event built from an update has error code 0 and a null failing method.
		this.update = update;
	}
	
	/**
	 * Status events carry no update, so getUpdate returns null for them. The method is kept by
	 * reference, so its request and response data stay reachable through getFailingMethod for as
	 * long as the event is held.
	 */
	public RtcControllerEvent(int errorCode, HttpMethod method) {
		this.errorCode = errorCode;
		this.method = method;
	}
	
	/**
	 * Returns the underlying update.
	 * 
	 * @return the underlying update.
	 */
	public Update getUpdate() {
		// Null for events built from an error code and method.
		return update;
	}
	
	/**
	 * Returns the underlying error code for this status event.
	 * 
	 * @return Returns the underlying error code for this status event, or 0 if not set.
	 */
	public int getErrorCode() {
		// Zero both for update events and for status events created with a zero code, so a zero
		// alone does not tell the two kinds apart.
		return errorCode;
	}
	
	/**
	 * Returns the underlying failing method for this status event.
	 * 
	 * @return Returns the underlying failing method for this status event, or null if not set.
	 */
	public HttpMethod getFailingMethod() {
		// Null for update events, or when a status event was built with a null method.
		return method;
	}

}
