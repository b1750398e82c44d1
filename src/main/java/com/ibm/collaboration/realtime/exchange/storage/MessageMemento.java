/*
 * Stores the sender, subject and creation date of a stored message. Creation dates arrive as ISO
 * strings.
 */
package com.ibm.collaboration.realtime.exchange.storage;

import com.ibm.collaboration.realtime.exchange.util.ISODateFormatter;

import java.util.Date;

public class MessageMemento
{
    private PersonMemento m_from;
    private String        m_subject;
    private Date          m_creationDate;

    /**
     * Only this constructor sets the creation date, to the current time.
     */
    public MessageMemento()
    {   setFrom( null);
        setSubject( null);
        m_creationDate = new Date();
    }

    /**
     * The creation date stays null here until setCreationDate is called.
     */
    public MessageMemento( String subject, PersonMemento from)
    {
        setSubject( subject);
        setFrom( from);
    }

    public void setFrom( PersonMemento from)
    {
        m_from = from;
    }

    public PersonMemento getFrom()
    {
        return m_from;
    }

    public void setSubject( String subject)
    {
        m_subject = subject;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public Date getCreationDate()
    {   
        return m_creationDate;
    }

    public void setCreationDate( String creationDate)
    {   
        // Replaces the creation date with the parsed ISO value.
        m_creationDate = ISODateFormatter.toDate( creationDate);
    }
}
