/*
 * Adds a password to SigninInfo under the Sametime protocol id; STRtcSession.signIn reads it as a
 * String and passes it to the community login.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.SigninInfo;

/**
 * Sign-in information for a Sametime community, which signs in with a password.
 */
public class STSigninInfo extends SigninInfo {

	private char[] _password;

	public STSigninInfo() {
		super(SAMETIME_PROTOCOL_ID);
	}

	public void setPassword(char[] password) {
		// Keeps the caller's array itself, not a copy.
		_password = password;
	}

	public boolean containsPassword() {
		return _password != null;
	}

	public String getPassword() {
		// Builds a new String on each call, or returns null when no password was set.
		return _password == null ? null : new String(_password);
	}
}
