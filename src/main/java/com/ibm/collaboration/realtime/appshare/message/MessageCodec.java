/*
 * Converts a Message to XML text and turns XML bytes back into a Message. encode builds a new DOM
 * document on each call, lets the message write its attributes into a root element named by its
 * type, and serializes it. decode parses the data, picks a blank message for the root tag and lets
 * it read its fields. The single shared instance keeps no state.
 */
package com.ibm.collaboration.realtime.appshare.message;

import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns messages into XML text and back: one element named by the message type, its fields as
 * attributes, byte arrays in base64.
 */
public class MessageCodec {
	private static final MessageCodec XML_CODEC = new MessageCodec();

	public static MessageCodec getXmlCodec() {
		return XML_CODEC;
	}

	public String encode(Message msg) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(msg.getMessageType());
			// The message writes onto the root before the root is attached; a
			// ServerImageUpdateMessage also appends its imageData children here.
			msg.write(root);
			doc.appendChild(root);
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Parser or serializer failures surface as an unchecked IllegalStateException, since
			// encode declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/** The message of the data, or null for a kind of message this codec does not know. */
	public Message decode(byte[] data) throws MessageFormatException {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser refuses any DOCTYPE and expands no entities or XIncludes, so the data is
			// read only as plain elements and attributes.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			root = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(data)).getDocumentElement();
		} catch (Exception e) {
			// Data that is not well-formed XML, or that has a DOCTYPE, is reported as a
			// MessageFormatException.
			throw new MessageFormatException("not a share message", e);
		}
		Message msg;
		switch (root.getTagName()) {
		case "hostInformation":
			// Each case creates a blank message with null ids and zero values, which read then
			// fills in from the attributes.
			msg = new HostInformationMessage(null, null, null, 0, 0, 0, 0, null);
			break;
		case "mouseUpdate":
			msg = new MouseUpdateMessage(null, null, null, 0, 0, 0, null);
			break;
		case "serverImageUpdate":
			msg = new ServerImageUpdateMessage(null, null, null);
			break;
		case "startHosting":
			msg = new StartHostingMessage(null, null, null);
			break;
		case "stopHosting":
			msg = new StopHostingMessage(null, null, null);
			break;
		case "lateJoinerRequest":
			msg = new LateJoinerRequestMessage(null, null, null);
			break;
		default:
			// An unknown tag, including a top-level imageData, gives null rather than an
			// exception, so callers must check for it.
			return null;
		}
		try {
			msg.read(root);
		} catch (RuntimeException e) {
			// A missing or non-numeric attribute throws inside read and is reported with the tag,
			// for example "bad mouseUpdate message".
			throw new MessageFormatException("bad " + root.getTagName() + " message", e);
		}
		return msg;
	}
}
