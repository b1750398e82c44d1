/*
 * Tests the prefix of the os.name system property, reading it again on every call.
 */
package com.ibm.rtc.meetings.core.util;

/**
 * The operating system the meetings client runs on.
 */
public class OS {

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isOSX() {
		return System.getProperty("os.name").startsWith("Mac");
	}
}
