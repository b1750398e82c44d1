/*
 * Declares what a calendar back end must offer. An implementation is set up through IInitializable
 * and given credentials, a polling interval, a date range and a list of people. It is then queried
 * for entries, attachments and free time, or asked to sync and schedule entries. The only code
 * here computes SVC_TYPE, which resolves to this interface's own fully qualified name when the
 * interface is initialized.
 */
package com.ibm.collaboration.realtime.calendar.common.service;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.CalendarEvent;
import com.ibm.collaboration.realtime.calendar.common.exception.CalendarException;
import com.ibm.collaboration.realtime.servicehub.IInitializable;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public interface CalendarServiceProvider extends IInitializable {

    /**
     * Service type key, equal to this interface's fully qualified class name; it is computed once
     * when the interface is initialized.
     */
    static final String SVC_TYPE = beginSvcType();

    /**
     * Looks the interface up by its literal name and returns Class.getName(). A lookup failure is
     * rethrown as NoClassDefFoundError, an unchecked error, so the constant initializer needs no
     * checked exception.
     */
    static String beginSvcType() {
        try {
            final Class calendarServiceProvider = 
                    Class.forName("com.ibm.collaboration.realtime.calendar.common.service.CalendarServiceProvider");
            return calendarServiceProvider.getName();
        } catch (ClassNotFoundException ex) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError(ex.getMessage());
            throw ncdfe;
        }
    }
    
    public String getCalendarType();
    public String getServiceVersion();
    public boolean isValid();
   
    /**
     *  @param selMaxResponses number of days ahead, from midnight today
     */
    public CalendarEntry[] getCalendarEntries(int selMaxResponses) throws CalendarException;
    
    /**
     * Saves every file attached to the entry into tempDirectory; see saveAttachedFile for a single
     * file.
     */
    public void saveAttachedFiles(CalendarEntry fiddleCalentry, String tempDirectory) throws CalendarException;
    
    /**
     *  Save one attached file from a calendar entry
     *  @param newFileName the file name to use for the saved file
     *                    
     *  @throws com.ibm.collaboration.realtime.calendar.common.exception.CalendarException
     *          if the attached file cannot be saved
     */
    public void saveAttachedFile(CalendarEntry fiddleCalentry, String newFileName,
                                 String tempDirectory) throws CalendarException;

    /**
     * Returns the free time of one attendee between searchfrom and searchto as an untyped Vector;
     * its element type is left to the implementation.
     */
    public Vector getFreetime(String attendee, Object account, Date searchfrom, 
            Date searchto, boolean searchArchive) throws CalendarException;

    /**
     * Connection and query settings follow as getter/setter pairs, which implementations read when
     * fetching entries.
     */
    public String getParticipantId();
    public void setParticipantId(String participantId);
    public String getPassword();
    public void setPassword(String password);
    public int getPollingInterval();
    public void setPollingInterval(int pollingInterval);
    public int getRange();
    public void setRange(int range);
    public Date getStartDate();
    public void setStartDate(Date date);
    public Date getEndDate();
    public void setEndDate(Date date);
    public String[] getPeople();
    public void setPeople(String[] people);

    /**
     * Notification hook through which an implementation is told that a calendar entry changed.
     */
    public void calendarEntryChanged(CalendarEvent event);
    /**
     * Returns the entries brought up to date by a full sync; syncCalendarEntry below handles a
     * single entry.
     */
    public CalendarEntry[] syncCalendar() throws CalendarException;
    public void syncCalendarEntry(CalendarEntry entry);
    public void scheduleCalendarEntry(CalendarEntry entry) throws CalendarException;
    public List getNotesFreetime() throws CalendarException;
}
