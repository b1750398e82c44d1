package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.utils;

/**
 * Stand-in for the voice engine's utility class: the operating system tests the video code uses.
 */
public class Tools {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$

	public static boolean isWindows() {
		return OS.startsWith("windows"); //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return OS.startsWith("linux"); //$NON-NLS-1$
	}

	public static boolean isMac() {
		return OS.startsWith("mac"); //$NON-NLS-1$
	}
}
