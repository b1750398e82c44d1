/*
 * The static block fills the public static String fields from the properties bundle named by
 * BUNDLE_NAME, matching each key to a field of the same name.
 */
package com.ibm.collaboration.realtime.installhandler.base.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log messages of the base install handler.
 */
public class LogMessages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.installhandler.base.strings.LogMessages";

	public static String unableToLoadFeatureResource;
	public static String replacingFile;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	private LogMessages() {
	}
}
