package com.ibm.collaboration.realtime.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the client's ui plug-in. It also holds strings that one plug-in publishes for
 * others under a shared key.
 */
public class UiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.ui";

	private static UiPlugin plugin;

	private final Map<String, String> sharedStrings = new HashMap<String, String>();

	public UiPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static UiPlugin getDefault() {
		return plugin;
	}

	public synchronized void setSharedString(String key, String value) {
		sharedStrings.put(key, value);
	}

	public synchronized String getSharedString(String key) {
		return sharedStrings.get(key);
	}
}
