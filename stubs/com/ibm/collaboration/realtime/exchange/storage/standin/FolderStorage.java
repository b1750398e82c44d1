/* Stand-in for the native mail store behind OutlookJNI (a Windows mail client's message stores, reached through a DLL). */
package com.ibm.collaboration.realtime.exchange.storage.standin;

import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.storage.Appointment;
import com.ibm.collaboration.realtime.exchange.storage.Attachment;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.util.ISODateFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mail store kept in folders, named in the preference ExchangeStorageId by this class's name.
 * The setting rtc.mailstore (system property, or environment variable RTC_MAILSTORE) names the
 * root folder; each folder in it is a message store. A store's calendar.txt holds its
 * appointments, one a line: "start | end | subject | location | chair | body", dates as
 * "2024-05-02 14:30" or, counted from today, "+1d 09:00", "\n" for a line break in the body.
 * Messages saved to the store are RFC 822 files in its transcript folder.
 */
public class FolderStorage implements Storage {

	private static final Pattern RELATIVE = Pattern.compile("([+-]?\\d+)d (\\d{1,2}):(\\d{2})");

	private String m_store;
	private String m_folder;
	/** Messages read or saved, to their files. */
	private final Map<MessageMemento, File> m_files = new IdentityHashMap<MessageMemento, File>();

	private static File root() {
		String dir = System.getProperty("rtc.mailstore");
		if (dir == null)
			dir = System.getenv("RTC_MAILSTORE");
		return dir == null ? null : new File(dir);
	}

	private static String pref(String key) {
		ExchangePlugin plugin = ExchangePlugin.getDefault();
		return plugin == null ? "" : plugin.getPluginPreferences().getString(key);
	}

	public boolean isValid() {
		return root() != null && root().isDirectory();
	}

	public void dispose() {
		m_files.clear();
	}

	public String[] getMessageStores() {
		File[] dirs = isValid() ? root().listFiles(File::isDirectory) : new File[0];
		String[] names = new String[dirs.length];
		for (int i = 0; i < dirs.length; i++)
			names[i] = dirs[i].getName();
		Arrays.sort(names);
		return names;
	}

	public void setMessageStore(String store) {
		m_store = store;
	}

	/** The chosen store: set here, else the preference, else the first. */
	private File storeDir() {
		String store = m_store == null || m_store.isEmpty() ? pref("ExchangeMessageStore") : m_store;
		String[] stores = getMessageStores();
		if (store.isEmpty() && stores.length > 0)
			store = stores[0];
		return new File(root(), store);
	}

	public Appointment[] getAppointments(Date start, int daysAhead, boolean clean) {
		List<Appointment> found = new ArrayList<Appointment>();
		File file = new File(storeDir(), "calendar.txt");
		Calendar end = Calendar.getInstance();
		end.setTime(start);
		end.add(Calendar.DATE, daysAhead);
		SimpleDateFormat iso = new SimpleDateFormat(ISODateFormatter.PATTERN);
		try {
			List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
			for (int n = 0; n < lines.size(); n++) {
				String[] f = lines.get(n).split("\\s*\\|\\s*", 6);
				if (f.length < 3 || f[0].startsWith("#"))
					continue;
				Date from = toDate(f[0].trim()), to = toDate(f[1]);
				if (!from.before(start) && from.before(end.getTime())) {
					Appointment a = new Appointment();
					a.setGuid(storeDir().getName() + "/" + (n + 1));
					a.setStartDate(iso.format(from));
					a.setEndDate(iso.format(to));
					a.setSubject(f[2]);
					a.setLocation(f.length > 3 ? f[3] : "");
					a.setChair(f.length > 4 ? f[4] : "");
					a.setBodyInfo(f.length > 5 ? f[5].replace("\\n", "\n") : null);
					found.add(a);
				}
			}
		} catch (IOException | ParseException e) {
			return null;
		}
		return found.toArray(new Appointment[found.size()]);
	}

	private static Date toDate(String text) throws ParseException {
		Matcher m = RELATIVE.matcher(text);
		if (!m.matches())
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, Integer.parseInt(m.group(1)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
		c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** No free-time data in this store. */
	public Vector getFreeTime(String id, Object contact, Date startDate, Date endDate, boolean merge) {
		return null;
	}

	public void setTranscriptFolder(String path) {
		m_folder = path;
	}

	private File folder() {
		String name = m_folder == null ? pref("ExchangeTranscriptFolder") : m_folder;
		File folder = name.isEmpty() ? storeDir() : new File(storeDir(), name);
		folder.mkdirs();
		return folder;
	}

	public void saveRfc822Message(MessageMemento memento, String path, Attachment[] attachments) {
		try {
			File target = new File(folder(), System.currentTimeMillis() + ".eml");
			for (int i = 1; target.exists(); i++)
				target = new File(folder(), System.currentTimeMillis() + "-" + i + ".eml");
			Files.copy(new File(path).toPath(), target.toPath());
			m_files.put(memento, target);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Headers (key "" holds the body) of a message file. */
	private static Map<String, String> read(File file) {
		Map<String, String> message = new LinkedHashMap<String, String>();
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int body = text.indexOf("\r\n\r\n");
			for (String line : text.substring(0, Math.max(body, 0)).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0)
					message.put(line.substring(0, colon), line.substring(colon + 1).trim());
			}
			message.put("", body < 0 ? text : text.substring(body + 4));
		} catch (IOException e) {
			message.put("", null);
		}
		return message;
	}

	private File[] messageFiles() {
		File[] files = folder().listFiles((dir, name) -> name.endsWith(".eml"));
		Arrays.sort(files);
		return files;
	}

	/** "Name <address>" as {name, address}. */
	private static String[] address(String to) {
		int lt = to == null ? -1 : to.lastIndexOf('<');
		return lt < 0 ? new String[] { to, to } : new String[] { to.substring(0, lt).trim(), to.substring(lt + 1, to.length() - 1) };
	}

	public PersonMemento[] getPersonHistory() {
		Map<String, PersonMemento> persons = new LinkedHashMap<String, PersonMemento>();
		for (File file : messageFiles()) {
			String[] to = address(read(file).get("To"));
			if (to[1] != null && !persons.containsKey(to[1])) {
				PersonMemento p = new PersonMemento();
				p.setName(to[0]);
				p.setContactId(to[1]);
				p.setEmail(to[1]);
				p.setCommunityId("");
				persons.put(to[1], p);
			}
		}
		return persons.values().toArray(new PersonMemento[persons.size()]);
	}

	public MessageMemento[] getMessageHistory(PersonMemento person) {
		List<MessageMemento> messages = new ArrayList<MessageMemento>();
		for (File file : messageFiles()) {
			Map<String, String> message = read(file);
			if (person.getContactId().equals(address(message.get("To"))[1])) {
				MessageMemento m = new MessageMemento(message.get("Subject"), person);
				m.setCreationDate(message.get("Date"));
				m_files.put(m, file);
				messages.add(m);
			}
		}
		return messages.toArray(new MessageMemento[messages.size()]);
	}

	public String loadHtmlMessage(MessageMemento memento) {
		File file = m_files.get(memento);
		return file == null ? null : read(file).get("");
	}

	public boolean deleteMessage(MessageMemento memento) {
		File file = m_files.remove(memento);
		return file != null && file.delete();
	}

	/** Messages saved here carry no attachments. */
	public boolean exportAttachmentToFile(MessageMemento memento, String attachmentId, String fileName) {
		return false;
	}
}
