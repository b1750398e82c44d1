/*
 * Opens the instance-scope preferences of the given qualifier as a JFace store. It can also
 * disable page controls bound to keys the user may not change.
 */
package com.ibm.collaboration.realtime.ui.managedprefs;

import java.util.List;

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

	/** Disables each page control whose preference the user may not change. */
	public void setEditable(List<UIPreferencePair> pairs) {
		for (UIPreferencePair pair : pairs) {
			// Skips null and disposed controls. With isEditable as written, every control stays as
			// it is.
			if (pair.getControl() != null && !pair.getControl().isDisposed() && !isEditable(pair.getKey())) {
				pair.getControl().setEnabled(false);
			}
		}
	}
}
