/*
 * Binds each public static String field to the key of the same name in the dynamicmessages bundle,
 * through NLS, when the class loads.
 */
package com.ibm.collaboration.realtime.application.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Property resources
 */
public class DynamicMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.application.strings.dynamicmessages";

	static {NLS.initializeMessages(BUNDLE_NAME, DynamicMessages.class);}

	public static String openWindowExitPrompt;

	private DynamicMessages() {
	}
}
