package com.ibm.collaboration.realtime.telephony.sti.rules;

/**
 * A condition of a call routing rule, matched by the STI service against an incoming call: the
 * user's presence, the calling number and the date and time.
 */
public interface Condition {
	/** True when the call from callingNumber, at presence status and time millis, meets it. */
	public boolean matches(int presence, String callingNumber, long millis);
}
