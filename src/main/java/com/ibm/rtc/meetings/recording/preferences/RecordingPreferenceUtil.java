/*
 * Sets the recording defaults in the plug-in's preference store and reads the save folder back. A
 * store given through setPreferences is read instead of the plug-in's.
 */
package com.ibm.rtc.meetings.recording.preferences;

import java.io.File;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

import com.ibm.rtc.meetings.recording.Activator;

/**
 * The recording preferences the recorder reads, and their defaults (the plug-in's preference
 * initializer): URLs of the library not recorded, the 1024x768 frame size, recordings saved to
 * the "Meeting Recordings" folder of the home folder without asking.
 */
public class RecordingPreferenceUtil extends AbstractPreferenceInitializer {

	/**
	 * Set only through setPreferences. While it is null, reads go to the plug-in's store, which
	 * needs the plug-in to be started.
	 */
	private static IPreferenceStore preferences;

	/**
	 * Only default values are set; values the user has chosen are kept.
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault("libUrlsNotRecorded", true);
		store.setDefault("recordingWidth", 1024);
		store.setDefault("recordingHeight", 768);
		store.setDefault("localRecordingLocation", getDefaultRecFileLocation());
		store.setDefault("chooseRecLocationDialog", false);
	}

	public static void setPreferences(IPreferenceStore store) {
		preferences = store;
	}

	private static IPreferenceStore getPreferences() {
		return preferences != null ? preferences : Activator.getDefault().getPreferenceStore();
	}

	public static String getDefaultRecFileLocation() {
		// Absolute path of "Meeting Recordings" inside the folder named by the user.home system
		// property; the folder is not created here.
		return new File(System.getProperty("user.home"), "Meeting Recordings").getAbsolutePath();
	}

	/** The folder recordings are saved to; the default one when none is set. */
	public static String getRecLocalFileLocation() {
		String location = getPreferences().getString("localRecordingLocation");
		// An empty value, which getString gives for an unset key without a default, falls back to
		// the home-folder path.
		return location.length() > 0 ? location : getDefaultRecFileLocation();
	}
}
