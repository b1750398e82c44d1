package com.ibm.collaboration.realtime.exchange.storage;

public class PersonMemento
{
    private String m_name;       // Common name
    private String m_contactId;  // Contact ID
    private String m_communityId; // Community ID
    private String m_email;      // Email address

    public String getEmail()
    {   return m_email;
    }

    public void setEmail( String email)
    {   m_email = email;
    }
    
    
    /**
     * @param name The m_name to set.
     */
    public void setName( String name)
    {
        m_name = name;
    }
    /**
     * @return Returns the m_name.
     */
    public String getName()
    {
        return m_name;
    }
    /**
     * @param contactId The m_contactId to set.
     */
    public void setContactId( String contactId)
    {
        m_contactId = contactId;
    }
    /**
     * @return Returns the m_contactId.
     */
    public String getContactId()
    {
        return m_contactId;
    }
    /**
     * @param communityId The m_communityId to set.
     */
    public void setCommunityId( String communityId)
    {
        m_communityId = communityId;
    }
    /**
     * @return Returns the m_communityId.
     */
    public String getCommunityId()
    {
        return m_communityId;
    }
    
    /**
     * Compares name, contact id, community id and email with String.equals. A null field on this
     * object, a null argument or a non-PersonMemento argument throws an exception instead of
     * returning false.
     */
    @Override
    public boolean equals( Object object)
    {   boolean isEqual = false;
        PersonMemento memento = (PersonMemento)object;

        if (getName().equals( memento.getName()) &&
            getContactId().equals( memento.getContactId()) &&
            getCommunityId().equals( memento.getCommunityId()) &&
            getEmail().equals( memento.getEmail()))
        {
            isEqual = true;
        }
        
        return isEqual;
    }
}
