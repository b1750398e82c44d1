/*
 * Logging helpers for the softphone. addHandler sends a named logger's records both to its own
 * file, placed beside the system trace file, and on to the plug-in logger. The two string builders
 * produce diagnostic dumps: one of call properties with password values masked, one of every
 * thread's stack.
 */
package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class LoggingUtil {
	private static final String            CNAME                    = LoggingUtil.class.getName();
	public final static Logger             LOGGER                   = Activator.LOGGER;

	private final static List<String>      RELEVANT_PROPERTY_NAMES  = Arrays.asList("communityId", "placeId",
	        "ConferenceServerInstalled", "ExpectedConferenceAddresses", "MediaServerBuildId", "MediaServerBuildVersion",
	        "TelephoneConferenceEnabled", "VideoConferenceEnabled", "SIPConferenceEnabled", "ServiceProviderId",
	        "ConferenceServiceName", "MeetingRoomId");

  /**
   * The file goes in the directory of the system.trace.file property. When that property is unset,
   * new File("") has no parent, so the name stays a path relative to the working directory. If the
   * FileHandler cannot be created, the failure is logged as a warning and console output is used
   * instead.
   */
  public static void addHandler(Logger logger, String name) {
    // prevent parent handler
    logger.setUseParentHandlers(false);

    // create
    StreamHandler proxy = null;
    File sysTraceFile = new File(System.getProperty("system.trace.file", ""));
    name = new File(sysTraceFile.getParentFile(), name).toString();
    try {
      proxy = new FileHandler(name);
    } catch (Throwable t) {
      LOGGER.logp(Level.WARNING, CNAME, "addHandler", name, t);
      proxy = new ConsoleHandler();
    }
    proxy.setFormatter(new SimpleFormatter());

    // add
    final Handler fproxy = proxy;
    // Each record is published to the file or console handler and then passed to LOGGER. With
    // parent handlers switched off, this explicit forward is how LOGGER's handlers see the record.
    logger.addHandler(new StreamHandler() {
      @Override
      public synchronized void publish(LogRecord record) {
        fproxy.publish(record);
        LOGGER.log(record);
      }
    });

    // set level
    logger.setLevel(LOGGER.getLevel());

  }

	/**
	 * Returns null for a null p. stringPropertyNames includes keys reached through defaults. At
	 * FINER every key is listed; otherwise only preference names and RELEVANT_PROPERTY_NAMES are,
	 * one key=value per line in set order. Example: password=abc is written as password=***.
	 */
	public static String getPropertiesAsString(Properties p) {
		String asString = null;
		if (p != null) {
			Properties propertiesAsString = new Properties(p);
			StringBuffer buf = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");
			// the copy holds p only as defaults, so its own key set is empty
			for (Iterator i = propertiesAsString.stringPropertyNames().iterator(); i.hasNext();) {
				String key = (String) i.next();

				if (LOGGER.isLoggable(Level.FINER) || Preferences.getPreferences().getPreferenceNames().contains(key)
				        || RELEVANT_PROPERTY_NAMES.contains(key)) {
					String value = propertiesAsString.getProperty(key);
					if (key.toLowerCase().contains("password")) {
						// mask password values
						value = value.replaceAll(".", "*");
					}
					buf.append(key).append('=').append(value).append(lineSeparator);
				}
			}
			asString = buf.toString();
		}
		return asString;
	}

	/**
	 * Each thread's stack is printed as a Throwable labelled with the thread name, giving the
	 * usual exception layout. The threads are those alive when Thread.getAllStackTraces takes its
	 * snapshot.
	 */
	public static String getAllThreadsAsString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		ps.println();

		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		Thread[] allKeys = m.keySet().toArray(new Thread[m.size()]);
		for (int i = 0; i < allKeys.length; i++) {
			Thread t = allKeys[i];
			Throwable tmpThrowable = new Throwable(new StringBuilder(String.valueOf(t.getName())).append('-').append(t.getName()).toString());
			StackTraceElement[] st = m.get(t);
			tmpThrowable.setStackTrace(st);
			tmpThrowable.printStackTrace(ps);
			ps.println();
		}

		return baos.toString();
	}

}
