package com.ibm.collaboration.realtime.magiccarpet;

/**
 * A listener for message events, registered by code with the message processor.
 */
public abstract class MessageEventAdapter {

	/**
	 * @return true if the event was handled
	 */
	public abstract boolean handleMessageEvent(MessageEvent event);
}
