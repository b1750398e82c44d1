package com.ibm.collaboration.realtime.presence.person;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.presence.DocumentFactory;
import com.ibm.collaboration.realtime.internal.presence.person.PersonDocument;
import com.ibm.collaboration.realtime.internal.presence.person.PersonDocumentListener;
import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.Presentity;
import com.ibm.collaboration.realtime.presence.PresentityDocument;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a Person, an edge consumer's point of view of a Person.<br>
 * Refer to Presentity for basic interface description. 
 * <p/>
 * An edge consumer creates a Person object and sets a PersonListener for it to know about changes of that Person of interest.
 * <pre>
 *  Person person = new Person(key, session);
 *  person.addPersonListener(this);
 *  person.subscribe();
 * </pre>
 * To process a PersonEvent and a PersonAttributeEvent (PersonEvent), you can extend PersonAdapter instead of implementing PersonListener:
 * <pre>
 * public class MyHandler extends PersonAdapter {
 *     public void turnedOnline(PersonEvent event) {
 *     }
 * 
 *     public void turnedOffline(PersonEvent event) {
 *     }
 * 
 *     public void contactAdded(ContactEvent event) {
 *     }
 * 
 *     public void contactRemoved(ContactRemovedEvent event) {
 *     }
 * 
 *     public void contactChanged(ContactChangedEvent event) {  	
 *     }
 * 
 *     public void statusChanged(ContactStatusEvent event) {
 *     }
 * 
 *     public void locationChanged(ContactLocationEvent event) {
 *     }
 * 
 *     public void locationRemoved(ContactLocationEvent event) {
 *     }
 * 
 *     public void capabilityChanged(ContactCapabilityEvent event) {
 *     }
 * 
 *     public void capabilityRemoved(ContactCapabilityEvent event) {
 *     }
 * 
 *     public void attributeChanged(PersonAttributeEvent event) {
 *     }
 * 
 *     public void attributeRemoved(PersonAttributeEvent event) {
 *     }
 * }
 * 
 * </pre>
 * Once you have subscribed for a Person, and all the listeners set for it, 
 * you can ask for a snapshot of the person's current state, like following:
 * <pre>
 *       //display the AttributeValues
 *       ...
 *       PersonContact[] contacts = person.getAllContacts();
 *       for (int i=0; i<contacts.length; i++)
 *       {
 *            //display the current contacts of this person
 *            displayTheContact(contacts[i]);
 *       }
 * 
 * </pre>
 * To search for a contact with given contactId, for example the contactId = "contact1", one can:
 * <pre>
 *       PersonContact contact1 = person.getContact("contact1");
 * </pre>  
 * And change the callback method of "statusChanged" to handle the changes when a certain contact 
 * has its status changed:
 * <pre>
 *      public void statusChanged(ContactStatusEvent event){
 *      } 
 * </pre>
 * Any listener of PersonEvent must be removed from PersonEvent manually when it is no longer 
 * interested in the Person's state to avoid memory leak. To stop receiving all Person events, one can:
 * <pre>
 *  person.removePersonListener(this);
 * </pre>
 * To unsubscribe from a Person, one can:
 * <pre>
 *  person.unsubscribe();
 * </pre>
 */
public class Person extends Presentity
{
    /**
     * The person status of "offline".
     */
    public final static String PERSON_STATUS_OFFLINE = "offline";
    
    /**
     * The person status of "active".
     */
    public final static String PERSON_STATUS_ACTIVE = "active";
    
    /**
     * The person status of "in a meeting".
     */
    public final static String PERSON_STATUS_IN_MEETING = "inMeeting";
    
    /**
     * The person status of "Idle".
     */
    public final static String PERSON_STATUS_IDLE = "idle";
    
    /**
     * The person status of "Away".
     */
    public final static String PERSON_STATUS_AWAY = "away";
    
    /**
     * The person status of "Busy".
     */
    public final static String PERSON_STATUS_BUSY = "busy";
    
    /**
     * The person status of "Active + Mobile".
     */
    public final static String PERSON_STATUS_ACTIVE_MOBILE = "mobile active";
    
    /**
     * The person status of "Away + Mobile".
     */
    public final static String PERSON_STATUS_AWAY_MOBILE = "mobile away";
    
    /**
     * The person status of "Busy + Mobile".
     */
    public final static String PERSON_STATUS_BUSY_MOBILE = "mobile busy";
    
    /**
     * The person status of "In a Meeting + Mobile".
     */
    public final static String PERSON_STATUS_IN_MEETING_MOBILE = "mobile meeting";
    
    /**
     * Shared by all Person instances. Each fire method checks for FINER before tracing, so the
     * trace arguments are built only when that level is on.
     */
    private static final Logger _logger = Logger.getLogger(Person.class.getName());
    
    /**
     * Creates a Person with a given key.
     * 
     * @param key the key to identify the Person.
     * @param session the session in which this Person is defined.
     * 
     * @see PresentityKey
     */
    public Person(PresentityKey key, RtcSession session)
    {
        super(key, session);
    }

    /**
     * Copy constructor. PersonEvent uses it so each event carries its own Person object rather
     * than the one that fired.
     */
    protected Person(Person person)
    {
        super(person);
    }

    /**
     * Constructor, for internal use. 
     *  
     * @param key the key of the person.
     * @param session the session.
     * @param document the PersonDocument.
     */
    public Person(PresentityKey key, RtcSession session, PersonDocument document)
    {
    	super(key, session);
    	// Stored as given. getPersonDocument casts it back, so only a PersonDocument belongs here.
    	// A null document leaves the getters below on their empty defaults.
    	_document = document;
    	// A Person built on a given document cannot be subscribed to.
    	markAsUnsubscribable();
    }   
    
    /**
     * Throws ClassCastException if _document is not a PersonDocument. The public getters check
     * _document for null before calling this.
     */
    private PersonDocument getPersonDocument()
    {
        return (PersonDocument)_document;
    }

    /**
     * Returns all contacts of this person. 
     * 
     * If this person has no document, this method returns an empty array. 	
     * 
     * @return all contacts of this person, as an array of PersonContact.
     */
    public PersonContact[] getAllContacts()
    {
        // Returns an empty array rather than null, so callers can loop over the result without a
        // null check.
        if(_document == null)
        {
        	return new PersonContact[0];
        }
        return getPersonDocument().getAllContacts();
    }

    /**
     * Returns the contact of this person with the given id. 
     * 
     * If this person has no document, this method returns null. 	
     * 
     * @param contactId the id of the contact.
     * @return the contact with the given id.
     */
    public PersonContact getContact(String contactId)
    {
        // Unlike getAllContacts, a missing document yields null, so callers must check the result.
        if(_document == null)
        {
        	return null;
        }
        return getPersonDocument().getContact(contactId);
    }

    /**
     * Returns the display name of this person.
     * 
     * If this person has no document, this method returns an empty string.
     * 
     * @return  The displayName of this person.
     */
    public String getDisplayName()
    {
        if( _document == null)
        {
        	// Returns an empty string, not null, when no document is attached.
        	return "";
        }
        return getPersonDocument().getDisplayName();
    }

    /**
     * Adds a PersonListener to this person. 
     * 
     * Once you have formally finished using the PersonListener, you should remove it 
     * from Person, with the removePersonListener(PersonListener) method. 
     * 
     * @param listener the PersonListener to be added.
     * 
     * @see PersonListener
     * @see #removePersonListener
     * @see #subscribe
     * 
     */
    public void addPersonListener(PersonListener listener)
    {
        // The listener goes into the shared presentity listener list. Every fire method below
        // casts each entry to PersonListener, so only PersonListener instances should be added to
        // a Person.
        addPresentityListener(listener);
    }

    /**
     * Removes a PersonListener from this person. 
     * 
     * @param listener the PersonListener to be removed.
     * 
     * @see PersonListener
     * @see #addPersonListener 
     * @see #unsubscribe
     */
    public void removePersonListener(PersonListener listener)
    {
        removePresentityListener(listener);
    }  
    
    /**
     * {@inheritDoc}
     * 
     * For a Person, the document is a PersonDocument. This method returns a PersonDocument.
     */
    protected PresentityDocument createDocument()
    {
        // The type name picks the document kind from DocumentFactory. It must yield a
        // PersonDocument, or getPersonDocument and produceFakeEvent fail on their casts.
        return DocumentFactory.createDocument("Person Document",_key, _session);
    }
    
    /**
     * Always returns the one adapter held by this Person.
     */
    protected DocumentSubscribeListener getDocumentListener()
    {
    	return _personDocumentListener;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.presence.Presentity#produceFakeEvent()
     */
    protected void produceFakeEvent()
    {
    	// Fires turnedOnline once if any non-null contact has a status other than offline. For
    	// example, statuses offline and away fire once, while no contacts, or all offline, fire
    	// nothing. _document must be set, because it is dereferenced without a null check.
    	boolean isAPISoloist = false;
    	for (int i=0; i<((PersonDocument)_document).getAllContacts().length; i++)
    	{
    		PersonContact contact = ((PersonDocument)_document).getAllContacts()[i];
    		// Comparing from the constant side means a contact with a null status counts as not
    		// offline.
    		if (contact != null && !PERSON_STATUS_OFFLINE.equals(contact.getStatus())) {
    			isAPISoloist = true;
    			break;
    		}
    	}
    	if (isAPISoloist) {
	        turnedOnline(_key); // fake execute to notify listeners, in case they have missed the event
    	}
    }
    
    /**
     * Forwards each document callback to the same-named protected method of this Person. A
     * subclass that overrides one of those methods therefore changes what listeners receive.
     */
    private PersonDocumentListener _personDocumentListener = new PersonDocumentListener(){

    	public void subscribed() {
    		Person.this.subscribed();
    	}

		public void subscribeFailed() {
			Person.this.subscribeFailed();
		}
    	
    	public void turnedOnline(PresentityKey key) {
    		Person.this.turnedOnline(key);       
    	}
        
    	public void turnedOffline(PresentityKey key) {
    		Person.this.turnedOffline(key);
    	}
        
        public void contactAdded(PresentityKey key, PersonContact contact) {
        	Person.this.contactAdded(key, contact);
		}
    	
        public void contactRemoved(PresentityKey key, PersonContact contact) {
        	Person.this.contactRemoved(key, contact);
		}

        public void statusChanged(PresentityKey key, PersonContact contact) {
        	Person.this.statusChanged(key, contact);
		}

        public void locationChanged(PresentityKey key, PersonContact contact) {
            Person.this.locationChanged(key, contact);
        }

        public void locationRemoved(PresentityKey key, PersonContact contact) {
        	Person.this.locationRemoved(key, contact);
		}

		public void capabilityChanged(PresentityKey key, PersonContact contact,
				String capabilityName, String capabilityValue) {
			Person.this.capabilityChanged(key, contact, capabilityName, capabilityValue);
		}

		public void capabilityRemoved(PresentityKey key, PersonContact contact,
				String capabilityName) {
			Person.this.capabilityRemoved(key, contact, capabilityName);
		}

		public void contactChanged(PresentityKey key, PersonContact contact) {
			Person.this.contactChanged(key, contact);
		}

		public void attributeChanged(PresentityKey key, int attributeKey,
				String attributeValue) {
			Person.this.attributeChanged(key, attributeKey, attributeValue);
		}

		public void attributeRemoved(PresentityKey key, int attributeKey) {
			Person.this.attributeRemoved(key, attributeKey);
		}
    };
    
    /**
	 * Fired when Person goes online.
	 */
    protected void turnedOnline(PresentityKey key){
    	// The argument array is built only when FINER is on, which keeps the common path free of
    	// that allocation.
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key};
			_logger.entering(Person.class.getName(), "turnedOnline", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        // One event is built and handed to every listener. The group is null because a Person
        // notifies on its own behalf, and PersonEvent copies this Person into the event.
        PersonEvent event = new PersonEvent(this, null, this);            
        // The loop walks the cloned list, so a listener that adds or removes listeners during its
        // callback does not disturb it. The change takes effect on the next event.
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).turnedOnline(event);
        }
    }
    
    /**
	 * Fired when Person goes offline.
	 */
    protected void turnedOffline(PresentityKey key){
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key};
			_logger.entering(Person.class.getName(), "turnedOffline", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        PersonEvent event = new PersonEvent(this, null, this);            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).turnedOffline(event);
        }       
    }
    
    /**
	 * Fired when Contact is added.
	 */
    protected void contactAdded(PresentityKey key, PersonContact contact){
    	if (_logger.isLoggable(Level.FINER))
		{
    		// contact is read here only when tracing, but the event below dereferences it
    		// unconditionally, so it must never be null.
    		Object arg[] = {key, contact.getContactId()};
			_logger.entering(Person.class.getName(), "contactAdded", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        // Carries only the contact id, not the contact object.
        ContactEvent event = new ContactEvent(this, null, this, contact.getContactId());            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).contactAdded(event);
        }
    }

    /**
	 * Fired when Contact is removed.
	 */
    protected void contactRemoved(PresentityKey key, PersonContact contact){
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key, contact.getContactId()};
			_logger.entering(Person.class.getName(), "contactRemoved", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();

        // Unlike contactAdded, the removed event carries the whole contact object, so listeners
        // still see its last state.
        ContactRemovedEvent event = new ContactRemovedEvent(this, null, this, contact);            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).contactRemoved(event);
        }
    }

    /**
     * Fired when Contact status is changed.
     */
    protected void statusChanged(PresentityKey key, PersonContact contact){
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key, contact.getStatus(), contact.getStatusDescription()};
			_logger.entering(Person.class.getName(), "statusChanged", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        // Status, description and network icon url are read from the contact once, when the event
        // is built. The icon url may be null.
        ContactStatusEvent event = new ContactStatusEvent(this, null, this, 
        		contact.getContactId(),
        		contact.getStatus(),
        		contact.getStatusDescription(),
        		contact.getNetworkIconUrl());            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).statusChanged(event);
        }
    }

    /**
	 * Fired when the capability for the contact is changed.
	 */
    protected void capabilityChanged(PresentityKey key, PersonContact contact,
    		String capabilityName, String capabilityValue){
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key, contact.getContactId(), capabilityName, capabilityValue};
			_logger.entering(Person.class.getName(), "capabilityChanged", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        ContactCapabilityEvent event = new ContactCapabilityEvent(this, null, this, 
        		contact.getContactId(), 
        		capabilityName,
        		capabilityValue);            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).capabilityChanged(event);
        }
    }

    /**
	 * Fired when a capability for the contact is removed.
	 */
    protected void capabilityRemoved(PresentityKey key, PersonContact contact,
    		String capabilityName) {
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key, contact.getContactId(), capabilityName};
			_logger.entering(Person.class.getName(), "capabilityRemoved", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        // A removal reuses the change event with an empty string as the value. Listeners tell the
        // two apart by which callback runs, not by the value.
        ContactCapabilityEvent event = new ContactCapabilityEvent(this, null, this, 
        		contact.getContactId(), 
        		capabilityName,
        		"");            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).capabilityRemoved(event);
        }
    }

    /**
     * Fired when the private attribute value for this Person is changed. 
     */
    protected void attributeChanged(PresentityKey key, int attributeKey, String attributeValue)
    {
    	if (_logger.isLoggable(Level.FINER))
		{
    		// Boxed so the int key fits the Object array passed to the logger.
    		Object arg[] = {key, new Integer(attributeKey), attributeValue};
			_logger.entering(Person.class.getName(), "attributeChanged", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        PersonAttributeEvent event = new PersonAttributeEvent(this, null,
                                                       this, attributeKey,
                                                       attributeValue);            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).attributeChanged(event);
        }
    }
    

    /**
     * Fired when the private attribute value for this Person is removed. 
     */
    protected void attributeRemoved(PresentityKey key, int attributeKey)
    {
    	if (_logger.isLoggable(Level.FINER))
		{
    		Object arg[] = {key, new Integer(attributeKey)};
			_logger.entering(Person.class.getName(), "attributeRemoved", arg);
		}
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
        // As with capabilities, a removal sends an empty string as the value.
        PersonAttributeEvent event = new PersonAttributeEvent(this, null,
                                                       this, attributeKey,
                                                       "");            
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).attributeRemoved(event);
        }
    }
    
    /**
     * Raised when the 'locationChanged' event is thrown from PersonDocument.
     * 
     * @param key the identifier of the Person to which this event applies.
     * @param contact the contact of the Person, to which this event applies.
     * 
     */
    protected void locationChanged(PresentityKey key, PersonContact contact)
    {       	
        if (_logger.isLoggable(Level.FINER)) {
        	Object arg[] = {key, contact.getContactId()};
            _logger.entering(Person.class.getName(), "locationChanged", arg);
        }
    	
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
    	ContactLocationEvent event = new ContactLocationEvent(this, null, this,
    			contact.getContactId(),
    			contact.getLocation());
    	
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).locationChanged(event);
        }
    }
    
    /**
     * Raised when the 'locationRemoved' event is thrown from PersonDocument.
     * 
     * @param key the identifier of the Person to which this event applies.
     * @param contact the contact of the Person, to which this event applies.
     * 
     */
    protected void locationRemoved(PresentityKey key, PersonContact contact)
    {
        if (_logger.isLoggable(Level.FINER)) {
        	Object arg[] = {key, contact.getContactId()};
            _logger.entering(Person.class.getName(), "locationRemoved", arg);
        }
    	
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
    	// Carries whatever location the contact still holds at removal, which may be null. It uses
    	// the same event type as locationChanged.
    	ContactLocationEvent event = new ContactLocationEvent(this, null, this,
    			contact.getContactId(),
    			contact.getLocation());
    	
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).locationRemoved(event);
        }
    }
    
    /**
     * Raised when the 'contactChanged' event is thrown from PersonDocument.
     * 
     * @param key the identifier of the Person to which this event applies.
     * @param contact the contact of the Person, to which this event applies.
     * 
     */
    protected void contactChanged(PresentityKey key, PersonContact contact)
    {       	
        if (_logger.isLoggable(Level.FINER)) {
        	Object arg[] = {key, contact.getContactId()};
            _logger.entering(Person.class.getName(), "contactChanged", arg);
        }
    	
        // Notify a snapshot of the current listeners.
        Enumeration listenerList = ((Vector)_presentityListeners.clone()).elements();
        
    	// Only the contact id is passed, as for contactAdded.
    	ContactChangedEvent event = new ContactChangedEvent(this, null, this, contact.getContactId());
    	
        while(listenerList.hasMoreElements()) {                
            ((PersonListener)(listenerList.nextElement())).contactChanged(event);
        }
    }
}
