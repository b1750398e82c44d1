/*
 * Holds one immutable media notification: an event type, call and conference identifiers, an
 * opaque payload and a caller-given length. The construction time is stamped on it, and the call
 * id doubles as the EventObject source.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.util.EventObject;

public class MediaEvent extends EventObject implements com.ibm.collaboration.realtime.telephony.media.MediaEvent
{
	private static final long serialVersionUID = 1L;
	private final int type;
	private final String callId;
	private final String conferenceCallId;
	private final long timestamp;
	private final Object data;
	private final int dataLength;
	
	public MediaEvent(int type, String callId, String conferenceCallId, Object data, int dataLength) {
		// EventObject rejects a null source, so callId must not be null.
		super(callId);
		this.type = type;
		this.callId = callId;
		this.conferenceCallId = conferenceCallId;
		this.data = data;
		this.dataLength = dataLength;
		// The time is taken when the event is built, not when it is delivered.
		timestamp = System.currentTimeMillis();
	}

	public int getType() {
		return type;
	}

	public String getCallId() {
		return callId;
	}
	
	public String getConferenceCallId() {
		return conferenceCallId;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public Object getData() {
		return data;
	}
	
	/**
	 * Supplied by the caller and never checked against data.
	 */
	public int getDataLength() {
		return dataLength;
	}
	
	/**
	 * The timestamp is left out of this text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(this.getClass().getName());
		buf.append("[source="+String.valueOf(source));
		buf.append(" type="+type);
		buf.append(" callId="+callId);
		buf.append(" conferenceCallId="+conferenceCallId);
		buf.append(" dataLength="+dataLength);
		buf.append(" data="+data);
		buf.append(']');
		return buf.toString();
	}
}
