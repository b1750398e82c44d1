/*
 * Keeps the provider's CallId objects in a Hashtable keyed by their id string; package code adds
 * and removes them, and other code reads them.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import java.util.Enumeration;
import java.util.Hashtable;

/** The STI provider's calls by id. */
public class SUTCallManager {
	private final Hashtable<String, CallId> _calls = new Hashtable<String, CallId>();

	public Enumeration getCallIds() {
		return _calls.elements();
	}
	public CallId getCallId(String callId) {
		// Null is tested first because Hashtable.get throws on a null key.
		return callId == null ? null : _calls.get(callId);
	}
	void addCall(CallId callId) {
		// A call whose id is already present replaces the earlier entry.
		_calls.put(callId.getId(), callId);
	}
	CallId removeCall(String callId) {
		return _calls.remove(callId);
	}
}
