/*
 * Supplies the softphone's user-facing status and dialog texts. On first class load, each public
 * static String field is filled from the key of the same name in the messages bundle; the passcode
 * dialog fields are read when a passcode cannot be dialled.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Message NLS implementation
 */
public final class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.messages";     //$NON-NLS-1$

	public static String       unable_negotiate_media;
	public static String       declining_incoming_call;
	public static String       ending_call_waiting_ack;
	public static String       cancelling_call;
	public static String       waiting_for_ack;
	public static String       sending_response;
	public static String       sending_request;
	public static String       call_established;
	public static String       call_ended_local;
	public static String       call_ended_remote;
	public static String       sucessfully_registered;
	public static String       received_request;
	public static String       received_response;
	/**
	 * Title and body of the information dialog shown when a passcode cannot be sent; the body
	 * takes the passcode as its bind argument.
	 */
	public static String       dlg_passcode_problem_title;
	public static String       dlg_passcode_problem_msg;
	public static String       dlg_connection_failed_title;
	public static String       dlg_connection_call_failed_msg;
	public static String       dlg_connection_conference_call_failed_msg;
	public static String       unable_initialize_softphone;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	// prevent instantiation
	private Messages() {
	}

}
