/*
 * Reads the security sections of a portlet.xml with SAX and stores them in a WebAppConfiguration.
 * The constructor builds a parser that is not namespace aware, and parsePortletXml runs it with
 * this object as the handler. startElement opens a "current" object for each security element and
 * records which section is active. characters buffers text, and endElement copies that text into
 * the open objects and moves finished objects into the constraint, role and role-ref lists. When
 * portlet-app closes, the lists are handed to the configuration and cleared, so each configuration
 * receives the values of one portlet-app element.
 */
package com.ibm.pvc.internal.webcontainer.parser;

import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortletXmlParser extends DefaultHandler {

	protected SAXParser saxParser = null;
	private WebAppConfiguration webAppConfig = null;
	public static final String PORTLET_DTD_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD PortletApplication 1.0//EN";
	public static final String PORTLETAPP_DTD_RESOURCE_PATH = "/com/ibm/ws/portletcontainer/xml/portlet-app_1_0.xsd";

	// Tags
	private static final byte CURR_ELEM_PORTLETAPP = 0;
	private static final byte CURR_ELEM_PORTLET = 1;
	private static final byte CURR_ELEM_SEC_CONSTRAINTS = 2;
	private static final byte CURR_ELEM_DATA_CONSTRAINTS = 3;
	private static final byte CURR_ELEM_SEC_ROLE_REF = 4;
	private static final byte CURR_ELEM_PORTLET_COLLECTION = 5;
	private static final byte CURR_ELEM_SEC_ROLE = 6;
	/**
	 * Starts at -1 until a known start tag is seen; endElement checks it to decide where
	 * portlet-name, role-name and role-link text belongs.
	 */
	private byte currentElement = -1;

	// chars
	private StringBuffer chars = null;

	// security-constraint.
	// 1 security constraint per config, but 1 or many resources per constraint
	private SecurityConstraints currSecConstraint;

	// security-role
	private SecurityRole currSecRole;

	// security-role-ref.
	private SecurityRoleRef currSecRoleRef;

	// user-data-constraint
	private DataConstraint currDataConst;

	// PortletCollection (security constraint).
	private WebResourceCollection currWebResColl;

	// PortletCollection (security constraint).
	private List current_portletCollection;
	/**
	 * Portlet names listed inside the open portlet-collection; each one becomes a URL pattern when
	 * the collection closes.
	 */
	private List current_securePortlets;

	private List secUrlPatterns;

	// lists for objects to be saved in the application.
	private List secConstraintsList;

	private List secRoleList;

	private List secRoleRefList;

	/**
	 * Name of the enclosing portlet, set by its portlet-name and cleared when the portlet ends;
	 * open role refs take it as their servlet name.
	 */
	private String current_portlet;

	/**
	 * Creates a parser that stores the security settings read from a
	 * portlet.xml into the given WebAppConfiguration.
	 * 
	 * @param factory
	 *            The factory used to create the SAX parser.
	 * @param webAppConfig
	 *            The configuration that receives the parsed values.
	 * @throws Exception
	 *             If the parser cannot be created.
	 */
	public PortletXmlParser(SAXParserFactory factory,
			WebAppConfiguration webAppConfig) throws Exception {
		this.webAppConfig = webAppConfig;
		try {
			// Default parser is not namespace aware!
			factory.setNamespaceAware(false);
			// Parser configuration and SAX failures are both rethrown as a plain Exception with
			// the original as cause.
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException pe) {
			throw new Exception(pe);
		} catch (SAXException se) {
			throw new Exception(se);
		}
	}

	public void parsePortletXml(InputStream is) throws Exception {
		try {
			// A SAXException that wraps another exception is rethrown with that inner cause, so
			// callers see the underlying error.
			ParserFactory.parseDocument(saxParser, is, this);
		} catch (SAXException se) {
			// Prefer the wrapped cause when there is one.
			if (se.getCause() != null)
				throw new Exception(se.getCause());
			throw new Exception(se);

		} catch (IOException ioe) {
			throw new Exception(ioe);
		} finally {
			try {
				// Runs on success and on failure, so the caller never has to close the stream; an
				// error while closing is ignored.
				is.close();
			} catch (IOException e) {
				// ignore close failures
			}
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// The buffer is replaced at every start tag and set to null at every end tag, so text
		// between a closing tag and the next opening tag is dropped.
		chars = new StringBuffer();

		if (qName.equals("portlet-app")) { // WHEN START [PORTLET-APP] TAG
			currentElement = CURR_ELEM_PORTLETAPP;
		} else if (qName.equals("portlet")) { // WHEN START [PORTLET] TAG
			currentElement = CURR_ELEM_PORTLET;
		} else if (qName.equals("security-constraint")) { // WHEN START
															// [SECURITY-CONSTRAINT]
															// TAG

			currentElement = CURR_ELEM_SEC_CONSTRAINTS;
			// A constraint is created only if none is open; without an id attribute it gets
			// "SecurityConstraint" followed by the current time in milliseconds.
			if (secConstraintsList == null) {
				secConstraintsList = new ArrayList();
			}
			if (currSecConstraint == null) {
				currSecConstraint = new SecurityConstraints(
						attributes.getValue("id") == null ? (new StringBuilder(
								"SecurityConstraint").append(System
								.currentTimeMillis())).toString()
								: attributes.getValue("id"));
			}
		} else if (qName.equals("user-data-constraint")) { // WHEN START
															// [USER-DATA-CONSTRAINT]
															// TAG
			currentElement = CURR_ELEM_DATA_CONSTRAINTS;

			if (currDataConst == null) {
				currDataConst = new DataConstraint(
						attributes.getValue("id") == null ? (new StringBuilder(
								"UserDataConstraint").append(System
								.currentTimeMillis())).toString() : attributes
								.getValue("id"));
			}
		} else if (qName.equals("security-role")) {
			currentElement = CURR_ELEM_SEC_ROLE;
			if (secRoleList == null) {
				secRoleList = new ArrayList();
			}
			// Unlike the other elements, a role is always new and takes no id attribute.
			currSecRole = new SecurityRole();
		} else if (qName.equals("security-role-ref")) { // WHEN START
														// [SECURITY-ROLE-REF]
														// TAG
			currentElement = CURR_ELEM_SEC_ROLE_REF;

			if (secRoleRefList == null) {
				secRoleRefList = new ArrayList();
			}
			if (currSecRoleRef == null) {
				currSecRoleRef = new SecurityRoleRef(
						attributes.getValue("id") == null ? (new StringBuilder(
								"SecurityRoleRef").append(System
								.currentTimeMillis())).toString() : attributes
								.getValue("id"));
			}
		} else if (qName.equals("portlet-collection")) { // WHEN
																	// START
																	// [PORTLET-COLLECTION]
																	// TAG
			currentElement = CURR_ELEM_PORTLET_COLLECTION;
			// All three lists are created on demand here, and endElement for portlet-collection
			// sets them back to null once they have been used.
			if (current_portletCollection == null) {
				current_portletCollection = new ArrayList();
			}
			if (secUrlPatterns == null) {
				secUrlPatterns = new ArrayList();
			}
			if (current_securePortlets == null) {
				current_securePortlets = new ArrayList();
			}
			if (currWebResColl == null) {
				currWebResColl = new WebResourceCollection(
						attributes.getValue("id") == null ? (new StringBuilder(
								"WebResourceCollection").append(System
								.currentTimeMillis())).toString() : attributes
								.getValue("id"));
			}
		}

	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several calls, so characters are appended rather
		// than replaced.
		for (int i = 0; i < length; i++) {
			if (chars != null) {
				chars.append(ch[start + i]);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("portlet-name")) { // WHEN END [PORTLET-NAME] TAG
			switch (currentElement) {
			// A portlet-name directly inside a portlet names that portlet; inside a
			// portlet-collection it names a portlet to be secured.
			case CURR_ELEM_PORTLET:
				current_portlet = chars.toString().trim();
				break;
			case CURR_ELEM_PORTLET_COLLECTION:
				if (current_securePortlets != null) {
					current_securePortlets.add(chars.toString().trim());
				}
			default:
				break;
			}
		} else if (qName.equals("portlet")) { // WHEN END [PORTLET] TAG

			// Closing a portlet returns to the application level, so role refs after it are not
			// tied to that portlet.
			currentElement = CURR_ELEM_PORTLETAPP;
			current_portlet = null;
		} else if (qName.equals("portlet-app")) {
			try {
				if (secConstraintsList != null) {
					// The true flag is passed on with the whole constraint list; any failure in
					// the configuration is wrapped as a SAXException, which ends the parse.
					webAppConfig.setSecurityConstraint(secConstraintsList, true);
				}
				if (secRoleRefList != null) {
					webAppConfig.setSecurityRoleRefList(secRoleRefList);
				}
				if (secRoleList != null) {
					webAppConfig.setSecurityRoles(secRoleList);
				}
			} catch (Exception e) {
				throw new SAXException(e);
			}

			// Cleared so that a later portlet-app element starts with empty lists.
			secConstraintsList = null;
			secRoleRefList = null;
			secRoleList = null;

		} else if (qName.equals("security-constraint")) { // WHEN END
															// [SECURITY-CONSTRAINT]
															// TAG

			if (current_portletCollection != null) {
				try {
					// The collection list holds the WebResourceCollection objects built from the
					// portlet-collection elements of this constraint.
					currSecConstraint.setResourceCollection(current_portletCollection);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}

			if (secConstraintsList != null) {
				secConstraintsList.add(currSecConstraint);
			}

			current_portletCollection = null;
			// Clearing it lets the next security-constraint start tag create a fresh constraint.
			currSecConstraint = null;

		} else if (qName.equals("portlet-collection")) {

			if (current_securePortlets != null) {
				Iterator secPortlet = current_securePortlets.iterator();
				while (secPortlet.hasNext()) {
					secUrlPatterns.add("/".concat((String) secPortlet.next()).concat("/*"));
				}
			}

			if (secUrlPatterns != null) {
				currWebResColl.setUrlPatterns(secUrlPatterns);
			}

			// The collection list exists here because the matching start tag created it.
			current_portletCollection.add(currWebResColl);
			currWebResColl = null;
			current_securePortlets = null;
			secUrlPatterns = null;

		} else if (qName.equals("transport-guarantee")) {
			// Stores the trimmed text in the data constraint created by the enclosing
			// user-data-constraint start tag.
			currDataConst.setTransportGuarantee(chars.toString().trim());

		} else if (qName.equals("user-data-constraint")) {
			// The finished data constraint is attached to the open security constraint and then
			// released.
			currSecConstraint.setDataConstraint(currDataConst);
			currDataConst = null;

		} else if (qName.equals("role-name")) {
			// The same role-name tag fills a security role or a role ref, depending on which
			// section is open.
			if (currentElement == CURR_ELEM_SEC_ROLE) {
				currSecRole.setRoleName(chars.toString().trim());
			} else if (currentElement == CURR_ELEM_SEC_ROLE_REF) {
				currSecRoleRef.setRoleName(chars.toString().trim());
			}

		} else if (qName.equals("role-link")) {
			if (currentElement == CURR_ELEM_SEC_ROLE_REF) {
				currSecRoleRef.setRoleLink(chars.toString().trim());
			}

		} else if (qName.equals("security-role-ref")) {
			// If we have a Portlet name set it, or ignore it if not.
			if (current_portlet != null) {
				// Role refs outside a portlet are stored without a servlet name.
				currSecRoleRef.setServletName(current_portlet);
			}
			secRoleRefList.add(currSecRoleRef);
			currSecRoleRef = null;

		} else if (qName.equals("security-role")) {
			secRoleList.add(currSecRole);
			currSecRole = null;
		}

		chars = null;
	}

	/**
	 * Only the portlet application public id is resolved, to a schema bundled on the class path;
	 * any other external entity is read as empty text, so nothing is fetched from outside.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		String dtdResource = null;
		InputSource inputSource = null;
		InputStream inputStream = null;
		// CHECK THE KIND OF DTD TYPE
		if (PORTLET_DTD_PUBLIC_ID.equals(publicId)) {
			dtdResource = PORTLETAPP_DTD_RESOURCE_PATH;
		} else {
			// unknown external entities resolve to empty content instead of being fetched
			return new InputSource(new StringReader(""));
		}

		// LOOK FOR DTD IN LOCAL STORE
		// CREATE AN INPUT SOURCE FOR IT IF IT EXISTS

		if (dtdResource != null) {
			inputStream = getClass().getResourceAsStream(dtdResource);
			if (inputStream == null) {
				// A missing bundled schema aborts parsing instead of falling back to the system
				// id.
				throw new SAXException("jsp error internal dtd not found");
			}
			inputSource = new InputSource(inputStream);
		}
		return inputSource;

	}

	/**
	 * Returns the webAppConfig.
	 * 
	 * @return WebAppConfiguration
	 */
	public WebAppConfiguration getWebAppConfig() {
		return webAppConfig;
	}
}
