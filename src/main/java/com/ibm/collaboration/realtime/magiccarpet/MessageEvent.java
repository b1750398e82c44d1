/*
 * Listeners reach an event through MessageProcessor by its code and read its properties by name.
 * Property access is synchronized on the event because the posting thread and the dispatcher
 * thread may touch it at the same time.
 */
package com.ibm.collaboration.realtime.magiccarpet;

import java.util.HashMap;
import java.util.Map;

/**
 * An event posted through the message processor: a code and named properties. Null property
 * values are kept.
 */
public class MessageEvent {

	private final MessageEventCode code;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public MessageEvent(MessageEventCode code) {
		this.code = code;
	}

	/**
	 * Compares by path, because MessageEventCode.equals compares the path strings.
	 */
	public boolean matches(MessageEventCode other) {
		return code.equals(other);
	}

	public String getMessageEventCodeString() {
		return code.toString();
	}

	public synchronized Object getProperty(String key) {
		return properties.get(key);
	}

	public synchronized void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Names the actor the event answers; listeners read it as the "destinationID" property.
	 */
	public void setDestinationID(String id) {
		setProperty("destinationID", id);
	}

	/**
	 * Synchronized like the property accessors, so the map is not printed while another thread
	 * changes it.
	 */
	public synchronized String toString() {
		return code + " " + properties;
	}
}
