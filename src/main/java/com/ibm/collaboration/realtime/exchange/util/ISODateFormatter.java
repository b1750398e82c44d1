/*
 * Reads and produces the mail store's local-time dates. midnightToday clears the time fields of
 * the current moment in the default time zone. toDate parses PATTERN text with a new
 * SimpleDateFormat on every call, so no formatter instance is shared between threads.
 */
package com.ibm.collaboration.realtime.exchange.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of the mail store as ISO 8601 text in local time, e.g. 2024-05-02T14:30:00.
 */
public class ISODateFormatter {

	public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	public static Date midnightToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Null for null or text that is no such date. */
	public static Date toDate(String text) {
		try {
			return text == null ? null : new SimpleDateFormat(PATTERN).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
