/*
 * Calendar provider that reads appointments from the shared storage returned by StorageFactory and
 * hands them back as CalendarEntry arrays. getCalendarEntries(int) and syncCalendar both start at
 * today's midnight, the first covering a caller-given number of days and the second the stored
 * range, which defaults to 1. A null storage makes those methods and getFreetime throw
 * CalendarException with code 4; the other operations throw code 5, log at INFO, return null or do
 * nothing. Polling interval and range are held only as fields set through the setters.
 */
package com.ibm.collaboration.realtime.exchange.calendar;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.CalendarEvent;
import com.ibm.collaboration.realtime.calendar.common.exception.CalendarException;
import com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider;
import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.calendar.strings.LogMessages;
import com.ibm.collaboration.realtime.exchange.storage.Appointment;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.exchange.util.ISODateFormatter;
import com.ibm.collaboration.realtime.servicehub.IInitializable;

import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

public class ExchangeCalendarService implements IInitializable, CalendarServiceProvider 
{
	/** Calendar service provider name */
	public static final String SVC_CALENDAR_TYPE = ExchangeCalendarService.class.getName();
	
	private static final Logger logger = Logger.getLogger(ExchangeCalendarService.class.getPackage().getName());

	/** Polling interval */
	private int m_pollingInterval;
	
	/** Range */
	private int m_range = 1;
	/**
	 * Lazily cached bundle version; stays null until getServiceVersion finds a bundle.
	 */
	private String _serviceVersion  = null;
	
	public ExchangeCalendarService() 
	{
		super();
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.servicehub.IInitializable#init()
	 */
	@Override
	public void init() throws Exception 
	{
        // Nothing
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getCalendarType()
	 */
	@Override
	public String getCalendarType() {
        return SVC_CALENDAR_TYPE;
	}
	
	public String getServiceVersion()
	{
		// Reads the Bundle-Version header once and caches it; when the bundle is null nothing is
		// cached, so the next call tries again. Depends on ExchangePlugin.getDefault being
		// non-null.
		if ( _serviceVersion == null )
		{
			Bundle b = ExchangePlugin.getDefault().getBundle();
			if ( b != null )
				_serviceVersion = b.getHeaders().get("Bundle-Version"); //$NON-NLS-1$
		}
		    
		return _serviceVersion;
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getCalendarEntries(int)
	 */
	@Override
	public CalendarEntry[] getCalendarEntries(int rangeDays)
			throws CalendarException 
	{
		// Stays null when storage returns no appointments, so callers get null rather than an
		// empty array.
		CalendarEntry[] ret = null;
        Storage storage = StorageFactory.getInstance().getStorage();
		if ( storage != null )
		{
	        Appointment[] entries = null;
            // Window begins at midnight today and spans rangeDays days.
            entries = storage.getAppointments( ISODateFormatter.midnightToday(), rangeDays, true );
			if ( entries != null && entries.length > 0 )
			{	
				// One entry per appointment, in the order storage returned them.
				ret = new CalendarEntry[ entries.length ];
				for ( int i = 0 ; i < entries.length ; i++ )
				{
					CalendarEntry entry = entries[i].getCalendarEntry();	
						
					ret[i] = entry;
				}
			}
		}
		else
		{
			// Code 4 marks absent storage; only null is checked here, not storage validity.
			throw new CalendarException("Storage object is invalid", 4);
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#saveAttachedFiles(com.ibm.collaboration.realtime.calendar.common.CalendarEntry, java.lang.String)
	 */
	@Override
	public void saveAttachedFiles(CalendarEntry calEntry, String directoryName)
			throws CalendarException 
	{
		// Code 5 marks an operation this provider does not support.
		throw new CalendarException("Not implemented", 5);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#saveAttachedFile(com.ibm.collaboration.realtime.calendar.common.CalendarEntry, java.lang.String, java.lang.String)
	 */
	@Override
	public void saveAttachedFile(CalendarEntry entry, String fileName, String destName)
			throws CalendarException 
	{
		throw new CalendarException("Not implemented", 5);
	}
	
	/**
	 * Get freetime of one or more people
	 * @param participant
	 * @param freeTimeOption
	 * @param startDate
	 * @param endDate
	 * @param mergeOption
	 * @return Vector
	 * @throws CalendarException 
	 */
	public Vector getFreetime(String participant, Object freeTimeOption, Date startDate, Date endDate, boolean mergeOption) 
	throws CalendarException
	{
		// The storage lookup only decides between a null result and code 4; no free time is
		// computed.
		Storage storage = StorageFactory.getInstance().getStorage();
        if ( storage != null )
        {
            // Not implemented yet
            return null;
        }
        
        throw new CalendarException("Storage object is invalid", 4);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getParticipantId()
	 */
	@Override
	public String getParticipantId() {
		// No participant or password is kept; the matching setters discard their argument.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getPassword()
	 */
	@Override
	public String getPassword() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getPollingInterval()
	 */
	@Override
	public int getPollingInterval() {
		// Zero until setPollingInterval is called.
		return m_pollingInterval;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#getRange()
	 */
	@Override
	public int getRange() {
		// Day count used by syncCalendar.
		return m_range;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#setParticipantId(java.lang.String)
	 */
	@Override
	public void setParticipantId(String participantId) 
	{
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) 
	{		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#setPollingInterval(int)
	 */
	@Override
	public void setPollingInterval(int pollingInterval) {
		this.m_pollingInterval = pollingInterval;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#setRange(int)
	 */
	@Override
	public void setRange(int range) {
		this.m_range = range;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#calendarEntryChanged(com.ibm.collaboration.realtime.calendar.common.CalendarEvent)
	 */
	@Override
	public void calendarEntryChanged(CalendarEvent event) 
	{
		if ( logger.isLoggable(Level.INFO) )
        	logger.info(LogMessages.info_entryChangedNotSupported);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#syncCalendar()
	 */
	@Override
	public CalendarEntry[] syncCalendar() throws CalendarException {
		// Delegates to the private overload, which uses the stored range instead of a caller-given
		// one.
		return getCalendarEntries();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider#syncCalendarEntry(com.ibm.collaboration.realtime.calendar.common.CalendarEntry)
	 */
	@Override
	public void syncCalendarEntry(CalendarEntry entry) 
	{
		if ( logger.isLoggable(Level.INFO) )
        	logger.info(LogMessages.info_syncEntryNotSupported);
	}
	
	/**
	 * Return true if store is valid or false if not
	 * @return whether the storage is valid
	 */
	public boolean isValid()
	{
		// False when no storage exists, otherwise the storage's own answer; ExchangePlugin.start
		// performs the same check to hide the preference page.
		boolean ret = false;
		Storage storage = StorageFactory.getInstance().getStorage();
		if ( storage != null )
			ret = storage.isValid();
		return ret;
	}

	/**
	 * Same steps as getCalendarEntries(int) with getRange as the day count; after setRange(7) a
	 * sync covers seven days from midnight today.
	 */
	private CalendarEntry[] getCalendarEntries() throws CalendarException {
		CalendarEntry[] ret = null;
        Storage storage = StorageFactory.getInstance().getStorage();
		if ( storage != null )
		{
	        Appointment[] entries = null;
            entries = storage.getAppointments( ISODateFormatter.midnightToday(), getRange(), true );
			if ( entries != null && entries.length > 0 )
			{	
				ret = new CalendarEntry[ entries.length ];
				for ( int i = 0 ; i < entries.length ; i++ )
				{
					CalendarEntry entry = entries[i].getCalendarEntry();
						
					ret[i] = entry;
				}
			}
		}
		else
		{
			throw new CalendarException("Storage object is invalid", 4);
		}
		
		return ret;
	}
	@Override
	public void scheduleCalendarEntry(CalendarEntry entry)
			throws CalendarException {
		throw new CalendarException("Not implemented", 5);
	}
	@Override
	public List getNotesFreetime() throws CalendarException {
		throw new CalendarException("Not implemented", 5);
	}
	/**
	 * Start and end dates are not stored, so getStartDate and getEndDate always return null.
	 */
	@Override
	public void setEndDate(Date date) 
	{
	}
	@Override
	public void setStartDate(Date date) 
	{
	}
	@Override
	public Date getEndDate() 
	{
		return null;
	}
	@Override
	public Date getStartDate() 
	{
		return null;
	}
	/**
	 * People are not kept; setPeople discards its argument.
	 */
	@Override
	public String[] getPeople() {
		return null;
	}
	@Override
	public void setPeople(String[] people) {
		
	}
}
