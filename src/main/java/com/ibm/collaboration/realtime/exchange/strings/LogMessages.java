/*
 * Holds localized log text: when the class loads, NLS fills each public static String field from
 * the same-named key in the bundle.
 */
package com.ibm.collaboration.realtime.exchange.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Localized log messages.
 */

public final class LogMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.strings.LogMessages";

    /**
     * Stays null if the bundle lacks this key.
     */
    public static String configurationFailure;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages()
    {
    }
    
}
