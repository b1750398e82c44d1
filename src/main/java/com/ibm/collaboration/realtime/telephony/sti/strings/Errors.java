/*
 * Fills each public static String field from the same-named key of the errors bundle through NLS
 * when the class loads.
 */
package com.ibm.collaboration.realtime.telephony.sti.strings;

import org.eclipse.osgi.util.NLS;

/** Error texts of the unified-telephony (STI) plug-in. */
public class Errors extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.sti.strings.errors"; //$NON-NLS-1$
	public static String stiServiceUnavailable;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Errors.class);
	}

	/**
	 * Private constructor, because only the static fields are used.
	 */
	private Errors() {
	}
}
