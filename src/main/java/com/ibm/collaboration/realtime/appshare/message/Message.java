/*
 * Base of all share messages: it keeps the sender, meeting and session ids, and subclasses add
 * their fields by overriding write and read. Each override calls the super method first, so these
 * three attributes are always handled. MessageCodec calls write on an element named by
 * getMessageType and read on a parsed element. deliver routes a received message to the matching
 * MessageListener method through deliverTo.
 */
package com.ibm.collaboration.realtime.appshare.message;

import java.util.Base64;

import org.w3c.dom.Element;

/**
 * A message of a share session: who sent it, for which meeting and share session. Each kind
 * writes its own fields as attributes of one XML element named by its message type.
 */
public abstract class Message {
	protected String userID;
	protected String meetingID;
	protected String sessionID;

	protected Message(String userID, String meetingID, String sessionID) {
		this.userID = userID;
		this.meetingID = meetingID;
		this.sessionID = sessionID;
	}

	public String getUserID() {
		return userID;
	}

	public String getMeetingID() {
		return meetingID;
	}

	public String getSessionID() {
		return sessionID;
	}

	/** The element name of this kind of message, for example "stopHosting". */
	public abstract String getMessageType();

	/** Calls the listener's method for this kind of message, when it is a MessageListener. */
	public void deliver(Object listener, String fromID) {
		// Any other kind of listener object is ignored without error.
		if (listener instanceof MessageListener)
			deliverTo((MessageListener) listener, fromID);
	}

	protected abstract void deliverTo(MessageListener listener, String fromID);

	void write(Element e) {
		set(e, "user", userID);
		set(e, "meeting", meetingID);
		set(e, "session", sessionID);
	}

	void read(Element e) {
		userID = get(e, "user");
		meetingID = get(e, "meeting");
		sessionID = get(e, "session");
	}

	static void set(Element e, String name, Object value) {
		// Byte arrays become base64 text first, so {1, 2, 3} is written as "AQID"; other values
		// use toString.
		if (value instanceof byte[])
			value = Base64.getEncoder().encodeToString((byte[]) value);
		// A null value writes no attribute, and get reads the absent attribute back as null, so
		// nulls survive a round trip.
		if (value != null)
			e.setAttribute(name, value.toString());
	}

	static String get(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static int getInt(Element e, String name) {
		// A missing attribute yields an empty string here, which makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(e.getAttribute(name));
	}

	static byte[] getBytes(Element e, String name) {
		return e.hasAttribute(name) ? Base64.getDecoder().decode(e.getAttribute(name)) : null;
	}
}
