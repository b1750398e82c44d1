package com.ibm.collaboration.realtime.internal.presence;

import com.ibm.collaboration.realtime.AmbiguousLoadException;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcLoader;
import com.ibm.collaboration.realtime.RtcLoaderManager;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresentityDocument;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This factory creates PresentityDocument objects based on the provided
 * document type and the dynamically determined protocol of the RtcSession.
 * Factory methods bind a document to a particular RtcSession object.
 * 
 */
public class DocumentFactory {

	private static final String ST_PERSON_DOCUMENT = 
		"com.ibm.collaboration.realtime.internal.sametime.STPersonDocument";
	private static final String SIP_PERSON_DOCUMENT =
		"com.ibm.collaboration.realtime.internal.sip.SIPPersonDocument";
	private static final String ST_PERSON_GROUP_DOCUMENT = 
		"com.ibm.collaboration.realtime.internal.sametime.STPersonGroupDocument";
	private static final String SIP_PERSON_GROUP_DOCUMENT =
		"com.ibm.collaboration.realtime.internal.sip.SIPPersonGroupDocument";
	private static final String ST_SERVER_ATTRIBUTE_DOCUMENT =
		"com.ibm.collaboration.realtime.internal.sametime.STServerDocument";
	private static final Logger _logger = Logger.getLogger(DocumentFactory.class.getName());

	/**
	 * This factory method creates a PresentityDocument for the specified
	 * document type and ID based on the dynamically determined protocol of the
	 * provided RtcSession. The presentity ID and associated RtcSession are
	 * bound to the created PresentityDocument.  If a RtcLoaderManager loader is
	 * set, document creation and loading is performed by the loader. 
	 * @param documentType the document type of this request
	 * @param key the PresentityKey of this document
	 * @param session the RtcSession of this document
	 * @return a new PresentityDocument object
	 */
	public static PresentityDocument createDocument(
			String documentType, PresentityKey key, RtcSession session) {
		String protocol = session.getSigninInfo().getProtocolId();
		PresentityDocument document = null;

		// When a loader is registered, it chooses and creates the document class. The built-in
		// class-name mapping below is used only when no loader is set.
		RtcLoader loader = RtcLoaderManager.getLoader();
		if (loader != null) {
			/**
			 * Request a PresentityDocument object from the loader using just the
			 * document type and protocol identifiers
			 */
			try {
				// The loader is asked by document type and protocol only, and the second argument
				// is passed as null.
				document = 
					(PresentityDocument) loader.load(documentType, null, protocol);
			} catch (AmbiguousLoadException ale) {
				// An ambiguous match is logged rather than thrown, which leaves document null.
				_logger.logp(Level.SEVERE, DocumentFactory.class.getName(), "createDocument", "", ale);
			}
			if (document == null) {
				_logger.logp(Level.SEVERE, DocumentFactory.class.getName(), "createDocument", "Loader returned null PresentityDocument");
			}
		} else {
			/*
			 * Dynamically determine the document class then instantiate it
			 * through its no-argument constructor
			 */
			String documentClass = getDocumentClassName(documentType, protocol);
			try {
				// The name must be fully qualified and visible to this class's class loader. The
				// class needs a public no-argument constructor.
				Class clazz = Class.forName(documentClass);
				java.lang.reflect.Constructor constructor = clazz.getConstructor(new Class[]{});
				document = (PresentityDocument) constructor.newInstance(new Object[]{});
			} catch (Exception e) {
				_logger.logp(Level.SEVERE, DocumentFactory.class.getName(), "createDocument", "", e);
			}
		}
		if (document == null) {
			throw new IllegalStateException("Unable to create PresentityDocument for document type "
				+ documentType + " and protocol " + protocol);
		}
		// The key and session are bound here whichever path created the document.
		document.init(key, session);
		_logger.exiting(DocumentFactory.class.getName(), "createDocument", "create new PresentityDocument instance");
		return document;
	}
	
	/**
	 * Return the name of the document class given the specified protocol and
	 * document type.
	 * @param documentType the document type of the request
	 * @param protocol the protocol id of the session
	 * @return the name of the document class, or an empty string if none matches
	 */
	private static String getDocumentClassName (String documentType, String protocol) {
		// Type strings are matched exactly and case-sensitively. Person and person group documents
		// map to the SIP classes for every protocol except "Sametime". A server attribute document
		// has a class only under "Sametime".
		String documentClass = "";
		if (documentType.equals("Person Document")) {
			if (protocol.equals("Sametime")){
			    documentClass = ST_PERSON_DOCUMENT;
			} else {
				documentClass = SIP_PERSON_DOCUMENT;
			}
		} else if (documentType.equals("Person Group Document")) {
			if (protocol.equals("Sametime")){
			    documentClass = ST_PERSON_GROUP_DOCUMENT;
			} else {
				documentClass = SIP_PERSON_GROUP_DOCUMENT;
			}
		} else if (documentType.equals("Server Attribute Document")
				&& protocol.equals("Sametime")) {
			documentClass = ST_SERVER_ATTRIBUTE_DOCUMENT;
		} 
		return documentClass;
	}
}
