/*
 * Presence document that caches ServerAttribute objects by name and forwards attribute changes to
 * its listeners. serviceDown() empties the cache, the copy constructor duplicates the table, and
 * reads go through getAttribute and getAllAttributes. attributeChanged only notifies listeners and
 * leaves the cache as it is.
 */
package com.ibm.collaboration.realtime.internal.meeting;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityEvent;
import com.ibm.collaboration.realtime.presence.PresentityDocument;
import com.ibm.collaboration.realtime.presence.server.ServerAttribute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ServerDocument extends PresentityDocument {
	
	private static final Logger _logger = Logger.getLogger(ServerDocument.class.getName());

  /**
   * Attribute name to ServerAttribute; getAttribute returns null for an unknown name.
   */
  protected Hashtable _attributes = new Hashtable(1);

  protected ServerDocument(PresentityKey key, RtcSession session) {
    super(key, session);
  }

  public ServerDocument() {
  }

  /**
   * Hashtable.clone copies the table but not its entries, so both documents share the same
   * ServerAttribute objects while later puts and removes stay separate.
   */
  protected ServerDocument(ServerDocument doc) {
    super(doc.getKey(), doc._session);
    _attributes = (Hashtable) doc._attributes.clone();
  }

  /**
   * Listeners are not told that the cache was cleared.
   */
  public void serviceDown() {
    // drop all cached attributes
    _attributes.clear();
  }

  public void contentChanged(PresenceServicePresentityEvent e) {
  }

  /**
   * The array is sized from size() and filled in Hashtable enumeration order, which is
   * unspecified.
   */
  public ServerAttribute[] getAllAttributes() {
    ServerAttribute[] attrs = new ServerAttribute[_attributes.size()];
    int count = 0;
    for (Enumeration en = _attributes.elements(); en.hasMoreElements();) {
      attrs[count++] = (ServerAttribute) en.nextElement();
    }

    return attrs;
  }

  public void attributeChanged(ServerAttribute a) {
	  
		// The guard skips building the parameter array when FINER logging is off.
		if (_logger.isLoggable(Level.FINER)) {
			Object[] objArray = {a.getName(), a.getValue()};
			_logger.entering(ServerDocument.class.getName(), "attributeChanged", objArray);
		}

    // Every entry in the inherited _docListeners must implement ServerDocumentListener, or the
    // cast throws ClassCastException mid-delivery; walking a clone keeps the loop stable if a
    // listener changes the list.
    for (Enumeration en = ((Vector) _docListeners.clone()).elements(); en
        .hasMoreElements();) {
      ServerDocumentListener listener = (ServerDocumentListener) en
          .nextElement();
      listener.attributeChanged(a);
    }
  }

  public ServerAttribute getAttribute(String name) {
    return (ServerAttribute) _attributes.get(name);
  }

  @Override
  public void release() {
    super.release();
  }
}
