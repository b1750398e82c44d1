/*
 * Collects appointment fields parsed from Exchange data and converts them into a CalendarEntry of
 * type meeting, with the alarm enabled. Start and end dates arrive as ISO strings and are parsed
 * when set. A meeting URL is taken from the body text when one can be found.
 */
package com.ibm.collaboration.realtime.exchange.storage;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.exchange.util.ISODateFormatter;

import java.util.Date;

public class Appointment
{
    private String m_subject;
    private String m_uid;
    private String m_location;
    private Date   m_startDate;
    private Date   m_endDate;
    private String m_chair;
    private String m_body;

    public void setSubject( String subject)
    {
        m_subject = subject;
    }

    public void setGuid( String guid)
    {
        m_uid = guid;
    }

    public void setLocation( String location)
    {
        m_location = location;
    }

    /**
     * ISODateFormatter turns the ISO string into a Date here, so the parse happens at set time.
     */
    public void setStartDate( String startDate)
    {
        m_startDate = ISODateFormatter.toDate( startDate);
    }

    public void setEndDate( String endDate)
    {
        m_endDate = ISODateFormatter.toDate( endDate);
    }

    public void setBodyInfo( String body)
    {
        m_body = body;
    }

    public void setChair( String chair)
    {
        m_chair = chair;
    }

    /**
     * Both dates must be set before this call, because their getTime() is read with no null check.
     */
    public CalendarEntry getCalendarEntry()
    {   
        String meetingURL = getMeetingUrl();
        CalendarEntry entry = new CalendarEntry();
        entry.setSubject( m_subject);
        entry.setLocation( m_location);
        entry.setGuid( m_uid);
        entry.setStartTime( m_startDate.getTime());
        entry.setEndTime( m_endDate.getTime());
        // A null body is written as an empty string, both as body info and as description.
        entry.setBodyInfo( m_body == null ? "" : m_body); //$NON-NLS-1$
        entry.setDescription( m_body == null ? "" : m_body); //$NON-NLS-1$
        entry.setChair( m_chair);
        if (meetingURL != null)
            entry.setMeetingURL( meetingURL);
        entry.enableAlarm( true);
        entry.setType( "meeting"); //$NON-NLS-1$
        return entry;
    }

    protected String getMeetingUrl()
    {   
        String url = null;
        if (m_body != null)
        {   int pos = m_body.lastIndexOf( "~~~"); //$NON-NLS-1$
            
            // Move to the line break following the marker
            for (int i = 0; pos != -1 && i < 3; i++)
            {
                pos = m_body.indexOf( "\n", pos); //$NON-NLS-1$                
            }
            
            if (pos != -1)
                pos = m_body.indexOf( ": http", pos); //$NON-NLS-1$

            if (pos != -1)
            {   int end = m_body.indexOf( "\n", pos); //$NON-NLS-1$
                url = m_body.substring( pos + 2, end == -1 ? m_body.length() : m_body.charAt( end - 1) == '\r' ? end - 1 : end);
            }
        }
        return url;
    }
}
