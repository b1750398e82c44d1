/*
 * Scans an install manifest with SAX and sets a flag when any element's name attribute equals
 * ManifestMgr.DO_INCORRECT; callers call parse first and then read needsFixup.
 */
package com.ibm.collaboration.realtime.update.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser of an install manifest (install.xml): tells whether an element still names the old
 * domain object ManifestMgr.DO_INCORRECT.
 */
class ManifestParser extends DefaultHandler {

	private static final Logger logger = Logger.getLogger(ManifestParser.class.getName());

	private boolean needsFixup;

	boolean needsFixup() {
		return needsFixup;
	}

	/** A parse failure is logged; needsFixup keeps what was read before it. */
	void parse(InputSource is) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// load files or URLs that the document names.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(is, this);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception parsing install manifest", e);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		if (ManifestMgr.DO_INCORRECT.equals(attrs.getValue("name"))) {
			// The flag is only ever set, never cleared, so an instance reused across manifests
			// stays true once any manifest matched.
			needsFixup = true;
		}
	}
}
