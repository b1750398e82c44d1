/*
 * Connects the Storage operations to the native library "outlookJNI", which the static block loads
 * once per class loader. Most methods are native. The Java methods only convert arguments and
 * results. getAppointments turns a start date and a day count into a date range plus the
 * "exchangeProfile" preference. getFreeTime turns one name or a Vector of names into a String
 * array, and turns the returned array into a Vector. isValid requires both a successful library
 * load and a true answer from the native isDllValid.
 */
package com.ibm.collaboration.realtime.exchange.storage.outlook;

import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.storage.Appointment;
import com.ibm.collaboration.realtime.exchange.storage.Attachment;
import com.ibm.collaboration.realtime.exchange.storage.CalendarDate;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Outlook JNI.
 * 
 */
public class OutlookJNI implements Storage, Validation {
    private static final Logger logger = Logger.getLogger(ExchangePlugin.class.getPackage().getName());
    /**
     * Set only by the static block: true once the library loaded, false if loading threw
     * UnsatisfiedLinkError.
     */
    private static boolean isValid;    
    public boolean isValid() 
    {
        // The flag is tested first so the native isDllValid is never called when the library
        // failed to load; that call would throw UnsatisfiedLinkError.
        return isValid?isDllValid():false;
    }
    
    public native void dispose();

    private static final String PROP_EXCHANGE_PROFILE = "exchangeProfile"; //$NON-NLS-1$

    static
    {
        // Only UnsatisfiedLinkError is caught. The class still initializes and isValid reports
        // false, and the stack trace is logged only at FINE.
        try {
            System.loadLibrary("outlookJNI"); //$NON-NLS-1$
            isValid = true;
        } catch (UnsatisfiedLinkError e)
        {
            isValid = false;
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.log(Level.SEVERE,"Failed loading the OutlookJNI native library");//$NON-NLS-1$
            }
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE,"stact trace follows",e);//$NON-NLS-1$
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.CalendarStorage#getAppointments(java.util.Date, int, boolean)
	 */
	public Appointment[] getAppointments(Date startDate, int days, boolean showSpecialDates) {
		GregorianCalendar endDate = new GregorianCalendar();
        endDate.setTime(startDate);
        // The end is the start plus the day count at the same time of day; adding to DAY_OF_YEAR
        // rolls over month and year ends. With 7 days, the range runs one week from the start.
        endDate.add(Calendar.DAY_OF_YEAR,days); 
        return getMeetings(
        	ExchangePlugin.getDefault().getPluginPreferences().getString(PROP_EXCHANGE_PROFILE),
            new CalendarDate(startDate),
            new CalendarDate(endDate.getTime()), showSpecialDates);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.CalendarStorage#getFreeTime(String, Object, Date, Date, boolean)
	 */
	public Vector getFreeTime(String exchangeServer, Object name, Date startDate, Date endDate, boolean showSpecialDates) {
		Vector avails = null;
		
		CalendarDate startCD = new CalendarDate(startDate);
		CalendarDate endCD = new CalendarDate(endDate);
		ArrayList nameList = new ArrayList();
		
		
		// Any other argument type, including null, leaves the list empty. Every element of a
		// Vector must be a String, or the cast throws ClassCastException.
		if (name instanceof String)
		{
			nameList.add((String) name);
		}
		else if (name instanceof Vector)
		{
			Vector tempVector = (Vector) name;
			for (Iterator iter = tempVector.iterator(); iter.hasNext();)
			{
				nameList.add((String) iter.next());			
			}	
		}
		
		CalendarDate[] availBlock = getFreeTime((String[]) nameList.toArray(new String[nameList.size()]), startCD, endCD, showSpecialDates);
		
		// A null result from native code is returned as null, not as an empty Vector.
		if (availBlock != null){
			avails = new Vector(availBlock.length);
			for (int i = 0;i < availBlock.length; i++)
			{	
				avails.add(availBlock[i]);
			}
		}
		
		return avails;
	}
	
    public native String[] getMessageStores();
    
	public native void setMessageStore(String messageStore);
	
	public native void setTranscriptFolder(String folder);
	
    public native Appointment[] getMeetings(String mailbox, CalendarDate start, CalendarDate end, boolean showSpecialDates);
    
    public native CalendarDate[] getFreeTime(String[] names, CalendarDate startDate, CalendarDate endDate, boolean showSpecialDates);
    
    public native boolean deleteMessage(MessageMemento messageMemento);
   
    public native String loadHtmlMessage(MessageMemento messageMemento);
    
    public native boolean exportAttachmentToFile(MessageMemento messageMemento, String attachmentID, String full_fileName);
    
    public native void saveRfc822Message(MessageMemento messageMemento, String fullFileName, Attachment[] attachments);
    
    public native PersonMemento[] getPersonHistory();
    
    public native MessageMemento[] getMessageHistory(PersonMemento memento);
    
    public native boolean isDllValid();
}
