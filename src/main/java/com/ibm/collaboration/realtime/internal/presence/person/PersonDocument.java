/*
 * Holds one person's contacts, keyed by contact id, plus a display name, and provides the notify
 * methods that subclasses call to report changes. Each notify method copies the listener list,
 * casts each entry to PersonDocumentListener and calls the matching method with this document's
 * key. PersonGroupDocument implements that interface. serviceDown empties the state, and
 * isPersonOnline decides presence from a table of contacts.
 */
package com.ibm.collaboration.realtime.internal.presence.person;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityEvent;
import com.ibm.collaboration.realtime.presence.PresentityDocument;
import com.ibm.collaboration.realtime.presence.person.PersonContact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PersonDocument extends PresentityDocument {

    /*===============[ PROTECTED FIELDS ]==========================================================*/

    protected Hashtable _contacts = new Hashtable(1); // key is contactId, value is PersonContact
    /**
     * Starts empty and is reset to empty by serviceDown, so it is never null unless a subclass
     * assigns null.
     */
    protected String _displayName = "";

    /*===============[ PRIVATE FIELD ]==============================================================*/

    private static final Logger _logger = Logger.getLogger(PersonDocument.class.getName());

    /*===============[ CONSTRUCTORS ]===============================================================*/

    public PersonDocument() {}

    /**
     * Hashtable.clone is shallow: the copy gets its own table, so adding or removing contacts on
     * one document does not affect the other. Both documents still share the same PersonContact
     * objects.
     */
    protected PersonDocument(PersonDocument copySource) {
        super(copySource.getKey(), copySource._session);
        _contacts = (Hashtable)copySource._contacts.clone();
        _displayName = copySource.getDisplayName();
    }
    
    public PersonDocument(PresentityKey key, RtcSession session) {
        super(key, session);
    }
    
    /*===============[ SERVICE EVENTS ]============================================================*/

    public abstract void contentChanged(PresenceServicePresentityEvent evt);

    /**
     * The array length is taken from the table size before enumerating. Order follows the
     * Hashtable enumeration and is unspecified, and an empty table gives an empty array.
     */
    public PersonContact[] getAllContacts() {
        PersonContact[] r = new PersonContact[_contacts.size()];

        int i = 0;
        for (Enumeration e = _contacts.elements(); e.hasMoreElements();) {
            r[i++] = (PersonContact) e.nextElement();
        }
        return r;
    }

    /**
     * Returns null when no contact has that id; Hashtable.get throws NullPointerException for a
     * null id.
     */
    public PersonContact getContact(String contact) {
        PersonContact r = null;
        r = (PersonContact) _contacts.get(contact);
        return r;
    }

    /**
     * Clears only the contact table and the display name. No notifications are sent for the
     * dropped contacts.
     */
    public void serviceDown() {
        _displayName = "";
        _contacts.clear();
    }

    /*===============[ PROTECTED METHODS for derived classes ]======================================*/

    protected void notifyContactRemoved(PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {contact.getContactId()};
            _logger.entering(PersonDocument.class.getName(), "notifyContactRemoved", params);
        }

        // Walking a clone means a listener that unregisters itself during the call cannot shift
        // the indexes this loop uses and make it skip the next listener.
        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.contactRemoved(_key, contact);
        }
    }

    /**
     * Sends only the key, so listeners such as PersonGroupDocument must look up the document
     * themselves.
     */
    protected void notifyTurnedOnline() {
        _logger.entering(PersonDocument.class.getName(), "notifyTurnedOnline");

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.turnedOnline(getKey());
        }
    }

    protected void notifyTurnedOffline() {
        _logger.entering(PersonDocument.class.getName(), "notifyTurnedOffline");

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.turnedOffline(getKey());
        }
    }

    /**
     * The only notify method here that does not log on entry.
     */
    protected void notifyContactAdded(PersonContact contact) {
        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.contactAdded(_key, contact);
        }
    }

    protected void notifyLocationChanged(PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, contact.getContactId()};
            _logger.entering(PersonDocument.class.getName(), "notifyLocationChanged", params);
        }

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.locationChanged(_key, contact);
        }
    }

    /**
     * The capability type and value are passed through unchanged alongside the key and contact.
     */
    protected void notifyCapabilityChanged(PersonContact contact, String capType, String value) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, contact.getContactId(), capType, value};
            _logger.entering(PersonDocument.class.getName(), "notifyCapabilityChanged", params);
        }

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.capabilityChanged(_key, contact, capType, value);
        }
    }

    protected void notifyCapabilityRemoved(PersonContact contact, String capabilityType) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, contact.getContactId(), capabilityType};
            _logger.entering(PersonDocument.class.getName(), "notifyCapabilityRemoved", params);
        }

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.capabilityRemoved(_key, contact, capabilityType);
        }
    }

    protected void notifyAttributeChanged(int attrId, String value) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, new Integer(attrId), value};
            _logger.entering(PersonDocument.class.getName(), "notifyAttributeChanged", params);
        }
        
        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.attributeChanged(_key, attrId, value);
        }
    }

    protected void notifyAttributeRemoved(int attrId) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, new Integer(attrId)};
            _logger.entering(PersonDocument.class.getName(), "notifyAttributeRemoved", params);
        }
        
        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.attributeRemoved(_key, attrId);
        }
    }

    protected void notifyStatusChanged(PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, contact.getContactId(), contact.getStatus()};
            _logger.entering(PersonDocument.class.getName(), "notifyStatusChanged", params);
        }

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.statusChanged(_key, contact);
        }
    }

    /**
     * The log parameters include the contact's status, not its location.
     */
    protected void notifyLocationRemoved(PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {_key, contact.getContactId(), contact.getStatus()};
            _logger.entering(PersonDocument.class.getName(), "notifyLocationRemoved", params);
        }

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonDocumentListener l = (PersonDocumentListener)dclones.get(i);
            l.locationRemoved(_key, contact);
        }
    }

    // a person is online if any of its contacts is not offline
    public boolean isPersonOnline(Hashtable contacts)
    {
      // Works on the table passed in, not on _contacts. A null or empty table means offline.
      // Example: contacts with statuses "offline" and "away" return true at the second contact,
      // while two "offline" contacts return false.
      if (contacts == null || contacts.size() == 0) return false;
      for (Enumeration e = contacts.elements(); e.hasMoreElements();)
      {
        PersonContact contact = (PersonContact)e.nextElement();
        if (contact != null)
        {
          // The comparison is case sensitive, and a null status is not equal to "offline", so it
          // counts as online.
          if (!"offline".equals(contact.getStatus()))
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * In this class it is set only by the copy constructor and by serviceDown.
     */
    public String getDisplayName()
    {
        return _displayName;
    }
}
