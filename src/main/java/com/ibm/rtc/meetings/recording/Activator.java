/*
 * Recording plug-in activator. getDefault gives the running instance between start and stop and
 * null otherwise; RecordingPreferenceUtil gets its preference store through it.
 */
package com.ibm.rtc.meetings.recording;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The meeting recording plug-in: its preferences (see RecordingPreferenceUtil).
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.recording";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
