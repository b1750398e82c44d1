/*
 * Runs the calendar export tool in a separate JVM against a text mail file. It checks the XML
 * output, attachment saving, incremental sync by the lastMod stamp and the error exit codes. It
 * also covers the embedded sync API and meeting-room URL extraction. The mail file is written once
 * in database() and holds a meeting tomorrow with dial-in text and an attachment, an appointment
 * today, and an event lasting three days.
 */
package com.ibm.collaboration.realtime.calendar.notes.access;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.utils.MeetingRoomExtractor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetCalendarTest {

	/**
	 * One temporary directory for the whole class holds the mail file and the tool's output, and
	 * also serves as the child's user.home.
	 */
	@TempDir
	static Path dir;
	static Path mailFile;

	@BeforeAll
	static void database() throws Exception {
		// Entries are blank-line separated groups of "Key: value" lines, and day offsets such as
		// +1d keep them inside the requested window whenever the test runs.
		mailFile = Files.writeString(dir.resolve("mail.txt"), String.join("\n",
				"AppointmentType: 3", "APPTUNID: U1", "Subject: Design review",
				"StartDateTime: +1d 14:00", "EndDateTime: +1d 15:00", "CHAIR: \"Bob Stone\" <bob@example.com>",
				"REQUIREDATTENDEES: Ann Lee | Bob Stone",
				"Body: Dial-in: toll free 1-888-555-1234. Passcode: 7654321",
				"Attachment: agenda.txt | 1. Status", "",
				"AppointmentType: 0", "APPTUNID: U2", "Subject: Dentist",
				"StartDateTime: +0d 08:00", "EndDateTime: +0d 09:00", "",
				"AppointmentType: 3", "APPTUNID: U3", "Subject: Offsite",
				"StartDateTime: +0d 08:00", "EndDateTime: +3d 09:00", ""));
	}

	/** Runs the tool as its command does; returns exit code and output lines. */
	static List<String> run(String... args) throws Exception {
		// The child reuses this JVM's java binary and classpath, system properties give it the
		// mail file and password, and the temp directory is its first argument.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dnotes.mailfile=" + mailFile, "-Dnotes.password=secret",
				"-Duser.home=" + dir, GetCalendar.class.getName(), dir.toString()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// stderr is merged into stdout, and all output is read before waitFor, so a full pipe
		// cannot block the child.
		List<String> out = new ArrayList<>(Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n")));
		// The exit code is inserted at index 0, so get(1) is the first output line, which names
		// the XML file written.
		out.add(0, String.valueOf(p.waitFor()));
		return out;
	}

	@Test
	void toolWritesTheCalendarAsXmlAndSavesAttachments() throws Exception {
		List<String> out = run("getCalendar", "secret", "me", "2");
		assertEquals("0", out.get(0));
		String xml = Files.readString(Path.of(out.get(1)));
		assertTrue(xml.contains("<subject>Design review</subject>") && xml.contains("phonenumber=\"8885551234\""), xml);
		assertTrue(xml.contains("<subject>Dentist</subject>") && xml.contains("name=\"agenda.txt\""), xml);
		// The three-day event must be left out even though it starts today.
		assertFalse(xml.contains("Offsite"), "an event of three days is left out");

		// The greedy leading (?s).* makes the match take the last documentId whose tag also has
		// type="meeting".
		String docId = xml.replaceAll("(?s).*documentId=\"(\\w+)\"[^>]*type=\"meeting\".*", "$1");
		Files.createDirectories(dir.resolve("all"));
		Files.createDirectories(dir.resolve("one"));
		// getAllCalendarFiles saves every attachment of the entry into the given directory, and
		// getCalendarFile saves only the named one.
		assertEquals("0", run("getAllCalendarFiles", "secret", "me", docId, dir.resolve("all").toString()).get(0));
		assertEquals("1. Status", Files.readString(dir.resolve("all/agenda.txt")));
		assertEquals("0", run("getCalendarFile", "secret", "me", docId, "agenda.txt", dir.resolve("one").toString()).get(0));
		assertTrue(new File(dir.toFile(), "one/agenda.txt").isFile());

		// Passing the lastMod stamp back asks only for changes since then, so the output must hold
		// no entries.
		String stamp = xml.replaceAll("(?s).*lastMod=\"(\\d+)\".*", "$1");
		String unchanged = Files.readString(Path.of(run("getCalendar", "secret", "me", "2", stamp).get(1)));
		assertFalse(unchanged.contains("<calendarentry "), unchanged);
	}

	@Test
	void toolErrorCodes() throws Exception {
		List<String> bad = run("getCalendar", "secret");
		// Too few arguments exit with 255 and print <nofile>, and a wrong password exits with 2.
		assertEquals("255", bad.get(0));
		assertEquals("<nofile>", bad.get(1));
		assertEquals("2", run("getCalendar", "wrong", "me", "2").get(0));
	}

	@Test
	void embeddedSyncGivesEntriesThenNothingWhileUnchanged() throws Exception {
		// The embedded class runs in this JVM, so the mail file is given as a property here, and
		// it is not cleared afterwards.
		System.setProperty("notes.mailfile", mailFile.toString());
		GetCalendarEmbedded calendar = new GetCalendarEmbedded("me", 2);
		// null asks for everything, and passing the returned getLastMod back yields null while
		// nothing has changed.
		CalendarEntry[] entries = calendar.syncCalendar(null);
		assertEquals(2, entries.length);
		for (CalendarEntry e : entries) {
			if (e.getSubject().equals("Design review"))
				assertEquals("7654321", e.getConferencePasscode());
			else
				assertEquals("appt", e.getType());
		}
		assertNull(calendar.syncCalendar(calendar.getLastMod()));
	}

	@Test
	void meetingRoomIsFoundInMeetingText() {
		MeetingRoomExtractor extractor = new MeetingRoomExtractor(CalendarEntry.MEETING_ROOM_EXPRESSION);
		assertEquals("https://meet.example.com/rooms/42", extractor.findMeetingRoom("Join at https://meet.example.com/rooms/42 today"));
		// Text without a URL gives an empty string, not null.
		assertEquals("", extractor.findMeetingRoom("Room 4, second floor"));
	}
}
