/*
 * Keeps static references to the preferred numbers and call routing pages while they are open, so
 * other code can reach the open call routing page. It also hands out the managed preference store
 * of each plug-in. The pages call the setters themselves, and passing null clears a reference. All
 * access to the page fields is synchronized on the class.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.ui.managedprefs.ManagedPreferenceStore;
import com.ibm.collaboration.realtime.ui.managedprefs.PreferenceStoreMgr;

/**
 * Links between the telephony preference pages: the open preferred numbers and call routing pages
 * (each registers itself while it exists) and the managed stores of the plug-ins.
 */
public class PreferencesUtil {

	private static final String CALL_ROUTING_PREFERENCE_PAGE_ID = CallRoutingPreferencePage.class.getName();

	private static PreferredNumbersPreferencePage _preferredNumbersPage;
	private static CallRoutingPreferencePage _callRoutingPage;

	public static synchronized void setPreferredNumbersPreferencePage(PreferredNumbersPreferencePage page) {
		_preferredNumbersPage = page;
	}


	public static synchronized void setCallRoutingPreferencePage(CallRoutingPreferencePage page) {
		_callRoutingPage = page;
	}

	/** The open call routing page, null when none is open. */
	public static synchronized CallRoutingPreferencePage getCallRoutingPreferencePage() {
		return _callRoutingPage;
	}

	/** The id the call routing page is registered under (its class name). */
	public static String getCallRoutingPreferencePageId() {
		return CALL_ROUTING_PREFERENCE_PAGE_ID;
	}

	/** The managed preference store of the plug-in. */
	public static ManagedPreferenceStore getManagedPreferenceStore(String pluginId) {
		// Goes through the shared PreferenceStoreMgr, so every caller gets the same store for the
		// same plug-in id.
		return PreferenceStoreMgr.getInstance().getPreferenceStore(pluginId);
	}
}
