/*
 * Loads the logmessages resource bundle into the same-named static String fields when the class is
 * first initialized.
 */
package com.ibm.collaboration.realtime.persistentchat.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.persistentchat.strings.logmessages"; //$NON-NLS-1$

	public static String handleLoginEnter;
	public static String handleLoginExit;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}
}
