/*
 * Fills each public static String field from the same-named key of the log-messages bundle through
 * NLS when the class loads.
 */
package com.ibm.collaboration.realtime.telephony.sti.strings;

import org.eclipse.osgi.util.NLS;

/** Log texts of the unified-telephony (STI) plug-in. */
public class LogMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.sti.strings.logmessages"; //$NON-NLS-1$
	/**
	 * Fields are bound by name, so renaming one here requires renaming its key in the bundle.
	 */
	public static String cannotApplyLocationRuleSet;
	public static String cannotApplyRule;
	public static String cannotApplyRuleSet;
	public static String cannotClearRules;
	public static String currentLocationName;
	public static String noLocationRules;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	/**
	 * Private constructor, because only the static fields are used.
	 */
	private LogMessages() {
	}
}
