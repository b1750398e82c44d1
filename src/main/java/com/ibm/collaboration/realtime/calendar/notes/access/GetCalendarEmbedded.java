/*
 * Reads calendar entries from the current user's Notes mail database for a window that starts at
 * today's local midnight and spans a configured number of days, and turns each qualifying
 * occurrence into a CalendarEntry. syncCalendar opens a static Notes session that all instances
 * share, opens the mail database, and records its modification time. If that time equals the
 * caller's last known date, it stops there. Otherwise it queries the "($Calendar)" view by date
 * range and passes the collection to processDocs, which filters by appointment type and time
 * window and calls processDocument once per occurrence. openNotesSession must run before any Notes
 * call, and closeNotesSession, called in syncCalendar's finally block, recycles the session and
 * ends the Notes thread.
 */
package com.ibm.collaboration.realtime.calendar.notes.access;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.exception.CalendarException;
import com.ibm.collaboration.realtime.calendar.common.utils.MeetingCheckSum;
import com.ibm.collaboration.realtime.calendar.common.utils.PhoneNumberAndPasscodeParser;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.View;

public class GetCalendarEmbedded {
	
	/** Constant for notes service */
	public static final String SVC_CALENDAR_NOTES = "Notes";

	/** Separator character used in UID generation */
	public static final String CALENDAR_LOTUS_SEPERATOR = "?";

	/** the default range for getting calendar events */
	public static final int DEFAULT_CALENDAR_RANGE = 2;

	/** the minimum range for getting calendar events */
	public static final int MIN_CALENDAR_RANGE = 1;

	/** the maximum range for getting calendar events */
	public static final int MAX_CALENDAR_RANGE = 7;

    /** shared notes session */
    private static Session notesSession = null;

    /**
     * 86,400,000 milliseconds; processDocs divides it by 1000 to get 86,400 seconds, because
     * DateTime.timeDifference reports seconds.
     */
    private static final long msecsPerDay = 24 * 60 * 60 * 1000;
    
    /**
     * Copied into every entry built by processDocument as its participant.
     */
    private final String participantId;
    
    /**
     * Number of days in the query window, kept between 1 and 7 by the constructor.
     */
    private int range;
    
    /**
     * Set from the mail database on each sync that opens it, and null until then; getLastMod
     * returns it.
     */
    private Date lastModified;
    
	/** an error that is returned when password on notes is incorrect */
    public static final int NOTES_ERR_WRONG_PASSWORD = 6408;

	/** an error that's returned when ID file is locked and Notes session cannot be established */
    public static final int NOTES_ERR_ID_FILE_LOCKED = 6022;
    
    private static final Logger logger = Logger.getLogger(GetCalendarEmbedded.class.getName());
	 
    /**
     * A range below 1 or above 7 becomes 2, using the same values as MIN_CALENDAR_RANGE,
     * MAX_CALENDAR_RANGE and DEFAULT_CALENDAR_RANGE; for example 0 or 10 becomes 2, while 7 is
     * kept.
     */
    public GetCalendarEmbedded(String participantId, int range) {
  	   this.participantId = participantId;
  	   this.range = range;
       if (this.range < 1 || this.range > 7) // set default range
	     this.range = 2;
    }
    
    /**
     * Returns null when the database did not open, when it is unchanged since lastKnownModDate, or
     * when the view lookup gives no collection. Returns an empty array when documents were found
     * but none qualified. Any NotesException is rethrown as a CalendarException with code 6.
     */
    public CalendarEntry[] syncCalendar(Date lastKnownModDate) throws Exception {
	 CalendarEntry[] result = null;
	 Database notesDatabase = null;
	 View calendarView;
	
	 try {
	 
	     if (!openNotesSession()) {
	         if (notesDatabase == null) {
	        	throw new CalendarException("Db did not open", 6);
	         } /* end if (notesDatabase == null) */
	         else {
	        	throw new CalendarException("Db was not ready", 6);
	         } /* end else from if (notesDatabase == null) */
	     } /* end if (!openNotesSession()) */
	 
		  // Passing null to getDbDirectory refers to the local directory, from which
		  // openMailDatabase opens the session user's mail file.
		  notesDatabase = notesSession.getDbDirectory(null).openMailDatabase();
	
		  if ((notesDatabase != null) && notesDatabase.isOpen()) {
	
		     if (logger.isLoggable(Level.FINE)) {
		    	 logger.log(Level.FINE, "openMailDatabase successful");
		     }
		     
	         DateTime dbLastModified = notesDatabase.getLastModified();
	
	         // Recorded before the change check, so getLastMod reflects the database even when no
	         // entries are fetched.
	         this.lastModified = dbLastModified.toJavaDate();
			
	         DateTime jlastKnownModDate = null;
	
	         if (lastKnownModDate != null) {
			     // Converted to a Notes DateTime so it can be compared with timeDifference; a null
			     // argument forces a full fetch.
			     jlastKnownModDate = notesSession.createDateTime(lastKnownModDate);
	         }
	
	         // If the database has changed since the last check (or there was none)...
	         if ((jlastKnownModDate == null)
	        		 || (dbLastModified.timeDifference(jlastKnownModDate) != 0)) {
	
		         TimeZone timeZone = TimeZone.getDefault();
		         GregorianCalendar calNow = new GregorianCalendar(timeZone);
		         // Moves the start of the window to today's midnight in the default time zone.
		         calNow.set(calNow.get(Calendar.YEAR),calNow.get(Calendar.MONTH),calNow.get(Calendar.DATE),0,0,0);
	
		         // end of the range: today plus the configured number of days
		         GregorianCalendar calNow2 = new GregorianCalendar(timeZone);
		         calNow2.setTime(calNow.getTime());
		         // For example, with range 2 and today at midnight, the window ends at midnight
		         // two days later, so it covers today and tomorrow.
		         calNow2.add(Calendar.DATE, range);
		         
			     DateRange dirange = notesSession.createDateRange(calNow.getTime(),calNow2.getTime());
		         calendarView = notesDatabase.getView("($Calendar)");
		         // Looks up the view by the date range, which selects documents whose key date
		         // falls inside the window.
		         DocumentCollection calendarDocs = calendarView.getAllDocumentsByKey(dirange);
	
		         if (calendarDocs != null) {
		        	 log("document count: " + calendarDocs.getCount(), Level.FINE);
		        	 result = processDocs(calendarDocs, dirange);
		        	 // Recycling frees the Notes back-end object, which Java garbage collection
		        	 // does not release.
		        	 calendarDocs.recycle();
		         } /* end if (calendarDocs != null) */
	
			     dirange.recycle();
				
	         } /* end if calendar document changed since last time we checked */
		  } /* end if db is a valid mail database */
		
	 }catch (NotesException e) {
           throw new CalendarException(e.getLocalizedMessage(), 6);
    } finally {
        // The database is recycled first; closeNotesSession then runs on every exit, including
        // after an exception, so each sync ends its session and Notes thread.
        if (notesSession != null && notesDatabase != null) {
            try {
                notesDatabase.recycle();
            } catch (NotesException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "NotesMining.mineCalendar, Exception recycling DB: " + e.toString());
                }
            }
        }
        closeNotesSession();
    }
    return result;
 }

 /**
  * Walks the collection and keeps only appointments (type "0") and meetings (type "3"). For each
  * start/end pair that passes the window and duration checks it adds one entry, so a repeating
  * document can yield several entries. The range parameter here is the DateRange, not the
  * day-count field.
  */
 private CalendarEntry[] processDocs(DocumentCollection coll, DateRange range) throws NotesException {
        CalendarEntry[] result = new CalendarEntry[]{};

        HashSet<CalendarEntry> entries = new HashSet<CalendarEntry>();
        for (Document doc = coll.getFirstDocument(); doc != null; doc = coll.getNextDocument()) {
            Vector apptTypeValue = doc.getItemValue("AppointmentType");
            if (apptTypeValue != null && !apptTypeValue.isEmpty()) {
                // The cast assumes the item holds text; the first value decides the type for the
                // whole document.
                String apptType = (String) apptTypeValue.firstElement();
                // Only include meeting (type = 3) and appointment (type = 0)
                if (apptType.equals("0") || apptType.equals("3")) {
			        Vector v1 = doc.getItemValue("StartDateTime");
					Vector v2 = doc.getItemValue("EndDateTime");
					// Repeating entries store parallel lists of start and end times; if the
					// lengths differ, the document is skipped entirely.
					if (v1.size() == v2.size()) {
						int size = v1.size();
				        for (int j = 0; j < size; j++) {
				             try {
			                   DateTime startTime = (DateTime) v1.elementAt(j);
				               DateTime endTime = (DateTime) v2.elementAt(j);
					           // Skip entries that last a day or longer (diff is in seconds)
				               long diff = endTime.timeDifference(startTime);
				               // The occurrence is kept only if it starts within the window
				               // (inclusive at both ends), ends after the window start, and lasts
				               // under 86,400 seconds. For example, 09:00 to 10:00 gives diff 3600
				               // and passes, while a 24-hour event gives 86,400 and is skipped.
				               if (startTime.timeDifference(range.getStartDateTime()) >= 0
						           && startTime.timeDifference(range.getEndDateTime()) <= 0
						           && endTime.timeDifference(range.getStartDateTime()) >= 0
						           && (diff < msecsPerDay / 1000)) {
			                      // Times are passed as epoch milliseconds.
			                      CalendarEntry entry = processDocument(
									       participantId,
									       doc,
									       startTime.toJavaDate().getTime(),
									       endTime.toJavaDate().getTime());
			                      if (entry != null) {
				                     // Entries are gathered in a HashSet, so the returned array
				                     // does not follow the view's order.
				                     entries.add(entry);
			                      }
				               }
				            } catch (NumberFormatException nfe) {
					           // A NumberFormatException from processDocument skips only this
					           // occurrence; the loop moves on to the next.
					           log("Number format exception for " + doc.getItemValueString("Subject"), Level.FINE);
				            }
				        } // end for each repeated meeting
					}
                } /* end if meeting type */
            } /* end if apptTypeValue not empty */
        }
        if (entries.size() > 0) {
			// Since the set is not empty, toArray returns a new array of exactly entries.size()
			// elements.
			result = entries.toArray(new CalendarEntry[1]);
        }
        return result;
  }

  /**
   * Initialize real connection to Lotus Notes for processing of documents
   * @throws Exception
   */
  public boolean openNotesSession() throws Exception {
	   // The method either returns true or throws.
	   boolean success = true;
		
	   // Set up the Notes thread before createSession is called.
	   NotesThread.sinitThread();
	    try {
		   // NotesThread.sinitThread must come before createSession; when creation fails, the
		   // finally block clears the session and calls stermThread to balance that init.
		   notesSession = NotesFactory.createSession();
        } catch (NotesException e) {
           success = false;
           // Maps the Notes error id to a CalendarException code: a locked ID file gives 6, a
           // wrong password gives 2, and anything else gives 4.
           switch(e.id) {
            case NOTES_ERR_ID_FILE_LOCKED:
                throw new CalendarException(e.text + " id: " + e.id, 6, e);
            case NOTES_ERR_WRONG_PASSWORD:
                throw new CalendarException(e.text + " id: " + e.id, 2, e);
            default:
                throw new CalendarException(e.text + " id: " + e.id, 4, e);
           }
        } /* end catch (NotesException e) */
        finally {
           if (success != true)
           {
        		notesSession = null;
        		NotesThread.stermThread();
           }
        }
        return success;
    }
    
   /**
    * Close the Notes session.
    */
   public boolean closeNotesSession() {
        // Always returns true. When no session exists it does nothing, including not calling
        // stermThread.
        boolean success = true;

        if (notesSession != null) {
           try {
              notesSession.recycle();
           }catch (NotesException e) {
              if (logger.isLoggable(Level.WARNING)) {
		         logger.log(Level.WARNING, "closeNotesSession: Exception recycling Notes session: " + e.toString());
              }
           } /* end catch (NotesException e) */
           finally {
        	  notesSession = null;
        	  // Placed in finally so the thread is terminated and the field cleared even if
        	  // recycle throws.
        	  NotesThread.stermThread();
           } /* end finally block */

        } /* end if notesSession != null */

        return success;
   }

    /**
     * Builds one entry for a single occurrence, with startTime and endTime in epoch milliseconds.
     * It returns null when the document has no APPTUNID item, and processDocs then drops that
     * occurrence.
     */
    private CalendarEntry processDocument(String participant, Document doc, long startTime, long endTime) throws NotesException {
    	log("Enter method processDocument in GetCalendar.class", Level.FINE);
    	  
    	String notificationText = null;
        log(participant + ", processDocument", Level.FINE);
         
        CalendarEntry entry = new CalendarEntry();
                  
                  
        entry.setDocumentId(doc.getNoteID());
        log("documentId = " + doc.getNoteID(), Level.FINE);
                  
        entry.setStatus("added");
   	    log("status = added", Level.FINE);
        
        entry.setType("meeting");
        log("type = meeting", Level.FINE);
        
		Vector apptTypeValue = doc.getItemValue("AppointmentType");
		if (apptTypeValue != null && !apptTypeValue.isEmpty()) {
            // parseInt can throw NumberFormatException, which processDocs catches for each
            // occurrence.
            int iCalItemValue = Integer.parseInt((String) apptTypeValue.firstElement());
            if (iCalItemValue == 0)
            {  // regular appointment isn't a meeting type...
                entry.setType("appt");
                log("type = appt", Level.FINE);
            }
        }  	

		boolean ifPrivateCalendarEntry = false;

        Vector v = doc.getItemValue("OrgConfidential");
        if (v != null && !v.isEmpty() && v.firstElement() instanceof String) {
			notificationText = (String) v.firstElement();
			// Notes stores these flags as the text "1"; any other text, or a non-text first value,
			// leaves the flag false.
			ifPrivateCalendarEntry = notificationText != null && notificationText.equals("1");
			entry.setConfidential(ifPrivateCalendarEntry);
			log("ifPrivateCalendarEntry = " + Boolean.toString(ifPrivateCalendarEntry), Level.FINE);
		}

		boolean markavailable = false;

        v = doc.getItemValue("BookFreeTime");
 	    if (v != null && !v.isEmpty() && v.firstElement() instanceof String) {
			notificationText = (String) v.firstElement();
			markavailable = notificationText != null && notificationText.equals("1");
			entry.setMarkavailable(markavailable );
			log("markavailable = " + Boolean.toString(markavailable), Level.FINE);
		}
			 	            
		boolean isaccepted  = false;

        v = doc.getItemValue("NoticeType");
		if (v != null && !v.isEmpty() && v.firstElement() instanceof String) {
			notificationText = (String) v.firstElement();
			if (notificationText != null)
			{
		   		entry.setNoticetype(notificationText);
			}
			// The raw NoticeType text is stored, and only "A" counts as accepted.
			isaccepted = notificationText != null && notificationText.equals("A");
			entry.setAccept(isaccepted );
			log("isaccepted = " + Boolean.toString(isaccepted), Level.FINE);
		}
			 	    	        
		boolean canalarm = false;

        v = doc.getItemValue("Alarms");
 	    if (v != null && !v.isEmpty() && v.firstElement() instanceof String) {
			notificationText = (String) v.firstElement();
			canalarm = notificationText != null && notificationText.equals("1");
			entry.enableAlarm(canalarm);
			log("canalarm = " + String.valueOf(canalarm), Level.FINE);
		}

		// check if meeting or appointment
		boolean draft = false;
		boolean ifmeeting = false;

		// True for every type except "0", since processDocument sets "appt" only for that value.
		ifmeeting = entry.getType().equalsIgnoreCase("meeting");
					
        boolean ifPostedDate = false;
        boolean ifBusyPriority = true;
        boolean ifRef = true;

        v = doc.getItemValue("PostedDate");
 	    if (v == null || v.isEmpty()) {
			ifPostedDate = false;
		} else {
			ifPostedDate = true;
		}
		log("hasPostedDate = " + String.valueOf(ifPostedDate), Level.FINE);

        v = doc.getItemValue("$BusyPriority");
		if (v == null || v.isEmpty()) {
			ifBusyPriority = false;
		}
		log("hasBusyPriority = " + String.valueOf(ifBusyPriority), Level.FINE);

        v = doc.getItemValue("$Ref");
        if (v == null || v.isEmpty()) {
			ifRef = false;
		}
		log("hasRef = " + String.valueOf(ifRef), Level.FINE);

		// only if ifmeeting
		if (ifmeeting) {
			// A meeting counts as a draft only when it has none of PostedDate, $BusyPriority and
			// $Ref; appointments are never drafts.
			if(!ifBusyPriority && !ifPostedDate && !ifRef)
			{
			    draft = true;
			}
		}
					 	    
		entry.setDraft(draft);
		log("isdraft = " + String.valueOf(draft), Level.FINE);

        entry.setParticipant(participant);
        entry.setStartTime(startTime);
		entry.setEndTime(endTime);

        //
        // parse location and subject and body fields for phone and passcode info
        //
        boolean foundStuff = false;
        // All of these fields could contain one-time meeting info
        String itemName[] = {"Location", "Subject", "Body"};
        PhoneNumberAndPasscodeParser parser = new PhoneNumberAndPasscodeParser();
		// The index i selects the setter: 0 is Location, 1 is Subject and 2 is Body. For a private
		// entry the location becomes empty and the subject becomes "Private", while the body text
		// is still stored and parsed.
		for (int i = 0; i < itemName.length; i++) {
			Item item = null;
			String itemStr = null;
			if ((item = doc.getFirstItem(itemName[i])) != null) {
				if (item instanceof RichTextItem) {
					itemStr = ((RichTextItem) item).getUnformattedText();
				} else {
					itemStr = item.getText();
				}
				switch (i) {
					case 0:
						entry.setLocation(ifPrivateCalendarEntry ? "" : itemStr);
						break;
					case 1:
						entry.setSubject(ifPrivateCalendarEntry ? "Private" : itemStr);
						break;
					case 2:
						entry.setBodyInfo(itemStr);
						break;
					default:
						break;
				}

				// The same parser instance gets each field in turn. The first field whose parse
				// returns true supplies the phone number and passcode, and later fields do not
				// overwrite them.
				boolean hasPhoneAndOrPasscode = parser.parse(itemStr);

				if (!foundStuff) {
				    foundStuff = hasPhoneAndOrPasscode;
					if (hasPhoneAndOrPasscode) {
						String[] phoneNumber = parser.getPhoneNumbers();
						// Only the first phone number found is kept.
						entry.setConferencePhonenumber(phoneNumber[0]);
						entry.setConferencePasscode(parser.getPasscode());
						log("PhoneNumber=" + phoneNumber[0] + ", Passcode=" + parser.getPasscode(), Level.FINE);
					}
				}
			}
		}

	   // The parser can mark the entry private after the fact, which overwrites any subject and
	   // location already set.
	   if (!ifPrivateCalendarEntry && parser.ifConfidential())
	   {
		   ifPrivateCalendarEntry = true;
		   entry.setSubject("Private");
		   entry.setLocation("");
	   }

		// One more check for parsed content -- if no single field gave phone number and passcode,
		// use what the parser collected over all fields
		if (!foundStuff && parser.isPhoneNumberKnown() != 0 && parser.isPasscodeKnown() != 0) {
			String[] phoneNumber = parser.getPhoneNumbers();
			entry.setConferencePhonenumber(phoneNumber[0]);
			entry.setConferencePasscode(parser.getPasscode());
			log("PhoneNumber=" + phoneNumber[0] + "/" + parser.isPhoneNumberKnown() + ", Passcode=" + parser.getPasscode() +
														"/" + parser.isPasscodeKnown(), Level.FINE);
		}

		Vector chairVector = doc.getItemValue("CHAIR");
        if (chairVector != null && !chairVector.isEmpty()) {
			String meetingchair = (String) chairVector.firstElement();
			log("Conference Chair: " + meetingchair, Level.FINE);
			//remove quote from full name if existing
			if (meetingchair.indexOf('\"') != -1 ) { 
				// With the quote as the only delimiter, the first token is the first stretch of
				// text with no quote in it; for example, "A B" <a@b> gives A B.
				StringTokenizer st=new StringTokenizer(meetingchair,"\"");
				meetingchair = st.nextToken();
			}
			entry.setChair(meetingchair);
		}
			 	      

		Vector uRLVector = doc.getItemValue("ApptUNIDURL");
        if (uRLVector != null && !uRLVector.isEmpty()) {
			String uRLValue = (String) uRLVector.firstElement();
			log("ApptUNIDURL: " + uRLValue, Level.FINE);
			entry.setMeetingURL(uRLValue);
		}
			 	    	      
			
      	boolean repeats = false;

        v = doc.getItemValue("Repeats");
		if (v != null && !v.isEmpty() && v.firstElement() instanceof String) {
			notificationText = (String) v.firstElement();
			repeats = notificationText != null && notificationText.equals("1");
			entry.setRepeats(repeats);
			log("repeats = " + Boolean.toString(repeats), Level.FINE);
		}

        Vector unidVector = doc.getItemValue("APPTUNID");
        if (unidVector != null && !unidVector.isEmpty()) {
			String uniquekeyValueString = (String) unidVector.firstElement();

            // The checksum covers start, end, subject, phone number and passcode. The GUID is
            // APPTUNID, then "?", then the checksum, so occurrences of one repeating document
            // differ in at least the start-time input.
            long msgSum = MeetingCheckSum.checkSum(startTime, endTime, entry.getSubject(),
                entry.getConfererencePhonenumber(), entry.getConferencePasscode());

			// add a checksum to the unique key
			entry.setGuid(uniquekeyValueString + CALENDAR_LOTUS_SEPERATOR + msgSum);
			  	
			String[] sRequiredInvitees = getList(doc, "REQUIREDATTENDEES");
			String[] sOptionalInvitees = getList(doc, "OPTIONALATTENDEES");

			int countOfInvitees = 0;
			if (sRequiredInvitees != null) countOfInvitees += sRequiredInvitees.length;
			if (sOptionalInvitees != null) countOfInvitees += sOptionalInvitees.length;
			
			// Only set invitees when there are fewer than 125 attendees
			if ((countOfInvitees > 0) && (countOfInvitees < 125)) {
		 		entry.setRequiredInvitees(sRequiredInvitees);
				entry.setOptionalInvitees(sOptionalInvitees);
			
				// For each of the two lists above, look up the full names in 'Recipients'
				// and use them where one matches.
				String[] sRecipients = getList(doc, "Recipients");
			
				// Without a Recipients field, take the SendTo and CopyTo lists instead
				if (sRecipients == null) {
					String[] sSendTo = getList(doc, "SendTo");
					entry.setFRequiredInvitees(sSendTo);
					String[] sCopyTo = getList(doc, "CopyTo");
					entry.setFOptionalInvitees(sCopyTo);
				} else {
					// Each required invitee is replaced by the first Recipients entry whose
					// beautified form equals it, and is otherwise kept as is. For example, invitee
					// "A B/Org" matches recipient "CN=A B/O=Org" and is replaced by that full
					// form.
					if (sRequiredInvitees != null) {
					    String[] newInvitees = new String[sRequiredInvitees.length];
				        for (int i=0; i<sRequiredInvitees.length; i++) {
					        newInvitees[i] = sRequiredInvitees[i];
					        for (int j=0; j<sRecipients.length; j++) {
					 	        if (beautifyContactId(sRecipients[j]).equals(sRequiredInvitees[i])) {
						            newInvitees[i] = sRecipients[j];
					 	            break;
					 	        }
					        }
				        }
					entry.setFRequiredInvitees(newInvitees);
					}
					if (sOptionalInvitees != null) {
					    String[] newInvitees = new String[sOptionalInvitees.length];
				        for (int i=0; i<sOptionalInvitees.length; i++) {
					        newInvitees[i] = sOptionalInvitees[i];
					        for (int j=0; j<sRecipients.length; j++) {
					 	        if (beautifyContactId(sRecipients[j]).equals(sOptionalInvitees[i])) {
						            newInvitees[i] = sRecipients[j];
					 	            break;
					 	        }
					        }
				        }
					entry.setFOptionalInvitees(newInvitees);
					}
				}
			}
			log(entry.toString(), Level.FINE);
			return entry;
         }
         log("Meeting has no unid", Level.FINE);
         return null;
    }
    
    /**
     * Returns null when the item is missing or empty; otherwise it returns every value cast to
     * String, in order.
     */
    private String[] getList(Document doc, String itemName) throws NotesException {
	     String[] list = null;
	     Vector itemValue = null;
	
	     itemValue = doc.getItemValue(itemName);
	     if (itemValue != null && !itemValue.isEmpty() && itemValue.size() > 0) {
	         list = new String[itemValue.size()];
	         for (int i = 0; i < itemValue.size(); i++) {
	            list[i] = (String) itemValue.elementAt(i);
	         }
      	 }
	
      	return list;
     }

    /**
     * Shortens only names that start with "cn=" or "uid=" in any case. It splits on '/' and ',',
     * keeps the text after the first '=' of each part, and joins the parts with '/'. For example,
     * "CN=A B/OU=X/O=Org" gives "A B/X/Org". A part with no '=' is kept whole, because indexOf
     * returns -1 and substring(0) is used.
     */
    private static String beautifyContactId(String contactId) {
        if (contactId == null) {
            return null;
        }
        // if it looks like an LDAP string, keep only the value of each part, joined by "/"
        if (contactId.toLowerCase().indexOf("cn=") == 0 || contactId.toLowerCase().indexOf("uid=") == 0) {
            StringTokenizer st = new StringTokenizer(contactId, "/,");
            StringBuffer rtnVal = new StringBuffer();
            while (st.hasMoreTokens()) {
                String section = st.nextToken();
                rtnVal.append(section.substring(section.indexOf("=")+1));
                if (st.hasMoreTokens()) {
                    rtnVal.append("/");
                }
            }
            return rtnVal.toString();
        }
        return contactId;
    }
    
    private static void log(String logText, Level level) {
	}
    
    /**
     * Null until a sync has opened the mail database; after that it holds that database's
     * last-modified time.
     */
    public Date getLastMod()
    {
    	return lastModified;
    }

}
