/*
 * Immutable value passed to listeners; all three fields are set once in the constructor, and
 * toString shows only the type and the data.
 */
package com.ibm.rtccore.notificationcenter;

/**
 * One event of a NotificationCenter: who sent it, its type and its data.
 */
public class Notification {

	private final Object sender;
	private final String type;
	private final Object data;

	public Notification(Object sender, String type, Object data) {
		this.sender = sender;
		this.type = type;
		this.data = data;
	}

	public Object getSender() {
		return sender;
	}

	public String getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public String toString() {
		return type + " " + data;
	}
}
