package com.ibm.collaboration.realtime.presence.person;

import java.util.EventObject;

/**
 * The PersonGroupEvent is the data carrier of the groupSnapshotReceived() event.
 *
 * @see PersonGroupListener
 * @see Person
 */
public class PersonGroupEvent extends EventObject 
{
	private static final long serialVersionUID = 1L;
	private PersonGroup _group = null;

    private Person[] _persons;

    /**
     * Constructs a PersonGroupEvent object.
     * 
     * @param personGroup the person's group on which this event occurred.
     * @param persons a list of persons that are currently online.
     */
    public PersonGroupEvent(PersonGroup personGroup, Person[] persons){
        // The group is both the event source and the value of getGroup.
        super(personGroup);
        _group = personGroup;
        // Kept as given, not copied. getPersons returns this same array, so a listener that
        // changes it changes what later listeners see.
        _persons = persons; 
    }

    /**
     * @return The PersonGroup object that this event originated on.
     * 
     * @see PersonGroup
     */
    public PersonGroup getGroup(){
        return _group;
    }
    
    /**
     * @return A list of persons that are currently online.
     * 
     * @see Person
     */
    public Person[] getPersons(){
        return _persons;
    }

}
