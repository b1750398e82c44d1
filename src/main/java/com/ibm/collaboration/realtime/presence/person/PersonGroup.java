package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.presence.DocumentFactory;
import com.ibm.collaboration.realtime.internal.presence.group.PersonGroupDocument;
import com.ibm.collaboration.realtime.internal.presence.group.PersonGroupDocumentListener;
import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.Presentity;
import com.ibm.collaboration.realtime.presence.PresentityDocument;
import com.ibm.collaboration.realtime.presence.Subscribable;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class represents a PersonGroup, an edge consumer's point of view of a PersonGroup.
 */
public class PersonGroup extends Presentity implements Subscribable
{
    /**
     * Used only in produceFakeEvent, which logs its entry without a level check.
     */
    private static final Logger _logger = Logger.getLogger(PersonGroup.class.getName());
    
    /**
     * Constructor of PersonGroup.
     * 
     * @param key the Presence key for this PresentityGroup.
     * @param session the RtcSession to which this PresentityGroup belongs to.
     * 
     * @see RtcSession
     */
    public PersonGroup(PresentityKey key, RtcSession session)
    {
        // getOnlineMembers returns an empty array until this group is subscribed.
        super(key, session);
    }

    /**
     * Copy constructor. PersonEvent uses it to give each event its own PersonGroup object.
     */
    protected PersonGroup(PersonGroup group)
    {
        super(group);
    }

    /**
     * Adds a PersonGroupListener to this PersonGroup. 
     * 
     * Once you have formally finished using the PersonGroupListener, you should remove it 
     * from PersonGroup, with the removePersonGroupListener(PersonGroupListener) method. 
     * 
     * @param listener the PersonGroupListener to be added.
     */
    public void addPersonGroupListener(PersonGroupListener listener) {
        // The listener goes into the shared presentity listener list. Every fire method casts each
        // entry to PersonGroupListener, so only PersonGroupListener instances should be added to
        // this group.
        addPresentityListener(listener);
    }

    /**
     * Removes a PersonGroupListener from this group. 
     * 
     * @param listener the PersonGroupListener to be removed.
     */
    public void removePersonGroupListener(PersonGroupListener listener) {
        removePresentityListener(listener);
    }

    /**
     * Returns all the members which are online.
     * 
     * If this group is not subscribed, this method returns an empty array. 
     * 
     * @return The online members of this group.
     */
    public Person[] getOnlineMembers()
    {
        // Checks the subscription flag, not _document, so an unsubscribed group never reaches the
        // cast below. A subscribed group must hold a PersonGroupDocument.
        if(!isSubscribed())
            return new Person[0];
        else
            return ((PersonGroupDocument)_document).getOnlineMembers();
    }

    /**
     * Fired when group snapshot is received.
     * 
     * @param onlineMembers A list of persons that are currently online.
     * 
     * @see Person
     */
    protected void groupSnapshotReceived(Person[] onlineMembers)
    {
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        // The onlineMembers array is passed into the event as is, so every listener sees the same
        // array object.
        PersonGroupEvent event = new PersonGroupEvent(PersonGroup.this, onlineMembers);
        // Listeners are taken from the clone, so one that removes itself or others during a
        // callback does not disturb this loop.
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.groupSnapshotReceived(event);
        }
    }

    /**
     * Fired when an online event for a Person is thrown from PersonGroupDocument.
     * 
     * @param person the person to which this event applies.
     */
    protected void turnedOnline(Person person)
    {
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        // The group is both the source and the group of the event. PersonEvent copies the person
        // and the group.
        PersonEvent event = new PersonEvent(PersonGroup.this, PersonGroup.this, person);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.turnedOnline(event);
        }
    }

    /**
     * Fired when an offline event for a Person is thrown from PersonGroupDocument.
     * 
     * @param person the person to which this event applies.
     */
    protected void turnedOffline(Person person)
    {
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        PersonEvent event = new PersonEvent(PersonGroup.this, PersonGroup.this, person);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.turnedOffline(event);
        }
    }

    /**
     * Fired when a contact is added.
     * 
     * @param person the person to which this event applies.
     * @param contactId the id of the added contact.
     */
    protected void contactAdded(Person person, String contactId)
    {    	
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        // Only the contact id is passed, not the contact.
        ContactEvent event = new ContactEvent(PersonGroup.this, PersonGroup.this, person, contactId);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.contactAdded(event);
        }
    }

    /**
     * Fired when a contact is removed.
     * 
     * @param person the person to which this event applies.
     * @param contact the removed contact.
     */
    protected void contactRemoved(Person person, PersonContact contact){
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        
        // Carries the whole removed contact object, matching the Person variant.
        ContactRemovedEvent event = new ContactRemovedEvent(PersonGroup.this, PersonGroup.this, person, contact);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.contactRemoved(event);
        }
    }

    /**
     * Fired when a message has been received related to a change in the person status.
     * 
     * @param person the person to which this event applies.
     * @param contactId the id of the contact whose status changed.
     * @param status the new status.
     * @param statusDescription the new status description.
     */
    protected void statusChanged( Person person, 
            String contactId, 
            String status,
            String statusDescription){    	
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        
        // No network icon url reaches the group callback, so the event always carries null for it.
        ContactStatusEvent event = new ContactStatusEvent(PersonGroup.this, PersonGroup.this,person, 
                contactId, 
                status, 
                statusDescription,
                null);
        
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.statusChanged(event);
        }
        
    }

    /**
     * Fired when a contact's location is changed.
     * 
     * @param loc The location which this event pertains to.
     */
    protected void locationChanged(Person person, String contactId, Location loc){
    	
    	// Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        ContactLocationEvent event = new ContactLocationEvent(PersonGroup.this, PersonGroup.this,person, contactId, loc);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.locationChanged(event);
        }
    }

    /**
     * Fired when a contact's location is removed.
     * 
     * @param loc The location which this event pertains to.
     */
    protected void locationRemoved( Person person, String contactId, Location loc){
    	
    	// Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        // The location passed by the document is forwarded unchanged. Location change and removal
        // share one event type.
        ContactLocationEvent event = new ContactLocationEvent(PersonGroup.this, PersonGroup.this, person, contactId, loc);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.locationRemoved(event);
        }
    }

    /**
     * Fired when the 'contactChanged' event is thrown from PersonGroupDocument.
     * 
     * @param contactId the identifier of the Contact to which this event applies.
     */
    protected void contactChanged(Person person, String contactId)
    {	
    	// Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        ContactChangedEvent event = new ContactChangedEvent(PersonGroup.this, PersonGroup.this, person, contactId);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.contactChanged(event);
        }
    }

    /**
     * Fired when the capability value is changed.
     * 
     * @param capName the name of the changed capability.
     * @param capValue the new value of the capability.
     */
    protected void capabilityChanged(Person person, String contactId, String capName, String capValue){
	    
		// Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        ContactCapabilityEvent event = new ContactCapabilityEvent(PersonGroup.this, PersonGroup.this, person, 
        		contactId, 
        		capName,
        		capValue);
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.capabilityChanged(event);
        }
    }

    /**
     * Fired when the capability value is removed.
     * 
     * @param capName the name of the removed capability.
     */
    protected void capabilityRemoved(Person person, String contactId, String capName){    
        // Notify a snapshot of the current listeners.
        Vector listeners = (Vector)_presentityListeners.clone();
        
        // A removal reuses the capability event with an empty string as the value. The callback,
        // not the value, tells it apart from a change.
        ContactCapabilityEvent event = new ContactCapabilityEvent(PersonGroup.this, PersonGroup.this,person, 
        		contactId,
        		capName,
        		"");
        for(Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            PersonGroupListener listener = (PersonGroupListener)iter.next();
            listener.capabilityRemoved(event);
        }
    }

    /**
	 * Fired when the private attribute value for a Person is changed. 
	 */
    protected void attributeChanged(Person person, int key, String value){
    	// Notify a snapshot of the current listeners.
    	Vector listeners = (Vector)_presentityListeners.clone();

    	// PersonEvent copies the person, so listeners never receive the Person object the document
    	// passed in.
    	PersonAttributeEvent event = new PersonAttributeEvent(PersonGroup.this, PersonGroup.this, person, key, value);
    	for(Iterator iter = listeners.iterator(); iter.hasNext();)
    	{
    		PersonGroupListener listener = (PersonGroupListener)iter.next();
    		listener.attributeChanged(event);
    	}
    }
    
    /**
	 * Fired when the private attribute value for a Person is removed. 
	 */
    protected void attributeRemoved(Person person, int key){
    	// Notify a snapshot of the current listeners.
    	Vector listeners = (Vector)_presentityListeners.clone();

    	// A removal sends an empty string as the attribute value, as Person does.
    	PersonAttributeEvent event = new PersonAttributeEvent(PersonGroup.this, PersonGroup.this, person, key, "");
    	for(Iterator iter = listeners.iterator(); iter.hasNext();)
    	{
    		PersonGroupListener listener = (PersonGroupListener)iter.next();
    		listener.attributeRemoved(event);
    	}
    }
    
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.presence.Presentity#produceFakeEvent()
     */
    protected void produceFakeEvent() {
    	// Called on every call regardless of level. The logger discards the entry unless FINER is
    	// enabled.
    	_logger.entering(PersonGroup.class.getName(), "produceFakeEvent");
        // An unsubscribed group yields an empty array, so no snapshot is sent. A subscribed group
        // with no online members sends none either.
        Person[] onLineMembers = getOnlineMembers();
        if (onLineMembers.length > 0) {
            // notify listeners of the current online members
            this.groupSnapshotReceived(onLineMembers);
        }
    }
    
    /**
     * Create the document handler for this group.
     * 
     * @see com.ibm.collaboration.realtime.presence.Presentity#createDocument()
     */
    protected PresentityDocument createDocument() {
        // The type name picks the document kind from DocumentFactory. It must yield a
        // PersonGroupDocument for the cast in getOnlineMembers.
        return DocumentFactory.createDocument("Person Group Document", _key, _session);
    }
    
    /**
     * Always returns the one adapter held by this group.
     */
    protected DocumentSubscribeListener getDocumentListener()
    {
    	return _personGroupDocumentListener;
    }
    
    /**
     * Forwards each document callback to the same-named protected method of this group, so
     * overriding one of those methods changes what listeners receive.
     */
    private PersonGroupDocumentListener _personGroupDocumentListener = new PersonGroupDocumentListener(){

    	public void subscribed() {
    		PersonGroup.this.subscribed();
    	}

		public void subscribeFailed() {
			PersonGroup.this.subscribeFailed();
		}
    	
    	public void turnedOffline(Person person) {
    		PersonGroup.this.turnedOffline(person);
		}

    	public void turnedOnline(Person person) {
    		PersonGroup.this.turnedOnline(person);
    	}
		
		// The snapshot array goes straight through to groupSnapshotReceived without copying.
		public void groupSnapshotReceived(Person[] onlineMembers) {
			PersonGroup.this.groupSnapshotReceived(onlineMembers);
		}
    	
		public void contactAdded(Person person, String contactId) {
			PersonGroup.this.contactAdded(person, contactId);
		}

		public void contactRemoved(Person person, PersonContact contact) {
			PersonGroup.this.contactRemoved(person, contact);
		}

		public void statusChanged(Person person, String contactId, String status, String statusDescription) {
			PersonGroup.this.statusChanged(person, contactId, status, statusDescription);
		}

		public void locationChanged(Person person, String contactId, Location loc) {
			PersonGroup.this.locationChanged(person, contactId, loc);
		}

		public void locationRemoved(Person person, String contactId, Location loc) {
			PersonGroup.this.locationRemoved(person, contactId, loc);
		}

		public void capabilityChanged(Person person, String contactId, String capName, String capValue) {
			PersonGroup.this.capabilityChanged(person, contactId, capName, capValue);
		}

		public void capabilityRemoved(Person person, String contactId, String capName) {
			PersonGroup.this.capabilityRemoved(person, contactId, capName);
		}

		public void contactChanged(Person person, String contactId) {
			PersonGroup.this.contactChanged(person, contactId);
		}

    	public void attributeChanged(Person person, int key, String value) {
			PersonGroup.this.attributeChanged(person, key, value);
		}

		public void attributeRemoved(Person person, int key) {
			PersonGroup.this.attributeRemoved(person, key);
		}    	
	};
}
