/*
 * Reduces a meeting's identifying values to one CRC-32 number, so two meetings can be compared by
 * that number alone.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Checksum of the parts of a meeting that make it a different meeting when they change: start,
 * end, subject, conference phone number and passcode.
 */
public class MeetingCheckSum {

	public static long checkSum(long start, long end, String subject, String phoneNumber, String passcode) {
		CRC32 crc = new CRC32();
		// The newline separators keep neighbouring fields apart: subject "ab" with phone "c" gives
		// different input than "a" with "bc". A null part becomes the text "null".
		String s = start + "\n" + end + "\n" + subject + "\n" + phoneNumber + "\n" + passcode;
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
