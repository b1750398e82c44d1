/*
 * Eclipse NLS message class: when the class loads, the static block fills each public String field
 * from the properties bundle entry whose key equals the field name.
 */
package com.ibm.rtc.meetings.recording.strings;

import org.eclipse.osgi.util.NLS;

/**
 * The localized strings of the recording preferences.
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle. Keys must match the field names exactly, or NLS leaves a
	 * missing-message text in the field.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.recording.strings.messages";

	public static String button_OK;
	public static String prefRecButtonBrowse;
	public static String prefRecLabelPromptToChooseLoc;
	public static String prefRecLabelSavedTo;
	public static String recordingPref_Note;
	public static String recordingPref_RecDimensions_1024;
	public static String recordingPref_RecDimensions_1280;
	public static String recordingPref_RecDimensions_1600;
	public static String recordingPref_RecDimensions_600;
	public static String recordingPref_RecDimensions_Custom;
	public static String recordingPref_RecDimensions_Label;
	public static String recordingPref_RecDimensions_Note;
	public static String recordingPref_RecHeight;
	public static String recordingPref_RecWidth;
	public static String recordingPref_Title;
	public static String recordingPref_UrlRecording;
	public static String recordingPref_grpDimensions;
	public static String recordingPref_grpLocation;
	public static String recordingPref_grpOptions;

	static {
		// Runs once, at class load, so every field is filled before any code reads it.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
