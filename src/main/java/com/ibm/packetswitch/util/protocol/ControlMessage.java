/*
 * Typed view of a parsed message element that reads the command name and its parameters straight
 * from its attributes.
 */
package com.ibm.packetswitch.util.protocol;

import org.w3c.dom.Element;

/**
 * A control message: &lt;message type="3" control="videoControl" name=value .../&gt;.
 */
public class ControlMessage extends PacketSwitchProtocolMessage {

	/**
	 * The constructor is package-private, so only this package builds one, as parseMessage does
	 * for type 3.
	 */
	ControlMessage(Element element) {
		super(element);
	}

	public String getControlCommandName() {
		return _element.getAttribute("control"); //$NON-NLS-1$
	}

	/** The value of a parameter of the command, "" when absent. */
	public String getParameter(String name) {
		return _element.getAttribute(name);
	}
}
