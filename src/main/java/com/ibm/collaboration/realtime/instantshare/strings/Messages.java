/*
 * Loads the localized user-interface strings into public static String fields, covering menus, the
 * user picker, the host bar, host progress, the viewer invitation and window, preferences and
 * errors. The static initializer runs once, when the class is first used. It passes the bundle
 * name and this class to Eclipse NLS, which fills each field from the bundle entry of the same
 * name. Callers then read the fields directly, with no lookup method.
 */
package com.ibm.collaboration.realtime.instantshare.strings;

import org.eclipse.osgi.util.NLS;

/** Binds the message keys used to identify all NLS-enabled strings in the InstantShare UI */
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle, which NLS resolves to messages.properties in this
	 * package, choosing locale-suffixed variants for the current locale.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.instantshare.strings.messages"; //$NON-NLS-1$

	/**
	 * Everything here is static, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private Messages() {
	}
	
	//MENU
	public static String menuitem_shareapplication;
	/**
	 * Each field name must match a bundle key exactly. Renaming a field without renaming its key
	 * leaves the field without its translated text, and NLS reports it as a missing message.
	 */
	public static String	menuitem_sharedesktop;
	public static String	menuitem_shareframe;
	public static String	menuitem_shareroot ;
	public static String	menuitem_alt;
	public static String	menuitem_missingplugin_alt ;
	public static String	menuitem_sharingdisabled_alt;
	public static String	menuitem_usersunavailable_alt;
	public static String	menuitem_multiplecommunities_alt;
	public static String	menuitem_alreadysharing_alt ;
	public static String	menuitem_wrongos_alt ;
	public static String	menuitem_noncapabilityusers_alt;
	public static String	menuitem_default_monitor;
	public static String	menuitem_additional_monitor;
	
	//USER PICKER
	public static String	userinvite_title ;
	public static String	userinvite_topic;
	public static String	userinvite_notavailable_error ;
	public static String	userinvite_missingplugin_error ;
	
	
	//HOST BAR
	public static String	hostbar_application_title; 
	public static String	hostbar_desktop_title ;
	public static String	hostbar_frame_title ;
	public static String	hostbar_participants;
	public static String	hostbar_controlnottaken;
	public static String	hostbar_controltaken ;
	public static String	hostbar_stopbutton_alt;
	public static String	hostbar_allowcontrol_alt ;
	public static String	hostbar_allowcontrolnotallowed_alt ;
	public static String	hostbar_stopallowcontrol_alt ;
	public static String	hostbar_switchsharing_alt ;
	public static String	hostbar_takencontrol_alt ;
	public static String	hostbar_noonecontrolling_alt; 
	
	//HOST PROGRESS
	public static String	hostprogress_title;
	public static String	hostprogress_header ;
	public static String	hostprogress_subheader ;
	public static String	hostprogress_action;
	public static String	hostprogress_cancelbutton;
	public static String	hostprogress_serverunavailable_error ;
	public static String	hostprogress_joinfailed_error ;
	public static String	hostprogress_serverfull_error ;
	public static String	hostprogress_closebutton ;
	
	
	//VIEWER INVITE
	public static String	viewerinvite_title ;
	public static String	viewerinvite_description ;
	public static String	viewerinvite_okbutton ;
	public static String	viewerinvite_cancelbutton;
	
	//VIEWER WINDOW
	public static String	viewerwindow_title;
	public static String	viewerwindow_takecontrol_alt ;
	public static String	viewerwindow_releasecontrol_alt ;
	public static String	viewerwindow_takecontrolnotallowed_alt ;
	public static String	viewerwindow_takesnapshot_alt;
	public static String	viewerwindow_controlavailable ;
	public static String	viewerwindow_nowcontrolling ;
	public static String	viewerwindow_currentlycontrolling ;
	
	//Preferences
	public static String prefs_title;
	public static String prefs_snapshot_title;
	public static String prefs_snapshot_content;
	public static String prefs_snapshot_location_label;
	public static String prefs_snapshot_location_button;
	
	//ERROR
	public static String error;
	
	static {
		// This sits in a static initializer so the fields are filled before any caller reads them.
		// The fields stay non-final because NLS assigns them reflectively.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
