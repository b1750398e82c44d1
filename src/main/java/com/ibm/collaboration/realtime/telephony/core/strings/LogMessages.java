package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log texts of the telephony core.
 */
public class LogMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.core.strings.logmessages"; //$NON-NLS-1$

    public static String warn_service_provider_problem;
    public static String warn_telephone_number_service_problem;

    static {
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }
}
