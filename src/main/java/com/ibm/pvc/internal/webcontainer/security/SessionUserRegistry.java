/*
 * Keeps one shared Hashtable mapping session ids to user token strings. getSessionToken returns
 * null for an unknown id, and removing an unknown id does nothing.
 */
package com.ibm.pvc.internal.webcontainer.security;

import java.util.Hashtable;

public class SessionUserRegistry {
	
	private Hashtable sessions = new Hashtable();

	/**
	* Private constructor
	*/
	private SessionUserRegistry() {}


	/********************* Singleton methods *********************/

	private static SessionUserRegistry _instance = null;
	public static SessionUserRegistry instance() {
		// Built on the first call, and every later call returns the same registry, so all callers
		// share one map.
		if (_instance == null) _instance = new SessionUserRegistry();
		return _instance;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void setSessionToken(String sessionId, String userToken) {
		// Hashtable throws NullPointerException if either the session id or the token is null.
		sessions.put(sessionId, userToken);
		return;
		}

	public String getSessionToken(String sessionId) {
		return (String)sessions.get(sessionId);
		}

	public void removeSessionToken(String sessionId) {
		sessions.remove(sessionId);
		return;
		}
}
