/*
 * Pairs a page control with its preference key; ManagedPreferenceStore.setEditable reads these
 * pairs to decide which controls to disable.
 */
package com.ibm.collaboration.realtime.ui.managedprefs;

import org.eclipse.swt.widgets.Control;

/**
 * A control of a preference page and the preference key it edits.
 */
public class UIPreferencePair {
	private final Control control;
	private final String key;

	public UIPreferencePair(Control control, String key) {
		this.control = control;
		this.key = key;
	}

	public Control getControl() {
		return control;
	}

	public String getKey() {
		return key;
	}
}
