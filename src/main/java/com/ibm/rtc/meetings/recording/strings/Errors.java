/*
 * Eclipse NLS message class whose static block fills each public String field from the bundle
 * entry of the same name when the class loads.
 */
package com.ibm.rtc.meetings.recording.strings;

import org.eclipse.osgi.util.NLS;

/**
 * The localized error texts of the recording preferences.
 */
public class Errors extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.recording.strings.errors";

	public static String err_saveLocationDialogErr_Header;
	public static String err_dirNotExist;
	public static String err_dirNoPermission;
	public static String err_savePathNotValid;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Errors.class);
	}
}
