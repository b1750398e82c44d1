/*
 * Activator that keeps the plug-in's single instance in a static field from construction until
 * stop, for access through getDefault; the field is null before and after that.
 */
package com.ibm.collaboration.realtime.application;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the application plug-in.
 */
public class RTCMainPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.application";

	private static RTCMainPlugin plugin;

	public RTCMainPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static RTCMainPlugin getDefault() {
		return plugin;
	}
}
