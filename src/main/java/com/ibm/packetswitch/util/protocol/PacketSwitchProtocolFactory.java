/*
 * Turns message text into a DOM root element and wraps it, choosing ControlMessage for
 * control-type messages; any failure along the way yields null.
 */
package com.ibm.packetswitch.util.protocol;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses packet-switch protocol messages from their XML text.
 */
public class PacketSwitchProtocolFactory {

	/** The message of the text, or null when the text is not a message. */
	public static PacketSwitchProtocolMessage parseMessage(String text) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With this feature set, text containing a DOCTYPE fails to parse and yields null; a
			// parser that lacks the feature throws here, and that also yields null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder()
					.parse(new InputSource(new StringReader(text))).getDocumentElement();
			PacketSwitchProtocolMessage msg = new PacketSwitchProtocolMessage(root);
			return msg.getMessageType() == PacketSwitchProtocolMessage.CONTROL ? new ControlMessage(root) : msg;
		} catch (Exception e) {
			return null;
		}
	}
}
