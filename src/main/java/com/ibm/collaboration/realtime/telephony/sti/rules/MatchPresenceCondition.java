/*
 * A condition on the presence code alone; the caller's number and the time are ignored, and the
 * code must be equal.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

/** Met when the user's presence status, as the STI service numbers it, is the one given. */
public class MatchPresenceCondition implements Condition {
	private final int _presence;

	public MatchPresenceCondition(int presence) {
		_presence = presence;
	}
	public int getPresence() {
		return _presence;
	}
	public boolean matches(int presence, String callingNumber, long millis) {
		return presence == _presence;
	}
	public String toString() {
		return "presence=" + _presence; //$NON-NLS-1$
	}
}
