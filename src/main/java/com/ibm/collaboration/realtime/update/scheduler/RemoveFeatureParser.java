/*
 * Reads an uninstall XML document into a list of RemoveFeatureOp objects, one per uninstallFeature
 * element, with SAX callbacks. Call parse first, then read the list with getRemoveFeatureOps.
 * Parse errors are logged at INFO and swallowed, so the list may be partial or null.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.update.model.RemoveFeatureOp;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RemoveFeatureParser extends DefaultHandler {
	public static final String UNINSTALL = "uninstall";
	public static final String UNINSTALL_FEATURE = "uninstallFeature";
	public static final String ID = "id";
	public static final String VERSION = "version";
	public static final String FORCE = "force";
	public static final String DISABLE_ONLY = "disableOnly";
	public static final String MATCH_TYPE = "matchType";

	private static final Logger logger = Logger.getLogger(RemoveFeatureParser.class.getPackage().getName());

	/**
	 * Stays null until an uninstall element is seen, so getRemoveFeatureOps returns null for
	 * documents without one.
	 */
	private ArrayList removeFeatureOps;

	private RemoveFeatureOp currRemoveOp;

	List getRemoveFeatureOps() {
		return removeFeatureOps;
	}

	void parse(InputSource is) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Elements are matched on qName, so with namespace awareness on, prefixed names such
			// as x:uninstall do not match.
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();

			parser.parse(is, this);
		} catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO,
						"Exception parsing uninstall.xml", e);
			}
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals(UNINSTALL)) {
			// Each uninstall element starts a new list and drops ops gathered before it. An
			// uninstallFeature seen earlier hits a null list, and the exception ends parsing
			// through the catch in parse.
			removeFeatureOps = new ArrayList();
		} else if (qName.equals(UNINSTALL_FEATURE)) {
			currRemoveOp = getRemoveFeatureOp(attributes);
			removeFeatureOps.add(currRemoveOp);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Id and version are copied as given, possibly null. matchType is applied only when present,
	 * and force and disableOnly only when non-empty. Boolean.valueOf treats any text except "true"
	 * in any case as false, so "yes" gives false.
	 */
	private RemoveFeatureOp getRemoveFeatureOp(Attributes attributes) {
		RemoveFeatureOp op = null;

		String id = attributes.getValue(ID);
		String version = attributes.getValue(VERSION);
		String force = attributes.getValue(FORCE);
		String disableOnly = attributes.getValue(DISABLE_ONLY);
		String matchType = attributes.getValue(MATCH_TYPE);

		op = new RemoveFeatureOp();
		op.setFeatureId(id);
		op.setFeatureVersion(version);

		if (matchType != null) {
			op.setMatchType(matchType);
		}

		if (force != null && force.length() > 0) {
			op.setForce(Boolean.valueOf(force));
		}

		if (disableOnly != null && disableOnly.length() > 0) {
			op.setDisableOnly(Boolean.valueOf(disableOnly));
		}		

		return op;
	}
}
