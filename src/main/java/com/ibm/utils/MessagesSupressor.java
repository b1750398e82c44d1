/*
 * Tells callers whether a message text has been seen before, counting repeats in a map shared
 * under one lock with two timer tasks. The first time any message is seen, both tasks are
 * scheduled on one timer thread: one clears all counts every hour, letting each message through
 * once again, and one logs the counts every ten minutes.
 */
package com.ibm.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessagesSupressor {

	private static final String CLASS_NAME = MessagesSupressor.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	// singleton
	private static MessagesSupressor s_singleton = new MessagesSupressor();

	public static MessagesSupressor GetInstance() {
		return s_singleton;
	}

	// produces memory leaks if in future it will not
	// have m_cleaningTask for cleaning m_messages
	private Timer m_cleaningTimer = new Timer("TURN msg stat cleaner");
	private TimerTask m_cleaningTask = null;
	private TimerTask m_printingTask = null;

	private HashMap<String, Integer> m_messages = new HashMap<String, Integer>();
	/**
	 * One hour is 3,600,000 ms between clears; ten minutes is 600,000 ms between log dumps, shown
	 * in the log as 600 secs.
	 */
	private static long oneHourInMs = 1 * 60 * 60 * 1000;
	private static long printIntervalnMs = 10 * 60 * 1000;

	/**
	 * the class helps avoiding message flooding.
	 * 
	 * @param msg
	 * @return true if message should be suppressed
	 */
	public boolean suppressMsg(String msg) {
		Integer found = null;
		synchronized (m_messages) {
			found = m_messages.get(msg);
			// A repeat increments its count and returns true; a new message is stored with count 1
			// and returns false, so only its first occurrence since the last clear gets through.
			if (found != null) {
				found++;
				m_messages.put(msg, found);
				return true;
			} else {
				m_messages.put(msg, 1);
				// Checked while holding the lock on m_messages, so concurrent first messages
				// schedule the tasks only once.
				if (null == m_cleaningTask) {
					initCleanupTimer();
				}
				return false;
			}
		}
	}

	/**
	 * Initialize the message stats cleaning timer
	 */
	private void initCleanupTimer() {

		if (null == m_cleaningTask) {
			m_cleaningTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (m_messages) {
						m_messages.clear();
					}
				}
			};
			m_cleaningTimer.schedule(m_cleaningTask, oneHourInMs, oneHourInMs);

			m_printingTask = new TimerTask() {
				@Override
				public void run() {
					StringBuffer table = new StringBuffer(
							"suppressed messages table:\n");
					// Holds the lock while iterating so suppressMsg and the cleaner cannot change
					// the map mid-loop; logging happens after the lock is released.
					synchronized (m_messages) {
						Set<String> keys = m_messages.keySet();
						for (Iterator it = keys.iterator(); it.hasNext();) {
							String currentMsg = (String) it.next();
							Integer count = m_messages.get(currentMsg);
							table.append(currentMsg);
							table.append(" was suppressed ").append(count);
							table.append(
									"  time(s) in the last ")
									.append(printIntervalnMs / 1000)
									.append(" secs\n");
						}
					}
					if (logger.isLoggable(Level.INFO)) {
						logger.info(table.toString());
					}
				}
			};
			m_cleaningTimer
					.schedule(m_printingTask, printIntervalnMs, printIntervalnMs);
		}
	}
}
