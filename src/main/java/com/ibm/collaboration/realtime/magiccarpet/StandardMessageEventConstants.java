package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Codes of the events that the client itself posts.
 */
public class StandardMessageEventConstants {

	/**
	 * Posted once when the client has started.
	 */
	public static final MessageEventCode InitializeCommand = new MessageEventCode("/command/initialize");
}
