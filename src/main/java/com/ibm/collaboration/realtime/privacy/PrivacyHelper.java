/*
 * Reads the selective status list from the preferences service each time it is asked, splits the
 * comma-separated contact ids and wraps them in a StatusList. Nothing is cached, so a changed
 * preference shows up on the next call.
 */
package com.ibm.collaboration.realtime.privacy;

import com.ibm.collaboration.realtime.ui.UiPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * The user's privacy settings. The selective status list holds the persons who still reach the
 * user in do not disturb: the contact ids, separated by commas, of the ui plug-in's preference
 * "selectiveStatusList" (one list for all communities).
 */
public class PrivacyHelper {

	private static final PrivacyHelper _instance = new PrivacyHelper();

	public static PrivacyHelper getInstance() {
		return _instance;
	}

	/** The selective status list of all communities together. */
	public StatusList getCombinedSelectiveStatusList() {
		IPreferencesService service = Platform.getPreferencesService();
		// Without a preferences service the value is empty, which gives an empty list rather than
		// an error.
		String value = service == null ? "" : service.getString(UiPlugin.PLUGIN_ID, "selectiveStatusList", "", null);
		List<String> contactIds = new ArrayList<String>();
		// Blank pieces are dropped and spaces are trimmed, so "a, ,b," gives just a and b.
		for (String contactId : value.split(",")) {
			if (contactId.trim().length() > 0) {
				contactIds.add(contactId.trim());
			}
		}
		return new StatusList(contactIds);
	}
}
