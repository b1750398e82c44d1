/*
 * Serves softphone settings by name. While the Eclipse platform runs, each lookup asks the
 * platform preference service for the plug-in's value and falls back to defaults read once from
 * preferences.properties next to this class. The singleton is built at class load; if the resource
 * is missing or unreadable, the error is logged and the defaults stay empty. Writes go to the
 * plug-in's instance node while the platform runs, and otherwise into the in-memory defaults, so
 * getString sees them either way. The names in the defaults fix which keys getProperties returns.
 */
package com.ibm.collaboration.realtime.telephony.softphone.preferences;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The softphone settings: the defaults shipped in preferences.properties beside this class, under
 * the values of the plug-in's instance preferences and of the plug-in customization (its default
 * scope) while the platform runs. Only the names of the defaults are softphone preferences.
 */
public class Preferences {

	private static final Preferences instance = new Preferences();

	private final Properties defaults = new Properties();

	private Preferences() {
		// A missing resource gives a null stream, which load rejects with a NullPointerException;
		// that is why it is caught beside IOException.
		try (InputStream in = Preferences.class.getResourceAsStream("preferences.properties")) { //$NON-NLS-1$
			defaults.load(in);
		} catch (IOException | NullPointerException e) {
			Activator.LOGGER.log(Level.SEVERE, "softphone preference defaults", e); //$NON-NLS-1$
		}
	}

	public static Preferences getPreferences() {
		return instance;
	}

	/** The softphone settings among the properties, without empty values. */
	public static Properties filterPreferences(Properties properties) {
		Properties filtered = new Properties();
		// Keeps every key whose value is not blank, trimmed; keys are not checked against the
		// names of the defaults.
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if (value != null && value.trim().length() > 0) {
				filtered.setProperty(key, value.trim());
			}
		}
		return filtered;
	}

	public Set<String> getPreferenceNames() {
		return defaults.stringPropertyNames();
	}

	public String getString(String name) {
		// Without a running platform, and whenever the service has no value, the shipped default
		// is used; an unknown name gives null.
		String value = Platform.isRunning() ? Platform.getPreferencesService().getString(Activator.PLUGIN_ID, name, null, null) : null;
		return value != null ? value : defaults.getProperty(name);
	}

	public boolean getBoolean(String name) {
		// A missing or non-"true" value reads as false.
		return Boolean.parseBoolean(getString(name));
	}

	public int getInt(String name) {
		String value = getString(name);
		// A missing or blank value reads as 0; non-numeric text makes parseInt throw.
		return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	/** The value the configuration gives, else the preference. */
	public String getPreference(String name, Properties config) {
		// A call's own configuration wins over the plug-in setting for the same name.
		String value = config != null ? config.getProperty(name) : null;
		return value != null ? value : getString(name);
	}

	/** All softphone settings. */
	public Properties getProperties() {
		Properties properties = new Properties();
		// Only names present in the defaults are returned, each with its current effective value.
		for (String name : getPreferenceNames()) {
			String value = getString(name);
			if (value != null) {
				properties.setProperty(name, value);
			}
		}
		return properties;
	}

	/** The softphone settings of a community; every community shares the plug-in's settings. */
	public Properties getProperties(String communityId) {
		// communityId is not read; every community gets the same set.
		return getProperties();
	}

	public void setValue(String name, String value) {
		IEclipsePreferences node = node();
		if (node != null) {
			node.put(name, value);
		} else {
			// Without the platform, the value goes into the in-memory defaults for the life of
			// this process only.
			defaults.setProperty(name, value);
		}
	}

	public void setValue(String name, int value) {
		setValue(name, Integer.toString(value));
	}

	private static IEclipsePreferences node() {
		return Platform.isRunning() ? InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID) : null;
	}
}
