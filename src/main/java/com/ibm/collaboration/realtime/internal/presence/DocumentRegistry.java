package com.ibm.collaboration.realtime.internal.presence;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresentityDocument;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class maintains a reference count for each document created through the
 * DocumentFactory.
 * 
 */
public class DocumentRegistry {
	/**
	 * Both tables are keyed by DocumentKey, and their entries are added and removed together. A
	 * document present in _documents therefore always has a count in _referenceCount.
	 */
	private Hashtable _documents;
	private Hashtable _referenceCount;
	private static final Logger _logger = Logger.getLogger(DocumentRegistry.class.getName());
	
	private DocumentRegistry() {
		_documents = new Hashtable();
		_referenceCount = new Hashtable();
	}
	
	static private DocumentRegistry _documentRegistry = null;
	
	/**
	 * A key combines session identity (==) with presentity equality, so the same presentity in two
	 * sessions gives two separate entries. hashCode uses only the presentity, which keeps it
	 * consistent with equals.
	 */
	private class DocumentKey {
		private RtcSession _session;
		private PresentityKey _presentity;
		
		public DocumentKey(RtcSession session, PresentityKey presentity){
			this._session = session;
			this._presentity = presentity;
		}
		
		public boolean equals (Object objectKey) {
			if (!(objectKey instanceof DocumentKey)) {
				return false;
			}
			DocumentKey documentKey = (DocumentKey) objectKey;
			
			return (this._session == documentKey._session) &&
				(this._presentity.equals(documentKey._presentity));
		}
		
		public int hashCode() {
			return this._presentity.hashCode();
		}
	}

	/**
	 * The shared registry is created lazily on the first call.
	 */
	public static DocumentRegistry getDocumentRegistry() {
		if (_documentRegistry == null) {
			_documentRegistry = new DocumentRegistry();
		}
		return _documentRegistry;
	}

	/**
	 * When getDocument is called to find document.
	 * If document exists in the _documents table, return document and increase
	 * the reference count of the document.
	 * 
	 * @param session the RtcSession of the document
	 * @param presentity the PresentityKey of the document
	 * @return the registered PresentityDocument, or null if none
	 */
	public PresentityDocument getDocument(RtcSession session, PresentityKey presentity) {
		DocumentKey key = new DocumentKey(session, presentity);
		PresentityDocument doc = (PresentityDocument) _documents.get(key);
		if (doc != null) {
			// increase the reference count
			Integer docCount = (Integer) _referenceCount.get(key);
			// For example, a document fetched twice after setDocument goes from count 1 to 3.
			Integer newDocCount = new Integer(docCount.intValue() + 1);
			_logger.logp(Level.FINEST, DocumentRegistry.class.getName(),
					"getDocument", "find document document " + presentity + " increace doc count " + newDocCount);
			_referenceCount.put(key,
					newDocCount);
		}
		return doc;
	}

	/**
	 * When getDocument is called to find document, but the document does not
	 * exists, then setDocument is to be called to put it in the _documents
	 * table and add a entry to the _referenceCount table.
	 * 
	 * @param session the RtcSession of the document
	 * @param presentity the PresentityKey of the document
	 * @param document the document to register
	 */
	public void setDocument(RtcSession session, PresentityKey presentity,
			PresentityDocument document) {
		// This overwrites any existing entry and resets its count to 1. It is meant to follow a
		// getDocument call that returned null.
		DocumentKey key = new DocumentKey(session, presentity);
		_documents.put(key, document);
		_referenceCount.put(key, new Integer(1));
	}

	/**
	 * When the release() is called on a PresenceDocument instance, this
	 * removeDocument is to be called to remove the document from the
	 * _documents table or decrease the reference count.
	 * 
	 * @param session the RtcSession of the document
	 * @param presentity the PresentityKey of the document
	 */
	public void removeDocument(RtcSession session, PresentityKey presentity) {
		DocumentKey key = new DocumentKey(session, presentity);
		// This must only be called for a registered key. Each call undoes one setDocument or one
		// successful getDocument.
		Integer docCount = (Integer) _referenceCount.get(key);
		// At count 1 the last reference is released, so both entries are dropped. Otherwise the
		// count drops by one, for example from 3 to 2.
		if (docCount.intValue() == 1) {
			// remove presentityId from _documents and _referenceCount
			_logger.logp(Level.FINEST, DocumentRegistry.class.getName(), "removeDocument", "remove document from the documents table");
			_documents.remove(key);
			_referenceCount.remove(key);
		} else {
			// decrease the reference count
			Integer newDocCount = new Integer(docCount.intValue() - 1);
			_logger.logp(Level.FINEST, DocumentRegistry.class.getName(), "removeDocument", "decrease document " + presentity + " count " + newDocCount);
			_referenceCount.put(key, newDocCount);
		}
	}

}
