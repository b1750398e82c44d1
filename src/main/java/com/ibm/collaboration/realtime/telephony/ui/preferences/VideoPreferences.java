/*
 * Reads whether the local video is always shown from the preferences service under the telephony
 * UI qualifier. It defaults to false, and it returns false without asking the service when the
 * platform is not running.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import org.eclipse.core.runtime.Platform;

/**
 * The video settings of the telephony UI, kept with its other preferences.
 */
public class VideoPreferences {
	public static final String PREF_ALWAYS_SHOW_MY_VIDEO = "alwaysShowMyVideo"; //$NON-NLS-1$

	/** Whether the local video shows in the call window even when the other side sends none. */
	public static boolean isAlwaysShowMyVideo() {
		return Platform.isRunning() && Platform.getPreferencesService().getBoolean(
				"com.ibm.collaboration.realtime.telephony.ui", PREF_ALWAYS_SHOW_MY_VIDEO, false, null); //$NON-NLS-1$
	}
}
