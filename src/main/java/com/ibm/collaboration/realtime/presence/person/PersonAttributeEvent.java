package com.ibm.collaboration.realtime.presence.person;

/**
 * PersonAttributeEvent represents private attribute update event for a person.
 */
public class PersonAttributeEvent extends PersonEvent
{
	private static final long serialVersionUID = 1L;
	/**
	 * Protected, so subclasses may read or replace the key and value directly. The getters return
	 * whatever is held.
	 */
	protected int	_attributeKey;
    protected String   _attributeValue;
    
    /**
     * Constructs a PersonAttributeEvent object.
     * 
     * @param source the source on which this event occurred.
     * @param group the group to which this event applies.
     * @param person the Person on which this event occurred.
     * @param attributeKey The attribute ID of the changed attribute.
     * @param attributeValue The attribute value of the changed attribute. 
     */
    public PersonAttributeEvent(Object source, PersonGroup group, Person person, int attributeKey, String attributeValue)
    {
        // A removal arrives with an empty string as the value, not null, from both Person and
        // PersonGroup.
        super(source, group, person);
        _attributeKey = attributeKey;
        _attributeValue = attributeValue;
    }
    
    /**
     * Returns the attribute ID of the changed attribute.
     * 
     * @return The attribute ID of the changed attribute.
     */
    public int getAttributeKey()
    {
        return _attributeKey;
    }

    /**
     * Returns the attribute value of the changed attribute.
     * 
     * @return The attribute value of the changed attribute.
     */
    public String getAttributeValue()
    {
        return _attributeValue;
    }
}
