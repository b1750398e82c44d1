/*
 * An Eclipse plug-in activator that keeps the running instance in a static field: the constructor
 * sets it, and stop clears it before the superclass stops the bundle.
 */
package com.ibm.collaboration.realtime.bcs;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the broadcast suite plug-in, whose preferences say where the advanced (rtc4web)
 * server is: ADVANCED_SERVER_URL (empty: none), and whether its sign-in uses the community's
 * tokens ("useTokens").
 */
public class BroadcastSuitePlugIn extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.bcs";

	/** Preference: base URL of the advanced server, e.g. http://127.0.0.1:9080. */
	public static final String ADVANCED_SERVER_URL = "advancedServerUrl";

	private static BroadcastSuitePlugIn plugin;

	public BroadcastSuitePlugIn() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns null before the plug-in is created and after it stops.
	 */
	public static BroadcastSuitePlugIn getDefault() {
		return plugin;
	}
}
