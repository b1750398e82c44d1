/*
 * Keeps a table of the online person documents in a group and relays their per-person events to
 * group listeners. Nothing in this class adds entries to the table; turnedOffline and serviceDown
 * remove them. Each PersonDocumentListener callback takes a PresentityKey and looks up the stored
 * document. It wraps the key, the session and that document in a Person. It then hands the Person
 * to each listener in a copy of _docListeners, cast to PersonGroupDocumentListener. Subclasses
 * implement the two group service callbacks and can notify through sendSnapshotEvent,
 * sendOnlineEvent and sendOfflineEvent.
 */
package com.ibm.collaboration.realtime.internal.presence.group;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.internal.presence.person.PersonDocument;
import com.ibm.collaboration.realtime.internal.presence.person.PersonDocumentListener;
import com.ibm.collaboration.realtime.presence.PresenceServiceGroupListener;
import com.ibm.collaboration.realtime.presence.PresenceServicePresentityEvent;
import com.ibm.collaboration.realtime.presence.PresentityDocument;
import com.ibm.collaboration.realtime.presence.person.Person;
import com.ibm.collaboration.realtime.presence.person.PersonContact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract so that subclasses supply groupSnapshotReceived and groupMembersStatusChanged.
 * Everything else is a translation from key-based person events to Person-based group events.
 */
public abstract class PersonGroupDocument extends PresentityDocument implements PresenceServiceGroupListener, PersonDocumentListener {

    /*===============[ PROTECTED FIELDS ]==========================================================*/

    protected Hashtable _activePersons = new Hashtable(); // key is PresentityKey, value is PersonDocument

    /*===============[ PRIVATE FIELD ]=============================================================*/

    private static final Logger _logger = Logger.getLogger(PersonGroupDocument.class.getName());

    /*===============[ SERVICE EVENTS ]============================================================*/

    public abstract void groupSnapshotReceived(PresenceServicePresentityEvent[] persons);

    public abstract void groupMembersStatusChanged(PresenceServicePresentityEvent[] presentities);

    /**
     * Any call throws AssertionError. Since that is an Error, a caller's catch of Exception will
     * not stop it.
     */
    public void contentChanged(PresenceServicePresentityEvent evt) {
        // This should never happen.
        throw new AssertionError("Unreachable code");
    }

    /**
     * Detaches this document from every stored PersonDocument before clearing the table. Clearing
     * first would drop the references needed to detach, so old documents would keep calling back
     * into this group.
     */
    public void serviceDown() {
        for (Enumeration e = _activePersons.elements(); e.hasMoreElements();) {
            ((PersonDocument) e.nextElement()).removeDocumentListener(this);
        }
        _activePersons.clear();
    }

    /**
     * Only reads the table and neither adds nor removes the entry. A key missing from the table
     * yields a Person built with a null document. Every per-person callback below follows the same
     * lookup, wrap and dispatch shape.
     */
    public void turnedOnline(PresentityKey key) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key};
            _logger.entering(PersonGroupDocument.class.getName(), "turnedOnline", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        // Iterating over a clone of the listener Vector lets a listener add or remove listeners
        // during its callback without a ConcurrentModificationException in this loop. Such changes
        // take effect from the next event.
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.turnedOnline(p);
        }
    }

    public void turnedOffline(PresentityKey key) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key};
            _logger.entering(PersonGroupDocument.class.getName(), "turnedOffline", params);
        }

        // Removing before notifying means a listener that calls getOnlineMembers from inside the
        // callback no longer sees this person. The Person it receives still carries the removed
        // document.
        PersonDocument doc = (PersonDocument) _activePersons.remove(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.turnedOffline(p);
        }

        // doc is null when the key was not in the table, for example on a repeated offline event.
        // Only a stored document is detached, and only after every listener has run.
        if (doc != null) {
            doc.removeDocumentListener(this);
        }
    }

    /**
     * Group listeners receive only the contact id, not the PersonContact. contact must not be
     * null, because its id is read for the dispatch and, when FINER logging is on, for the log as
     * well.
     */
    public void contactAdded(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "contactAdded", params);
        }
        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.contactAdded(p, contact.getContactId());
        }
    }

    /**
     * Unlike the other contact callbacks, this one forwards the whole PersonContact, so listeners
     * can still read the removed contact's data.
     */
    public void contactRemoved(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "contactRemoved", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.contactRemoved(p, contact);
        }
    }

    /**
     * Status and description are read from the contact at dispatch time and passed as separate
     * strings, once per listener.
     */
    public void statusChanged(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "statusChanged", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.statusChanged(p, contact.getContactId(), contact.getStatus(), contact.getStatusDescription());
        }
    }

    /**
     * Passes the Location the contact holds at the moment of dispatch, together with its id.
     */
    public void locationChanged(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "locationChanged", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.locationChanged(p, contact.getContactId(), contact.getLocation());
        }
    }

    /**
     * Forwards the contact's getLocation result at dispatch time as the removed location.
     */
    public void locationRemoved(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "locationRemoved", params);
        }
    
        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.locationRemoved(p, contact.getContactId(), contact.getLocation());
        }
    }

    public void contactChanged(PresentityKey key, PersonContact contact) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "contactChanged", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.contactChanged(p, contact.getContactId());
        }
    }

    /**
     * The capability type and value are forwarded unchanged; only the key and contact id are
     * logged.
     */
    public void capabilityChanged(PresentityKey key, PersonContact contact, String cap, String val) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "capabilityChanged", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.capabilityChanged(p, contact.getContactId(), cap, val);
        }
    }

    public void capabilityRemoved(PresentityKey key, PersonContact contact, String cap) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, contact.getContactId()};
            _logger.entering(PersonGroupDocument.class.getName(), "capabilityRemoved", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.capabilityRemoved(p, contact.getContactId(), cap);
        }
    }

    /**
     * attr is boxed only for the log parameters, and listeners receive the raw int.
     */
    public void attributeChanged(PresentityKey key, int attr, String val) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, new Integer(attr), val};
            _logger.entering(PersonGroupDocument.class.getName(), "attributeChanged", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.attributeChanged(p, attr, val);
        }
    }

    public void attributeRemoved(PresentityKey key, int attr) {
        if(_logger.isLoggable(Level.FINER)) {
            Object[] params = {key, new Integer(attr)};
            _logger.entering(PersonGroupDocument.class.getName(), "attributeRemoved", params);
        }

        PersonDocument doc = (PersonDocument) _activePersons.get(key);
        Person p = new Person(key, _session, doc);
        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.attributeRemoved(p, attr);
        }
    }

    /*===============[ PUBLIC METHODS ]=============================================================*/

    public synchronized Person[] getOnlineMembers() {
        // Synchronized on this document, unlike the event callbacks. Copying the table's values
        // into a new Vector gives a list that later table changes do not affect while the array is
        // filled.
        _logger.entering(PersonGroupDocument.class.getName(), "getOnlineMembers");

        // The array length is fixed by the size of a snapshot taken at entry and exactly that many
        // values are read. An empty map gives an empty array.
        Vector docs = new Vector(_activePersons.values());
        Person[] members = new Person[docs.size()];
        Iterator i = docs.iterator();
        for (int j = 0; j < members.length; j++) {
            // get a person document
            PersonDocument doc = (PersonDocument) i.next();
            // Each Person is keyed by the document's own getKey rather than by the table key it
            // was stored under.
            members[j] = new Person(doc.getKey(), _session, doc);
        }

        return members;
    }

    /**
     * The same array instance goes to every listener in turn, so a listener that modifies it
     * changes what later listeners see.
     */
    protected void sendSnapshotEvent(Person[] persons) {
        _logger.entering(PersonGroupDocument.class.getName(), "sendSnapshotEvent");

        Vector dclones = (Vector)_docListeners.clone();
        for (int i = 0; i < dclones.size(); ++i) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener)dclones.get(i);
            l.groupSnapshotReceived(persons);
        }
    }

    /**
     * Unlike turnedOnline, this takes a ready Person and neither reads nor changes the table.
     */
    protected void sendOnlineEvent(Person p) {
        _logger.entering(PersonGroupDocument.class.getName(), "sendOnlineEvent");

        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.turnedOnline(p);
        }
    }

    /**
     * Leaves the table and the PersonDocument listener registrations untouched, unlike
     * turnedOffline.
     */
    protected void sendOfflineEvent(Person p) {
        _logger.entering(PersonGroupDocument.class.getName(), "sendOfflineEvent");

        for (Iterator i = ((Vector)_docListeners.clone()).iterator(); i.hasNext();) {
            PersonGroupDocumentListener l = (PersonGroupDocumentListener) i.next();
            l.turnedOffline(p);
        }
    }

    /**
     * All four service hooks address the group by _key. Subscribing goes through subscribeOnGroup,
     * and listener registration passes this document as the group listener.
     */
    @Override
    protected void subscribeOnService() {
        _service.subscribeOnGroup(_key);
    }

    @Override
    protected void unsubscribeFromService() {
        _service.unsubscribeGroup(_key);
    }

    @Override
    protected void addListenerToService() {
        _service.putGroupListener(_key, this);
    }

    @Override
    protected void removeListenerToService() {
        // Only the key is passed, not this listener.
        _service.removeGroupListener(_key);
    }

    /**
     * Both subscribe results only log an entering record with a marker string as parameter.
     * Nothing is changed or forwarded.
     */
    public void subscribed() {
        // should never get here for a group
        _logger.entering(PersonGroupDocument.class.getName(), "subscribed", "Should not get here");
    }

    public void subscribeFailed() {
        // should never get here for a group
        _logger.entering(PersonGroupDocument.class.getName(), "subscribeFailed", "Should not get here");
    }

}
