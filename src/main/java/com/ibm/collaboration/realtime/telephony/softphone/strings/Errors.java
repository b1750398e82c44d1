/*
 * Holds the softphone's error texts. When the class is first loaded, each public static String
 * field receives the message whose key matches the field name in the errors bundle named by
 * BUNDLE_NAME.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

public class Errors extends NLS {
	private static final String  BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.errors"; //$NON-NLS-1$
	public static String         unable_initialize_softphone;
	public static String         unable_locate_active_call;
	public static String         unable_find_port;
	public static String         unable_start_video;
	public static String         unable_stop_video;
	public static String         unsuccessful_response;
	public static String         unable_connect_error;
	public static String         remember_password_required;
	public static String         unable_downgrade_video_resolution;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Errors.class);
	}

	private Errors() {
	}
}
