/*
 * Implements every Storage operation as a no-op: queries return null, boolean operations and
 * isValid return false, and setters do nothing. When the native library reports itself invalid,
 * OutlookStorage puts this object behind a dynamic proxy. Callers then get empty answers through
 * the same interfaces instead of reaching native code.
 */
package com.ibm.collaboration.realtime.exchange.storage.outlook;

import com.ibm.collaboration.realtime.exchange.storage.Appointment;
import com.ibm.collaboration.realtime.exchange.storage.Attachment;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;

import java.util.Date;
import java.util.Vector;

/**
 *  Placeholder interface implementation ensures UI can instantiate
 */
class MissingDllStorage implements Storage {

    public Appointment[] getAppointments(Date startDate, int numDays, boolean logAvailabilityStatus) {
        return null;
    }

    public Vector getFreeTime(String exchangeServer, Object names, Date startDate, Date endDate, boolean logAvailabilityStatus) {
    	return null;
    }
    
    public void dispose()
    {
 
    }
    
    /**
     * The false result keeps OutlookStorage.isValid false while this object backs the proxy.
     */
    public boolean isValid()
    {
        return false;
    }

	public boolean deleteMessage(MessageMemento messageMemento) {
		return false;
	}

	public boolean exportAttachmentToFile(MessageMemento messageMemento,
			String attachmentID, String full_fileName) {
		return false;
	}

	public MessageMemento[] getMessageHistory(PersonMemento memento) {
		return null;
	}

	/**
	 * A null result counts as "no stores" in both OutlookPreferenceInitializer and
	 * OutlookPreferenceListExtension.resetValues, so the store table stays disabled.
	 */
	public String[] getMessageStores() {
		return null;
	}

	public PersonMemento[] getPersonHistory() {
		return null;
	}

	public String loadHtmlMessage(MessageMemento memento) {
		return null;
	}

	public void setMessageStore(String messageStore) {
	}

	public void setTranscriptFolder(String transcriptFolder) {
	}

	public void saveRfc822Message(MessageMemento messageMemento,
			String fullFileName, Attachment[] attachments) {
	}

    
}
