/*
 * Base wrapper around the root element; subclasses read their further attributes from _element.
 */
package com.ibm.packetswitch.util.protocol;

import org.w3c.dom.Element;

/**
 * A message of the packet-switch control protocol: an XML element whose "type" attribute gives
 * the message type (3 is a control message).
 */
public class PacketSwitchProtocolMessage {

	public static final int CONTROL = 3;

	protected final Element _element;

	protected PacketSwitchProtocolMessage(Element element) {
		_element = element;
	}

	public int getMessageType() {
		// Surrounding spaces are trimmed; a missing or non-numeric type throws
		// NumberFormatException.
		return Integer.parseInt(_element.getAttribute("type").trim()); //$NON-NLS-1$
	}
}
