/*
 * Builds XML text by appending to a buffer the caller owns. addElement opens an element and pushes
 * its name, addTextElement writes a one-line leaf, endElement pops and writes the closing tag, and
 * close ends every element still open. Calls must nest properly for the output to be well formed.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Writes calendar entries as XML into a buffer: nested elements, indented by the given number of
 * spaces per level, with an XML declaration first when asked for.
 */
public class XmlCEGenerator {

	private final StringBuffer sb;
	private final int indent;
	/**
	 * Names of the elements opened and not yet ended, innermost on top; its size is the current
	 * nesting depth that sets the indentation.
	 */
	private final Deque<String> open = new ArrayDeque<String>();

	public XmlCEGenerator(StringBuffer sb, int indent, boolean declaration) {
		this.sb = sb;
		this.indent = indent;
		if (declaration)
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	/** Opens an element; an empty one is closed at once. */
	public void addElement(String name, XmlCEAttribs attribs, boolean empty) {
		pad();
		sb.append('<').append(name);
		if (attribs != null) {
			for (Map.Entry<String, String> a : attribs.entrySet()) {
				// An attribute whose value is null is left out entirely rather than written empty.
				if (a.getValue() != null)
					sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
			}
		}
		sb.append(empty ? "/>\n" : ">\n");
		if (!empty)
			open.push(name);
	}

	/** An element holding only text; nothing is written for null text. */
	public void addTextElement(String name, String text) {
		if (text != null) {
			pad();
			sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
		}
	}

	public void endElement(String name) {
		open.pop();
		pad();
		sb.append("</").append(name).append(">\n");
	}

	public void close() {
		while (!open.isEmpty())
			endElement(open.peek());
	}

	private void pad() {
		// The depth times the width: with indent 2 and three open elements, a line starts with six
		// spaces.
		for (int i = 0; i < open.size() * indent; i++)
			sb.append(' ');
	}

	private static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			default:
				// Control characters other than newline and tab become numeric character
				// references, so char 7 is written as &#7;.
				if (c < ' ' && c != '\n' && c != '\t')
					out.append("&#").append((int) c).append(';');
				else
					out.append(c);
			}
		}
		return out.toString();
	}
}
