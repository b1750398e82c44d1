/*
 * Wraps a java.util.logging Logger looked up by name. It passes level checks and logp calls
 * straight through, and throwing logs the throwable at FINER under the given class and method.
 */
package com.ibm.collaboration.realtime.telephony.internal.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The telephony trace logger of a class: a java.util.logging logger named after it, whose throwing
 * records the throwable at FINER with the class and method it came from.
 */
public class TeleLogger {

	private final Logger logger;

	private TeleLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public static TeleLogger getLogger(String name) {
		// Each call makes a new wrapper, but Logger.getLogger returns the same logger for the same
		// name, so wrappers share its level and handlers.
		return new TeleLogger(name);
	}

	public void throwing(String sourceClass, String sourceMethod, Throwable thrown) {
		// The message is the throwable's own message, which may be null. The throwable is still
		// attached to the record.
		logger.logp(Level.FINER, sourceClass, sourceMethod, thrown.getMessage(), thrown);
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, String msg) {
		logger.logp(level, sourceClass, sourceMethod, msg);
	}
}
