/*
 * Adds shortcuts that read the plug-in's JFace preference store as a string, int or boolean, and
 * that report the bundle version.
 */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Base of the client's UI plug-ins: typed access to the plug-in's preferences.
 */
public abstract class RtcUIPlugin extends AbstractUIPlugin {

	/**
	 * An absent key gives the store's default: an empty string, 0 or false, unless a default was
	 * set.
	 */
	public String getPref(String key) {
		return getPreferenceStore().getString(key);
	}

	public int getPrefAsInt(String key) {
		return getPreferenceStore().getInt(key);
	}

	public boolean getPrefAsBoolean(String key) {
		return getPreferenceStore().getBoolean(key);
	}

	/** The version of the plug-in's bundle, such as "8.0.0". */
	public String getVersion() {
		return getBundle().getVersion().toString();
	}
}
