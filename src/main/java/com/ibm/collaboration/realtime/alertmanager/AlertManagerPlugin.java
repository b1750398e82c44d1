/*
 * Holds the plug-in's single instance for static access and turns its per-event preferences into
 * window alerts. handleNotification builds two keys from the event number, reads them from the
 * plug-in's preference store and drives WindowUtils to match. The static instance is set when the
 * platform constructs the activator and cleared on stop, so getDefault returns null outside that
 * span.
 */
package com.ibm.collaboration.realtime.alertmanager;

import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the alert manager plug-in. Its preferences hold the alert settings of each kind of
 * event as "pref_event_<event>_<setting>" (option_1 bring the window to the front, option_2 flash
 * it; defaults in the plug-in's preferences.ini).
 */
public class AlertManagerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.alertmanager";

	private static AlertManagerPlugin plugin;

	public AlertManagerPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static AlertManagerPlugin getDefault() {
		return plugin;
	}

	public boolean getPrefAsBoolean(String key) {
		return getPreferenceStore().getBoolean(key);
	}

	public int getPrefAsInt(String key) {
		return getPreferenceStore().getInt(key);
	}

	/**
	 * Alerts the user to a window that opened for the event, as the event's settings ask: brings
	 * it to the front and flashes it.
	 */
	public void handleNotification(Shell shell, int event) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		WindowUtils windowUtils = WindowUtils.createInstance(shell);
		// With event 3 this key is pref_event_3_option_1, and the flash key below is
		// pref_event_3_option_2.
		if (getPrefAsBoolean("pref_event_" + event + "_option_1")) {
			// Turning the on-top state on and then straight off raises the window once instead of
			// keeping it above others.
			windowUtils.setOnTopWOActivating(true);
			windowUtils.setOnTopWOActivating(false);
		}
		if (getPrefAsBoolean("pref_event_" + event + "_option_2")) {
			windowUtils.notifyUser(true);
		}
	}
}
