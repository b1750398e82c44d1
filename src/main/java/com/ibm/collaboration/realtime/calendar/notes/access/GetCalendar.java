/*
 * Runs as a command-line tool that opens a Notes session with a given password and works on the
 * current user's mail database. main picks one of three commands from args[1]: export calendar
 * entries for a span of days as an XML file, copy one named attachment of a document into a
 * folder, or copy all of a document's attachments. Every task opens the shared static session
 * first and closes it in a finally block, so one task runs per process. The calendar export goes
 * getCalendar, then processDocs, then processDocument and its helpers, and log text builds up in a
 * static buffer.
 */
package com.ibm.collaboration.realtime.calendar.notes.access;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.exception.CalendarException;
import com.ibm.collaboration.realtime.calendar.common.utils.MeetingCheckSum;
import com.ibm.collaboration.realtime.calendar.common.utils.PhoneNumberAndPasscodeParser;
import com.ibm.collaboration.realtime.calendar.common.utils.XmlCEAttribs;
import com.ibm.collaboration.realtime.calendar.common.utils.XmlCEGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.View;

public class GetCalendar {
	private static final String NOTES_DIRECTORY = "notesDirectory";
	private static final String COMMAND_GET_CALENDAR = "getCalendar";
	private static final String COMMAND_GET_CALENDAR_FILE = "getCalendarFile";
	private static final String COMMAND_GET_ALL_CALENDAR_FILES = "getAllCalendarFiles";
	/**
	 * Printed on stdout in place of a file path when no XML file was written, so the calling
	 * process can tell failure from a path.
	 */
	private static final String NORETURNFILE = "<nofile>";

	/*
	 * Message levels passed to log(); the level is currently not used to
	 * filter messages.
	 */
	public class Level {
		final int value;

		public Level(int v) {
			value = v;
		} // public Level

		/**
		 * Callers pass these int constants straight to log(String, int); no Level objects are
		 * created in this class.
		 */
		public static final int WARNING = 1;
		public static final int FINE = 2;
	} // public class Level
	/**
	 * Set by openNotesSession and cleared by closeNotesSession; every task reaches the Notes
	 * session through this one static field.
	 */
	private static Session notesSession = null;
	/**
	 * 86,400,000 ms; processDocs divides it by 1000 to get 86,400 seconds, the unit that
	 * DateTime.timeDifference returns.
	 */
	private static final long msecsPerDay = 1000 * 60 * 60 * 24;
	private final String password;
	private final String participantId;
	/**
	 * Number of days to export, starting at today's local midnight; the first constructor keeps it
	 * within 1..7.
	 */
	private int range;
	/**
	 * Stays null until getCalendar opens the mail database and records its last-modified time;
	 * main writes it into the XML root attribute.
	 */
	private Date lastMod;
	/**
	 * Created only by the getCalendar command, so log discards messages in the other two commands.
	 */
	private static StringBuffer logMessages = null;
	/**
	 * Notes error ids that openNotesSession turns into CalendarException codes 6 and 2 (locked id
	 * file and wrong password).
	 */
	public static final int NOTES_ERR_WRONG_PASSWORD = 6408;
	public static final int NOTES_ERR_ID_FILE_LOCKED = 6022;

	/**
	 * Any range outside 1..7 falls back to 2, so 0 or 10 both give a two-day window.
	 */
	public GetCalendar(String password, String participantId, Integer range) {
		this.password = password;
		this.participantId = participantId;
		this.range = range.intValue();
		if (this.range < 1 || this.range > 7)
			this.range = 2;
	}

	/**
	 * Only the password and participant are kept; the document id and paths are passed again to
	 * the save methods, so range and lastMod keep their defaults.
	 */
	public GetCalendar(String password, String participantId, String documentId, String savedPath) {
		this.password = password;
		this.participantId = participantId;
	}

	public GetCalendar(String password, String participantId, String documentId, String fileName, String savedPath) {
		this.password = password;
		this.participantId = participantId;
	}

	/**
	 * Add a directory to the library path in JVM.
	 *
	 * @param path
	 *            the path added
	 */
	private static void setJavaLibPath(String path) {
		// Appends ";" + path + ";" to the current value, so the separator is ';' on every
		// platform.
		String javaLibraryPath = System.getProperty("java.library.path");
		System.setProperty("java.library.path", javaLibraryPath + ";" + path + ";");
	} // private static void setJavaLibPath

	/**
	 * args[0] is the Notes directory and args[1] is the command; an unknown command reaches
	 * System.exit(0) without doing anything.
	 */
	public static void main(String[] args) {
		if (args[1].equals(COMMAND_GET_CALENDAR)) {
			// The buffer is created before argument checks so that the usage text logged below can
			// be printed.
			logMessages = new StringBuffer(); // initialize for output return

			/*
			 * command line
			 * 
			 * notesDirectory getCalendar password participantId range
			 * [dateStamp]
			 */
			if (args.length != 5 && args.length != 6) {
				// A wrong argument count prints the no-file marker and the usage text, then exits
				// with -1.
				log(NOTES_DIRECTORY + " " + COMMAND_GET_CALENDAR + " password participantId range", Level.WARNING);
				System.out.println(NORETURNFILE);
				System.out.println(logMessages.toString());
				System.exit(-1);
				return;
			}

			String pw = args[2];

			// password may be encrypted
			if (pw.charAt(0) == '~') {
				pw = dencrypt(pw.substring(1));
			}

			// Runs before any Notes call, because the session is opened inside the task.
			setJavaLibPath(args[0]);

			try {
				GetCalendar task = new GetCalendar(pw, args[3], new Integer(args[4]));

				// get the list of calendar entries
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");

				Date date = null;
				// The optional stamp is meant to be a lastMod value returned earlier; when it
				// equals the database's last-modified time, getCalendar returns null and only the
				// empty root element is written.
				if (args.length == 6)
					date = sdf.parse(args[5]);

				CalendarEntry[] entrys = task.getCalendar(date);

				StringBuffer sb = new StringBuffer();
				XmlCEGenerator xmlGen = new XmlCEGenerator(sb, 4, true);

				String lastMod;
				XmlCEAttribs attb = new XmlCEAttribs();
				// lastMod is written even when there are no entries, so the caller always gets a
				// stamp to send back next time.
				lastMod = sdf.format(task.getLastMod());
				attb.put("lastMod", lastMod);

				xmlGen.addElement("calendarentrys", attb, false);

				if (entrys != null) {
					for (int i = 0; i < entrys.length; i++) {
						entrys[i].toXMLString(xmlGen, sb);
					}
				}

				xmlGen.endElement("calendarentrys");
				xmlGen.close();

				// Returns null when the file could not be written, which prints the no-file
				// marker.
				String filename = saveToFile(sb.toString());

				if (filename == null)
					System.out.println(NORETURNFILE); // no file at all
				else
					System.out.println(filename);
			} catch (CalendarException e) {
				// The error code of the CalendarException becomes the exit code, after the marker
				// and the collected log text are printed.
				System.out.println(NORETURNFILE); // no file at all
				log("CalendarException caught: " + e.getMessage(), Level.FINE);
				for (int i = 0; i < e.getStackTrace().length; i++) {
					log(e.getStackTrace()[i].toString(), Level.FINE);
				}
				System.out.println(logMessages.toString());
				System.exit(e.getErrorCode());
			} catch (Throwable e) {
				// Any other failure is reported the same way but exits with -1.
				System.out.println(NORETURNFILE); // no file at all
				log("Exception caught: " + e.getMessage(), Level.FINE);
				for (int i = 0; i < e.getStackTrace().length; i++) {
					log(e.getStackTrace()[i].toString(), Level.FINE);
				}
				System.out.println(logMessages.toString());
				System.exit(-1);
			}
		} // if (args[1].equals("getCalendar"))
		else if (args[1].equals(COMMAND_GET_ALL_CALENDAR_FILES)) {
			/*
			 * command line
			 * 
			 * notesDirectory getAllCalendarFiles password participantId
			 * documentId savedPath
			 */

			if (args.length != 6) {
				// logMessages is null in this branch, so this usage text is dropped and main
				// returns without printing anything.
				log(NOTES_DIRECTORY + " " + COMMAND_GET_ALL_CALENDAR_FILES + " password participantId documentId savedPath",
						Level.WARNING);
				return;
			}
			setJavaLibPath(args[0]);

			String pw = args[2];
			if (pw.charAt(0) == '~') {
				pw = dencrypt(pw.substring(1));
			}

			try {
				// The constructor ignores the document id and path; saveAllAttachedFile receives
				// them directly.
				GetCalendar task = new GetCalendar(pw, args[3], args[4], args[5]);
				task.saveAllAttachedFile(args[4], args[5]);
			} // try
			catch (CalendarException e) {
				// the error code of the exception is the exit code
				System.exit(e.getErrorCode());
			} // catch
			catch (Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			} // catch
		} // else if (args[1].equals("getAllCalendarFiles"))
		else if (args[1].equals(COMMAND_GET_CALENDAR_FILE)) {
			/*
			 * command line
			 * 
			 * notesDirectory getCalendarFile password participantId
			 * documentId fileName savedPath
			 */
			if (args.length != 7) {
				log("notesDirectory getCalendarFile password participantId documentId fileName savedPath", Level.WARNING);
				return;
			}

			setJavaLibPath(args[0]);

			String pw = args[2];

			// password may be encrypted
			if (pw.charAt(0) == '~') {
				pw = dencrypt(pw.substring(1));
			} // if

			try {
				// Arguments 4 to 6 are the document id, the attachment name and the target folder.
				GetCalendar task = new GetCalendar(pw, args[3], args[4], args[5], args[6]);
				task.saveAttachedFile(args[4], args[5], args[6]);
			} // try
			catch (CalendarException e) {
				// the error code of the exception is the exit code
				System.exit(e.getErrorCode());
			} // catch
			catch (Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			} // catch
		} // else if (args[1].equals("getCalendarFile"))

		// Reached after any branch that finishes without calling exit itself, including an unknown
		// command.
		System.exit(0);
	} // public static void main

	private static String saveToFile(String strContents) {
		// Name is the home directory plus the current time in milliseconds plus "cal.xml", for
		// example 1700000000000cal.xml, so runs do not overwrite each other unless they start in
		// the same millisecond.
		String strFile = System.getProperty("user.home") + File.separator + System.currentTimeMillis() + "cal.xml";

		OutputStream os = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		PrintWriter out = null;

		// PrintWriter keeps write errors to itself, so the catch mainly covers failures to open
		// the file or set up the UTF-8 writer.
		try {
			os = new FileOutputStream(strFile);
			osw = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(osw);
			out = new PrintWriter(bw);

			out.write(strContents);
		} catch (Exception e) {
			log("cannot write to file=" + strFile, Level.WARNING);

			strFile = null;
		} finally {
			// Closing the PrintWriter already closes the writers under it; the later closes repeat
			// that for streams created before a failure.
			try {
				if (out != null)
					out.close();
				if (bw != null)
					bw.close();
				if (osw != null)
					osw.close();
				if (os != null)
					os.close();
			} catch (Exception e1) // do nothing
			{
			}
		}

		return strFile;
	}

	/**
	 * Searches the Location, Subject and Body items for a rich-text item that has an embedded
	 * object with the given name, and writes each matching attachment byte by byte into savedPath.
	 * A name that resolves outside savedPath aborts with an IOException. Session failures come out
	 * of openNotesSession as CalendarException.
	 */
	public void saveAttachedFile(String documentId, String fileName, String savedPath) throws Throwable {
		// The trailing separator is needed because fileInFolder joins the folder and the name by
		// plain concatenation.
		if (!savedPath.endsWith(File.separator))
			savedPath += File.separator;

		File attachedFile = null;
		Database db = null;
		try {
			// openNotesSession either returns true or throws, so its CalendarException propagates
			// to main as the exit code.
			if (!openNotesSession(password)) {
				if (db == null)
					throw new CalendarException("Db did not open", 6);
				else
					throw new CalendarException("Db was not ready", 6);
			}
			log("openNotesSession complete", Level.FINE);
			DbDirectory dir = notesSession.getDbDirectory(null);
			db = dir.openMailDatabase();
			if (db != null && db.isOpen()) {
				Document doc = db.getDocumentByID(documentId);
				String[] docItemNames = { "Location", "Subject", "Body" };

				for (int nthItem = 0; nthItem < docItemNames.length; nthItem++) {
					Item item = null;

					if ((item = doc.getFirstItem(docItemNames[nthItem])) != null) {
						if (item instanceof RichTextItem) {
							RichTextItem body = (RichTextItem) item;
							EmbeddedObject eo;
							eo = body.getEmbeddedObject(fileName);
							if (eo.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
								// Rejects names such as "../x" that would resolve above the target
								// folder.
								attachedFile = fileInFolder(savedPath, fileName);
								if (attachedFile == null)
									throw new IOException("Attachment name is outside of " + savedPath + ": " + fileName);
								InputStream is = eo.getInputStream();
								FileOutputStream fos = new FileOutputStream(attachedFile);
								int byteRead = 0;
								while ((byteRead = is.read()) != -1) {
									fos.write(byteRead);
								}
							}
						}
					} // if
				}

			}
		} finally {
			// Runs on success and on every exception, ending the session and the Notes thread.
			closeNotesSession();
		}
	}

	/**
	 * Copies every file attachment from the Location, Subject and Body rich-text items into
	 * savedPath; an attachment whose name leads outside the folder is skipped instead of ending
	 * the run.
	 */
	public void saveAllAttachedFile(String documentId, String savedPath) throws Throwable {
		if (!savedPath.endsWith(File.separator))
			savedPath += File.separator;

		Database db = null;
		try {
			if (!openNotesSession(password)) {
				if (db == null)
					throw new CalendarException("Db did not open", 6);
				else
					throw new CalendarException("Db was not ready", 6);
			}
			DbDirectory dir = notesSession.getDbDirectory(null);
			db = dir.openMailDatabase();
			if (db != null && db.isOpen()) {
				Document doc = db.getDocumentByID(documentId);
				String[] docItemNames = { "Location", "Subject", "Body" };

				for (int nthItem = 0; nthItem < docItemNames.length; nthItem++) {
					Item item = null;

					if ((item = doc.getFirstItem(docItemNames[nthItem])) != null) {
						if (item instanceof RichTextItem) {
							RichTextItem body = (RichTextItem) item;
							Vector v = body.getEmbeddedObjects();
							Enumeration e = v.elements();
							while (e.hasMoreElements()) {
								EmbeddedObject eo = (EmbeddedObject) e.nextElement();
								if (eo.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
									// A null result means the name is null or resolves outside
									// savedPath; that attachment is skipped.
									File l_file = fileInFolder(savedPath, eo.getName());
									if (l_file == null)
										continue;
									InputStream is = eo.getInputStream();
									FileOutputStream fos = new FileOutputStream(l_file);
									int byteRead = 0;

									while ((byteRead = is.read()) != -1) {
										fos.write(byteRead);
									} // while
								}
							}
						}
					} // if
				}

			}
		} finally {
			closeNotesSession();
		}
	} // public void saveAllAttachedFile

	/**
	 * Returns the file for the given name within the folder, or null if the
	 * name leads outside of that folder.
	 */
	private static File fileInFolder(String savedPath, String name) throws IOException {
		if (name == null)
			return null;
		File base = new File(savedPath).getCanonicalFile();
		File target = new File(savedPath + name).getCanonicalFile();
		for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base))
				return target;
		}
		return null;
	}

	/**
	 * Opens the session and the mail database, and records its last-modified time for getLastMod.
	 * It then reads the "($Calendar)" view for the window from today's local midnight through
	 * range days later. Returns null when the stamp matches or the view yields no collection, and
	 * an empty array when nothing qualifies. A NotesException is rethrown as CalendarException
	 * with code 6.
	 */
	public CalendarEntry[] getCalendar(Date date) throws Throwable {
		CalendarEntry[] ces = null;
		Database db = null;

		try {
			if (!openNotesSession(password)) {
				if (db == null)
					throw new CalendarException("Db did not open", 6);
				else
					throw new CalendarException("Db was not ready", 6);
			}

			DbDirectory dir = notesSession.getDbDirectory(null);
			db = dir.openMailDatabase();
			if (db != null && db.isOpen()) {
				log("openMailDatabase successful", Level.FINE);

				// check the last modification date!
				DateTime lastModified = db.getLastModified();

				setLastMod(lastModified.toJavaDate());

				DateTime syncDate = null;
				if (date != null)
					syncDate = notesSession.createDateTime(date);

				// A difference of 0 seconds means nothing changed since the caller's stamp, so the
				// scan is skipped.
				if (syncDate == null || lastModified.timeDifference(syncDate) != 0) {
					TimeZone calTZ = TimeZone.getDefault();
					GregorianCalendar startDay = new GregorianCalendar(calTZ);
					startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), startDay.get(Calendar.DAY_OF_MONTH),
							0, 0, 0);

					GregorianCalendar endDay = new GregorianCalendar(calTZ);
					endDay.setTime(startDay.getTime());
					// With range 2, the window runs from today's midnight to midnight two days
					// later.
					endDay.add(Calendar.DATE, range);

					// This local variable shadows the day-count field; from here on, range is the
					// Notes DateRange.
					DateRange range = notesSession.createDateRange(startDay.getTime(), endDay.getTime());

					DocumentCollection docs = null;
					View view = db.getView("($Calendar)");
					// Looking up by a DateRange key returns the view documents whose key time
					// falls inside the range.
					docs = view.getAllDocumentsByKey(range);

					if (docs != null) {
						log("document count: " + docs.getCount(), Level.FINE);
						ces = processDocs(docs, range);
						// Recycling frees the back-end Notes objects before the session is closed.
						docs.recycle();
					} // docs

					range.recycle();
				} // syncDate
			} // doc db
		} catch (NotesException e) {
			throw new CalendarException(e.getLocalizedMessage(), 6);
		} finally {
			// The database is recycled before closeNotesSession ends the session it belongs to.
			if (notesSession != null && db != null) {
				try {
					db.recycle();
					db = null;
				} // try
				catch (NotesException nex) {
					log("NotesMining.mineCalendar, Exception recycling DB: " + nex.toString(), Level.WARNING);
				} // catch
			} // if

			closeNotesSession();
		} // finally

		return ces;
	} // public CalendarEntry[] getCalendar()

	private void setLastMod(Date lastModified) {
		lastMod = lastModified;
	}

	/**
	 * Walks the collection and handles only documents whose AppointmentType is "0" or "3". Their
	 * StartDateTime and EndDateTime values are read as parallel lists, one pair per occurrence,
	 * and a document is skipped when the two lists differ in length. Entries go into a HashSet, so
	 * entries that are equal under CalendarEntry.equals are kept once. Returns an empty array,
	 * never null.
	 */
	private CalendarEntry[] processDocs(DocumentCollection docs, DateRange range) throws NotesException, IOException {
		CalendarEntry[] ces = new CalendarEntry[0];
		HashSet calendarEntries = new HashSet();
		Document doc = docs.getFirstDocument();
		String apptType;
		Vector vType;

		while (doc != null) {
			vType = doc.getItemValue("AppointmentType");
			if (vType != null && !vType.isEmpty()) {
				apptType = (String) vType.firstElement();

				if (apptType.equals("0") || apptType.equals("3")) {
					Vector vsdt = doc.getItemValue("StartDateTime");
					Vector vedt = doc.getItemValue("EndDateTime");
					if (vsdt.size() == vedt.size()) {
						int vsdtSize = vsdt.size();
						for (int i = 0; i < vsdtSize; i++) {
							try {
								DateTime eventSDT = (DateTime) vsdt.elementAt(i);
								DateTime eventEDT = (DateTime) vedt.elementAt(i);
								// timeDifference gives seconds, end minus start.
								long eventDuration = eventEDT.timeDifference(eventSDT);
								// An occurrence is kept only if its start lies inside the range
								// (both ends inclusive), its end is not before the range start,
								// and it lasts less than a day (timeDifference is in seconds).
								if ((eventSDT.timeDifference(range.getStartDateTime()) >= 0 &&
									 eventSDT.timeDifference(range.getEndDateTime()) <= 0) &&
									eventEDT.timeDifference(range.getStartDateTime()) >= 0 &&
									eventDuration < msecsPerDay / 1000) {
									// A 09:00–10:00 occurrence lasts 3600 seconds, under 86400,
									// and is kept; an occurrence lasting exactly 24 hours gives
									// 86400 and is dropped.
									CalendarEntry ce = processDocument(participantId, doc, eventSDT.toJavaDate().getTime(),
											eventEDT.toJavaDate().getTime());
									if (ce != null)
										calendarEntries.add(ce);
								} // if eventStartTime
							} // try
							catch (NumberFormatException numEx) {
								// Integer.parseInt of AppointmentType inside processDocument can
								// throw this; only that occurrence is lost, and the loop goes on.
								log("Number format exception for " + doc.getItemValueString("Subject"), Level.FINE);
							} // catch
						} // for
					} // if vsdt.size()
				} // if apptType
			} // if vType.isEmpty
			doc = docs.getNextDocument();
		} // while

		if (calendarEntries.size() > 0)
			ces = (CalendarEntry[]) calendarEntries.toArray(new CalendarEntry[1]);

		return ces;
	} // private CalendarEntry[] processDocs

	/**
	 * Attaches the calling thread to Notes, then creates a local session with null server and user
	 * and the given password. On failure it clears the session, ends the thread and throws
	 * CalendarException with code 2 for a wrong password, 6 for a locked id file or 4 for anything
	 * else. Each successful call must be paired with closeNotesSession.
	 */
	public boolean openNotesSession(String password) throws Throwable // Opens
																	  // Notes
																	  // session
	{
		boolean ok = true;
		String nullString = null;

		NotesThread.sinitThread();
		try {
			notesSession = NotesFactory.createSession(nullString, nullString, password);
		} // try
		catch (NotesException nex) {
			ok = false;
			switch (nex.id) {
			case NOTES_ERR_WRONG_PASSWORD:
				throw new CalendarException(nex.text + " id: " + nex.id, 2, nex);

			case NOTES_ERR_ID_FILE_LOCKED:
				throw new CalendarException(nex.text + " id: " + nex.id, 6, nex);

			default:
				throw new CalendarException(nex.text + " id: " + nex.id, 4, nex);
			} // switch (nex.id)

		} // catch
		finally {

			if (!ok) {
				notesSession = null;
				NotesThread.stermThread();
			} // if
		} // finally

		return ok;
	} // public boolean openNotesSession(String password)

	/**
	 * Recycles the session and ends the Notes thread; it does nothing when no session is open, and
	 * it returns true in every case.
	 */
	public boolean closeNotesSession() // Closes Notes session
	{
		boolean ok = true;

		if (notesSession != null) {
			try {
				notesSession.recycle();
			} // try
			catch (NotesException nex) {
				log("closeNotesSession: Exception recycling Notes session: " + nex.toString(), Level.WARNING);
			} // catch
			finally {
				notesSession = null;
				NotesThread.stermThread();
			} // finally
		} // if

		return ok;
	} // public boolean closeNotesSession()

	// processes doc info for that doc
	private CalendarEntry processDocument(String participantId, Document doc, long eventSDT, long eventEDT) throws NotesException,
			IOException {
		log("Enter method processDocument in GetCalendar.class", Level.FINE);

		Vector v = null;

		log(participantId + ", processDocument", Level.FINE);
		CalendarEntry ce = new CalendarEntry();

		ce.setDocumentId(doc.getNoteID());
		log("documentId = " + doc.getNoteID(), Level.FINE);

		ce.setStatus("added");
		log("status = added", Level.FINE);

		ce.setType("meeting");
		log("type = meeting", Level.FINE);
		v = doc.getItemValue("AppointmentType");

		if (v != null && !v.isEmpty()) {
			// AppointmentType "0" makes the entry an appt; "3" and any other value leave it a
			// meeting.
			int apptType = Integer.parseInt((String) v.firstElement());
			if (apptType == 0) {
				ce.setType("appt");
				log("type = appt", Level.FINE);
			}
		}

		/* ---check if confidential---- */
		boolean ifPrivateCalendarEntry = false;
		v = doc.getItemValue("OrgConfidential");
		if (v != null && !v.isEmpty()) {
			Object itemValue = v.firstElement();
			// Each flag is set only when the item's first value is a String; otherwise the entry
			// keeps the CalendarEntry default.
			if (itemValue instanceof String) {
				String sVal = (String) v.firstElement();

				ifPrivateCalendarEntry = sVal != null && sVal.equals("1");

				ce.setConfidential(ifPrivateCalendarEntry);
				log("ifPrivateCalendarEntry = " + ifPrivateCalendarEntry, Level.FINE);
			}
		}

		/* ---check if free time---- */
		boolean markavailable = false;
		v = doc.getItemValue("BookFreeTime");
		if (v != null && !v.isEmpty()) {
			Object itemValue = v.firstElement();
			if (itemValue instanceof String) {
				String sVal = (String) v.firstElement();

				markavailable = sVal != null && sVal.equals("1");

				ce.setMarkavailable(markavailable);
				log("markavailable = " + markavailable, Level.FINE);
			}
		}

		/* ---check notice type---- */
		boolean isaccepted = false;
		v = doc.getItemValue("NoticeType");
		if (v != null && !v.isEmpty()) {
			Object itemValue = v.firstElement();
			if (itemValue instanceof String) {
				String sVal = (String) v.firstElement();

				// NoticeType is stored as read; only "A" counts as accepted.
				if (sVal != null)
					ce.setNoticetype(sVal);

				isaccepted = sVal != null && sVal.equals("A");

				ce.setAccept(isaccepted);
				log("isaccepted = " + isaccepted, Level.FINE);
			}
		}

		/* ---check if alarm is enabled---- */
		boolean canalarm = false;
		v = doc.getItemValue("Alarms");
		if (v != null && !v.isEmpty()) {
			Object itemValue = v.firstElement();
			if (itemValue instanceof String) {
				String sVal = (String) v.firstElement();

				canalarm = sVal != null && sVal.equals("1");

				ce.enableAlarm(canalarm);
				log("canalarm = " + String.valueOf(canalarm), Level.FINE);
			}
		}

		/* ---check if it is draft----- */
		boolean isdraft = false;
		boolean isMeeting = ce.getType().equalsIgnoreCase("meeting");
		boolean hasPostedDate = true;
		boolean hasBusyPriority = true;
		boolean hasRef = true;
		v = doc.getItemValue("PostedDate");
		if ((v == null || v.isEmpty()))
			hasPostedDate = false;
		log("hasPostedDate = " + String.valueOf(hasPostedDate), Level.FINE);

		v = doc.getItemValue("$BusyPriority");
		if (v == null || v.isEmpty())
			hasBusyPriority = false;
		log("hasBusyPriority = " + String.valueOf(hasBusyPriority), Level.FINE);

		v = doc.getItemValue("$Ref");
		if (v == null || v.isEmpty())
			hasRef = false;
		log("hasRef = " + String.valueOf(hasRef), Level.FINE);

		// A meeting with none of PostedDate, $BusyPriority or $Ref is a draft; an appt is never a
		// draft.
		if (isMeeting && (!hasBusyPriority && !hasPostedDate && !hasRef)) {
			isdraft = true;
		}

		ce.setDraft(isdraft);
		log("isdraft = " + String.valueOf(isdraft), Level.FINE);

		ce.setParticipant(participantId);

		ce.setStartTime(eventSDT);
		ce.setEndTime(eventEDT);

		boolean bPPFound = false;
		String[] docItemNames = { "Location", "Subject", "Body" };
		PhoneNumberAndPasscodeParser pnpp = new PhoneNumberAndPasscodeParser();

		// Order matters: index 0 is Location, 1 is Subject and 2 is Body, matching the switch
		// below.
		for (int nthItem = 0; nthItem < docItemNames.length; nthItem++) {
			Item item = null;
			String itemValueString = null;

			if ((item = doc.getFirstItem(docItemNames[nthItem])) != null) {
				if (item instanceof RichTextItem) {
					itemValueString = ((RichTextItem) item).getUnformattedText();
					// If the rich text has no plain text, the item's text rendering is used
					// instead.
					if (itemValueString == null || itemValueString.equals(""))
						itemValueString = item.getText();

					// Rich-text items also add their attachments' names and sizes to the entry.
					processAttacheFileApi((RichTextItem) item, ce);
				} // if (item instanceof RichTextItem)
				else {
					itemValueString = item.getText();
				} // else
				switch (nthItem) {
				case 0:
					// For confidential entries the location is blanked and the subject becomes
					// "Private", but the body is kept.
					ce.setLocation(ifPrivateCalendarEntry ? "" : itemValueString);
					break;

				case 1:
					ce.setSubject(ifPrivateCalendarEntry ? "Private" : itemValueString);
					break;

				case 2:
					ce.setBodyInfo(itemValueString);
					break;

				default:
					break;

				}
				// One parser is reused for all three items; the first item that parses
				// successfully supplies the phone number and passcode, so a number in Location
				// wins over one in Subject.
				boolean bPPForDocITem = pnpp.parse(itemValueString);
				if (!bPPFound) {
					bPPFound = bPPForDocITem;
					if (bPPForDocITem) {
						String[] allPhoneNumbers = pnpp.getPhoneNumbers();
						// Only the first of the parsed phone numbers is stored.
						ce.setConferencePhonenumber(allPhoneNumbers[0]);
						ce.setConferencePasscode(pnpp.getPasscode());
						log("PhoneNumber=" + allPhoneNumbers[0] + ", Passcode=" + pnpp.getPasscode(), Level.FINE);
					}
				}
			} // item != null
		} // nthItem

		// The parser can also mark the entry private after all items are read, which blanks the
		// location and sets the subject to "Private".
		if (!ifPrivateCalendarEntry && pnpp.ifConfidential()) {
			ifPrivateCalendarEntry = true;
			ce.setSubject("Private");
			ce.setLocation("");
		}

		// Fallback when no single item parsed successfully but the parser's isPhoneNumberKnown and
		// isPasscodeKnown both report nonzero.
		if (!bPPFound && pnpp.isPhoneNumberKnown() != 0 && pnpp.isPasscodeKnown() != 0) {
			String[] allPhoneNumbers = pnpp.getPhoneNumbers();
			ce.setConferencePhonenumber(allPhoneNumbers[0]);
			ce.setConferencePasscode(pnpp.getPasscode());
			log("PhoneNumber=" + allPhoneNumbers[0] + "/" + pnpp.isPhoneNumberKnown() + ", Passcode=" + pnpp.getPasscode()
					+ "/" + pnpp.isPasscodeKnown(), Level.FINE);
		}

		v = doc.getItemValue("CHAIR");
		if (v != null && !v.isEmpty()) {
			String chair = (String) v.firstElement();
			log("Conference Chair: " + chair, Level.FINE);
			// StringTokenizer skips leading quotes, so '"Team Lead" <tl>' becomes Team Lead; with
			// no quote the value is kept whole.
			if (chair.indexOf('\"') != -1) {
				StringTokenizer st = new StringTokenizer(chair, "\"");
				chair = st.nextToken();
			} // if
			ce.setChair(chair);
		}

		v = doc.getItemValue("ApptUNIDURL");
		if (v != null && !v.isEmpty()) {
			String url = (String) v.firstElement();
			log("ApptUNIDURL: " + url, Level.FINE);

			ce.setMeetingURL(url);
		}

		v = doc.getItemValue("Repeats");
		if (v != null && !v.isEmpty()) {
			Object itemValue = v.firstElement();
			if (itemValue instanceof String) {
				String sVal = (String) v.firstElement();

				boolean bRepeats = sVal != null && sVal.equals("1");
				ce.setRepeats(bRepeats);
				log("repeats = " + bRepeats, Level.FINE);
			}
		}

		v = doc.getItemValue("APPTUNID");

		if (v != null && !v.isEmpty()) {
			// The GUID is APPTUNID plus "?" plus a checksum of the times, subject, phone number
			// and passcode, so a changed time or subject gives a new GUID; the subject here may
			// already be "Private".
			long checkSum = MeetingCheckSum.checkSum(eventSDT, eventEDT, ce.getSubject(), ce.getConfererencePhonenumber(),
					ce.getConferencePasscode());

			String apptunid = ((String) v.firstElement()) + "?" + checkSum;

			ce.setGuid(apptunid);

			String[] strReq = getList(doc, "REQUIREDATTENDEES");
			String[] strOpt = getList(doc, "OPTIONALATTENDEES");
			int cnt = 0;
			if (strReq != null)
				cnt += strReq.length;

			if (strOpt != null)
				cnt += strOpt.length;

			// Invitee lists are set only when required plus optional attendees number 1 to 124;
			// with 130 attendees none are set.
			if (cnt > 0 && cnt < 125) {
				ce.setRequiredInvitees(strReq);
				ce.setOptionalInvitees(strOpt);

				String strRecipients[] = getList(doc, "Recipients");
				// Without Recipients, SendTo and CopyTo become the full-form lists. Otherwise each
				// attendee is replaced by the first Recipients entry whose shortened form equals
				// it, or kept as is when none matches.
				if (strRecipients == null) {
					ce.setFRequiredInvitees(getList(doc, "SendTo"));
					ce.setFOptionalInvitees(getList(doc, "CopyTo"));
				} else {
					if (strReq != null) {
						String strFReq[] = new String[strReq.length];
						for (int j = 0; j < strReq.length; j++) {
							strFReq[j] = strReq[j];
							for (int i = 0; i < strRecipients.length; i++) {
								String str = beautifyContactId(strRecipients[i]);
								if (str.equals(strReq[j])) {
									strFReq[j] = strRecipients[i];
									break;
								}
							}
						}
						ce.setFRequiredInvitees(strFReq);
					}

					if (strOpt != null) {
						String strFOpt[] = new String[strOpt.length];
						for (int j = 0; j < strOpt.length; j++) {
							strFOpt[j] = strOpt[j];
							for (int i = 0; i < strRecipients.length; i++) {
								String str = beautifyContactId(strRecipients[i]);
								if (str.equals(strOpt[j])) {
									strFOpt[j] = strRecipients[i];
									break;
								}
							}
						}
						ce.setFOptionalInvitees(strFOpt);
					}
				}
			}

			log(ce.toString(), Level.FINE);

			return ce;
		} else
			log("Meeting has no unid", Level.FINE);

		return null;
	} // CalendarEntry processDocument()

	/**
	 * Returns null when the item is missing or empty; otherwise each value is cast to String.
	 */
	private String[] getList(Document doc, String name) throws NotesException {
		String strs[] = null;

		Vector v = doc.getItemValue(name);
		if (v != null && !v.isEmpty() && v.size() > 0) {
			strs = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				String id = (String) v.elementAt(i);
				strs[i] = id;
			}
			return strs;
		}

		return strs;
	}

	/**
	 * Beautify the attendees' id for calendar UI.
	 */
	private static String beautifyContactId(String notesmail) {
		if (notesmail == null)
			return null;

		String str = notesmail.toLowerCase();
		if (!(str.indexOf("cn=") == 0 || str.indexOf("uid=") == 0))
			return notesmail;

		StringTokenizer st = new StringTokenizer(notesmail, "/,");
		StringBuffer notesaddr = new StringBuffer();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			notesaddr.append(token.substring(token.indexOf("=") + 1));
			if (st.hasMoreTokens())
				notesaddr.append("/");
		} // while

		return notesaddr.toString();
	} // private static String beautifyContactId

	public Date getLastMod() {
		return lastMod;
	}

	/**
	 * Adds the name and size of each file attachment in the item to the entry; other kinds of
	 * embedded objects are skipped.
	 */
	private void processAttacheFileApi(RichTextItem item, CalendarEntry ce) throws IOException, NotesException {
		Vector v = item.getEmbeddedObjects();
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			EmbeddedObject eo = (EmbeddedObject) e.nextElement();
			if (eo.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
				ce.addAttachedFile(eo.getName(), eo.getFileSize());
			}
		}
	}

	/**
	 * Puts each input character into a new array at its block-of-eight offset plus the hkey
	 * position for its index. It then reads the result two characters at a time as a hex number,
	 * each pair becoming one character, and trims surrounding whitespace. The input must have even
	 * length and contain only hex digits, or substring or parseInt throws.
	 */
	private static String dencrypt(String password) {
		// positions of the characters within each block of eight
		int[] hkey = { 0, 1, 2, 3, 4, 5, 6, 7 };
		char[] hex = new char[password.length()];

		for (int i = 0; i < password.length(); i++) {
			hex[(i / 8 * 8) + hkey[i % 8]] = password.charAt(i);
		}

		String s = new String(hex);
		String results = "";

		for (int i = 0; i < s.length(); i += 2) {
			String nib = s.substring(i, i + 2);
			results += (char) Integer.parseInt(nib, 16);
		}

		return results.trim();
	} // private static String dencrypt

	/**
	 * Appends the message and a newline to the shared buffer; the level is not used, and nothing
	 * happens while the buffer is null.
	 */
	private static void log(String msg, int level) {
		if (logMessages != null) {
			logMessages.append(msg);
			logMessages.append("\n");
		} // if
	} // private static void log
} // public class GetCalendar
