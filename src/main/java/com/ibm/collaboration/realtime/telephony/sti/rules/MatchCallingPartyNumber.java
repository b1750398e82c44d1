/*
 * A condition on the caller's number alone; presence and time are ignored.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

/** Met when the call comes from the number given. */
public class MatchCallingPartyNumber implements Condition {
	private final String _number;

	public MatchCallingPartyNumber(String number) {
		_number = number;
	}
	public String getNumber() {
		return _number;
	}
	public boolean matches(int presence, String callingNumber, long millis) {
		// Exact, case-sensitive comparison, so a null callingNumber never matches.
		return _number.equals(callingNumber);
	}
	public String toString() {
		return "caller=" + _number; //$NON-NLS-1$
	}
}
