package com.ibm.collaboration.realtime.ui.managedprefs;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A plug-in's preferences as pages edit them: the instance-scope node of the plug-in (the same
 * node the plug-in's own preferences read), with the plug-in's defaults.
 */
public class ManagedPreferenceStore extends ScopedPreferenceStore {

	public ManagedPreferenceStore(String qualifier) {
		super(InstanceScope.INSTANCE, qualifier);
	}

	/** Whether the user may change the value; no setting is locked in this client. */
	public boolean isEditable(String key) {
		return true;
	}
}
