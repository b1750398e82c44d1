/*
 * Filled by NLS at class load: each public static String field gets the value of the same-named
 * key in this package's messages bundle.
 */
package com.ibm.collaboration.realtime.application.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Property resources
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.application.strings.messages";

	static {NLS.initializeMessages(BUNDLE_NAME, Messages.class);}

	public static String ibmLotusSametimeConnect;
	public static String about_sametime_dots;
	public static String fileMenu;

	private Messages() {
	}
}
