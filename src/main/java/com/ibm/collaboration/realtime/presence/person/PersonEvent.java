package com.ibm.collaboration.realtime.presence.person;

import java.util.EventObject;

/**
 * PersonEvent represents the update event a person.
 */
public class PersonEvent extends EventObject 
{
	private static final long serialVersionUID = 1L;
	private Person _person;
    private PersonGroup _group;
    
    /**
     * Constructs a PersonEvent object.
     * 
     * @param source the Source on which this event occurred.
     * @param group the group to which this event applies.
     * @param person the Person on which this event occurred.
     */
    public PersonEvent(Object source, PersonGroup group, Person person)
    {
        super(source);
        // The event holds a copy made by the Person copy constructor, so getPerson never returns
        // the object that fired the event.
        _person = new Person(person);
        // A null group stays null. Otherwise the group is copied the same way.
        _group = ((group == null) ? null : new PersonGroup(group));
    }
    
    /**
     * @return The Person object to which this event applies.
     * @see Person
     */
    public Person getPerson()
    {
        return _person;
    }    
  
    /**
     * @return The PersonGroup object to which this event applies.
     * @see PersonGroup
     */
    public PersonGroup getGroup()
    {
        return _group;
    } 
    
}
