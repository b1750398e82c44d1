/*
 * Declares what a page needs from a contributed panel: building its controls, enabling it,
 * loading, resetting and saving its values, visibility, and a link to the preference page that
 * hosts it.
 */
package com.ibm.collaboration.realtime.ui.prefs;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;

/**
 * One choosable panel of a preference page that lists alternatives (e.g. one per kind of store);
 * contributed through the extension point read by PreferenceListManager.
 */
public interface PreferenceListExtension {

	void createControls(Composite parent);

	boolean getEnabled();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/** The panel's label, or null to use the one the extension declares. */
	String getLabel();

	void initializeValues();

	boolean resetDefaults();

	void saveValues();

	boolean isVisible();

	void setPrefPage(PreferencePage page);

	PreferencePage getPrefPage();
}
