/*
 * Loads the messages resource bundle into these static String fields when the class is first
 * initialized. Each field takes the value of the key with its exact name, so renaming a field
 * without renaming its key breaks that link.
 */
package com.ibm.collaboration.realtime.persistentchat.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.persistentchat.strings.messages"; //$NON-NLS-1$

	public static String ChatRoomAlerts;
	public static String NotificationPrefNote;
	public static String ErrorConnectingToServerTitle;
	public static String ErrorConnectingToServer;
	public static String MsgTitleError;
	public static String MsgNotAuthorized;
	public static String PasswordDialogTitle;
	public static String PasswordDialogMessage;
	public static String PasswordDialogIncorrectTitle;
	public static String PasswordDialogIncorrectPasswordMessage;
	public static String ChatDetails;
	public static String AddFAQ;
	public static String OpenChatRoomFAQ;
	public static String FAQ;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
