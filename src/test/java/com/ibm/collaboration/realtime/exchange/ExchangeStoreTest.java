/*
 * Tests mail-store access outside OSGi in a fixed order. With the default storage unusable, the
 * calendar and logging services refuse to work. After the preferences switch to the folder
 * storage, calendar entries come from a text file, and chat transcripts are saved, reloaded and
 * listed. The Order annotations matter because all tests share the static Preferences and the
 * store directory set up in plugin().
 */
package com.ibm.collaboration.realtime.exchange;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.calendar.common.CalendarEntry;
import com.ibm.collaboration.realtime.calendar.common.exception.CalendarException;
import com.ibm.collaboration.realtime.chat.logging.IChatPersonHistory;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.exchange.calendar.ExchangeCalendarService;
import com.ibm.collaboration.realtime.exchange.chat.logging.ExchangeLoggingService;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.exchange.storage.outlook.OutlookStorage;
import com.ibm.collaboration.realtime.exchange.storage.standin.FolderStorage;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceException;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExchangeStoreTest {

	/**
	 * Handed to the plug-in in plugin(), and later tests rely on the values earlier tests put in
	 * it.
	 */
	static final Preferences prefs = new Preferences();

	@TempDir
	static Path root;

	@BeforeAll
	static void plugin() throws Exception {
		// outside OSGi the plug-in gets its preferences handed in
		Field field = Plugin.class.getDeclaredField("preferences");
		// Reflection sets Plugin's preferences field on a new ExchangePlugin, so the plug-in code
		// reads this shared prefs.
		field.setAccessible(true);
		field.set(new ExchangePlugin(), prefs);
		// Points the folder storage at the temp directory, which gets an empty Personal store and
		// a Work store with calendar.txt.
		System.setProperty("rtc.mailstore", root.toString());
		Files.createDirectories(root.resolve("Personal"));
		// Each line is start | end | subject | location | chair, with an optional body whose \n
		// stays a literal escape in the file, and the +5d entry lies beyond a two-day request.
		Files.writeString(Files.createDirectories(root.resolve("Work")).resolve("calendar.txt"),
				"+0d 09:30 | +0d 10:00 | Stand-up | Room 4 | Ann\n"
				+ "+1d 14:00 | +1d 15:00 | Review | Lab | Bob | Agenda\\n~~~\\n\\n\\nRoom: https://x.example/rooms/7\n"
				+ "+5d 11:00 | +5d 12:00 | Later | Hall | Ann\n");
	}

	@Test
	@Order(1)
	void withoutTheNativeStoreNothingIsValid() {
		// The defaults select the default storage class and enable it.
		new OutlookPreferenceInitializer().initializeDefaultPreferences();
		assertEquals(OutlookStorage.class.getName(), prefs.getDefaultString(ExchangePreferences.EXCHANGE_STORAGE_ID));
		assertTrue(prefs.getDefaultBoolean(OutlookStorage.class.getName()));
		// the fallback storage is not valid: the plug-in filters its page, the services refuse
		assertNull(StorageFactory.getInstance().getStorage());
		CalendarException e = assertThrows(CalendarException.class, () -> new ExchangeCalendarService().getCalendarEntries(2));
		assertEquals(4, e.getErrorCode());
		assertThrows(ServiceException.class, () -> new ExchangeLoggingService().init());
	}

	@Test
	@Order(2)
	void calendarEntriesComeFromTheChosenStore() throws Exception {
		// Switching to the folder storage on the Work store gives the calendar service a valid
		// source.
		prefs.setValue(ExchangePreferences.EXCHANGE_STORAGE_ID, FolderStorage.class.getName());
		prefs.setValue(ExchangePreferences.EXCHANGE_MESSAGE_STORE, "Work");
		CalendarEntry[] entries = new ExchangeCalendarService().getCalendarEntries(2);
		// Of the three entries only today's and tomorrow's fall within 2 days, and they come back
		// in start order.
		assertEquals(2, entries.length);
		assertEquals("Stand-up", entries[0].getSubject());
		assertEquals("Review", entries[1].getSubject());
	}

	@Test
	@Order(3)
	void transcriptsAreSavedReloadedAndListed() throws Exception {
		ExchangeLoggingService service = new ExchangeLoggingService();
		service.init();
		// The anonymous PersonImpl overrides only getDisplayName, which supplies the person and
		// transcript names checked below.
		Person ann = new com.ibm.collaboration.realtime.people.internal.PersonImpl("ann@example.com", "c1", null) {
			public String getDisplayName() { return "Ann Lee"; }
		};
		IChatTranscript first = service.getNewTranscript("me", "me@example.com", ann, "s1");
		first.addMessage("me", "hello");
		assertTrue(first.save());
		IChatTranscript next = service.getNewTranscript("me", "me@example.com", ann, "s2");
		// A new transcript with the same person starts with the text saved in the previous
		// session.
		assertEquals("me: hello\n", next.getText());
		next.addMessage("Ann Lee", "hi");
		assertTrue(next.save());

		// Both sessions end up under one person with one transcript that holds both messages.
		IChatPersonHistory[] persons = service.getChatPersons();
		assertEquals(1, persons.length);
		assertEquals("Ann Lee", persons[0].getName());
		IChatTranscript[] saved = persons[0].getTranscripts();
		assertEquals(1, saved.length);
		assertEquals("Chat with Ann Lee", saved[0].getName());
		assertEquals("me: hello\nAnn Lee: hi\n", saved[0].getText());
	}
}
