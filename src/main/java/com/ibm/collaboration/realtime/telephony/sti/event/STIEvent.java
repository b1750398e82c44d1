/*
 * Carries one message of the service. The type, call id and participant id are strings, and the
 * payload is an untyped object that the receiver casts according to the type.
 */
package com.ibm.collaboration.realtime.telephony.sti.event;

import java.util.Properties;

/**
 * An event of the unified-telephony (STI) service: its type, the call and participant it concerns
 * and what it carries (rules, devices, names).
 */
public class STIEvent {
	private final String _type;
	private final String _callId;
	private final String _participantId;
	private final Object _data;
	/**
	 * The one mutable part: created empty with each event and returned live by getProperties, so
	 * extra keys such as priority or addressUri are set and read on this same object.
	 */
	private final Properties _properties = new Properties();

	public STIEvent(String type, String callId, String participantId, Object data) {
		_type = type;
		_callId = callId;
		_participantId = participantId;
		_data = data;
	}
	public String getType() {
		return _type;
	}
	public String getCallId() {
		return _callId;
	}
	public String getParticipantId() {
		return _participantId;
	}
	public Object getData() {
		return _data;
	}
	public Properties getProperties() {
		return _properties;
	}
	public String toString() {
		return "STIEvent[" + _type + " callId=" + _callId + " participantId=" + _participantId + " data=" + _data //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " properties=" + _properties + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
