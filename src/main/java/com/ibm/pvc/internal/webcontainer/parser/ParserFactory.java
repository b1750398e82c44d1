/*
 * Wraps the stream in an InputSource; the handler receives the parse events and, through its
 * resolveEntity, every external entity request.
 */
package com.ibm.pvc.internal.webcontainer.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parses a deployment descriptor with a handler that also resolves its DTDs. */
public class ParserFactory {

	public static void parseDocument(SAXParser parser, InputStream in, DefaultHandler handler) throws SAXException, IOException {
		parser.parse(new InputSource(in), handler);
	}
}
