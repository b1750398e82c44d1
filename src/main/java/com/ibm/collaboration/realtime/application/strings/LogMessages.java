/*
 * Holds log message text for the application as public static String fields that Eclipse NLS fills
 * in. The static initializer runs when the class loads and copies each entry from the logmessages
 * bundle into the field whose name matches its key.
 */
package com.ibm.collaboration.realtime.application.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Property resources
 *
 */
public class LogMessages extends NLS {
	/**
	 * Base name of the properties bundle, resolved as logmessages.properties inside this package
	 * on the classpath.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.application.strings.logmessages";

	static {NLS.initializeMessages(BUNDLE_NAME,LogMessages.class);}
		
	/**
	 * Each field name must match a key in the bundle exactly, so renaming a field means renaming
	 * its key too.
	 */
	public static String exLoadingDefaultProperties;
	public static String locatedDefaultProperties;
	public static String exLoadingDefaultPropertiesWithArg;
    public static String buildLabel;
	public static String RTCApplication_55;
	public static String RTCApplication_56;
	public static String RTCApplication_58;
	public static String RTCApplication_59;
	public static String RTCApplication_60;
	public static String RTCApplication_65;
	public static String RTCApplication_67;
	public static String RTCApplication_69;
	public static String RTCApplication_73;
	public static String RTCApplication_77;
	public static String RTCApplication_78;
	public static String RTCEventHandler_7;
	public static String RTCEventHandler_8;
	public static String RTCMenuManager_11;
	public static String RTCMenuManager_12;
	public static String RTCMenuManager_13;
	public static String RTCMenuManager_14;
	public static String RTCMenuManager_2;
	public static String RTCMenuManager_26;
	public static String RTCMenuManager_4;
	public static String RTCMenuManager_5;
	public static String RTCMenuManager_6;
	public static String RTCMenuManager_7;
	public static String RTCMenuManager_9;
	public static String TrayMenuActionAdapter_2;
	public static String addingActivity;
	public static String removingActivity;
	public static String prefChangedCheckingActivity;

	/**
	 * Private so the class is never instantiated; callers read the static fields directly.
	 */
	private LogMessages() {
		//Nothing to do.
	}
}
