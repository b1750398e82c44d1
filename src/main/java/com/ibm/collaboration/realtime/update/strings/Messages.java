/*
 * Holds user-facing update strings, such as restart dialog and plugin installation texts, as
 * public static String fields filled from the messages bundle when the class loads, through the
 * initializeMessages method inherited via RtcMessages.
 */
package com.ibm.collaboration.realtime.update.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

/**
 * Provides the update messages.
 *
 */
public class Messages extends RtcMessages {
	/**
	 * Base name of the properties bundle in this package; its keys must equal the field names
	 * below.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.update.strings.messages"; //$NON-NLS-1$

	/**
	 * Private so the strings are reached only statically.
	 */
	private Messages() {
    }

    /**
     * Field names are the keys as they stand, so restartDialoMesage must match its key letter for
     * letter.
     */
    public static String plugin_already_installed;
    public static String plugin_env_not_supported;
    public static String restartNow;
    public static String doNotRestart;
    public static String will_install_plugin;
    public static String wait_x_minutes;
    public static String restartDialogTitle;
    public static String restartDialoMesage;
    public static String ibmLotusSametimeConnect;
    public static String noPermissionToInstallPlugins;
    public static String pluginInstallationHeader;
    public static String no_description_available;
    public static String update_site_not_found;
    public static String removalRestartDialoMesage;
    public static String optional_popup_title;
    public static String optional_popup_desc;
    public static String optional_disable_checking;
    public static String optional_no_updates_available;
    public static String optional_site_unavailable;
    public static String manifestUpdatesFound;

	static {
        // initialize resource bundle
        initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
