package com.ibm.collaboration.realtime.installhandler.oi.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Log messages for the OI install handler
 */
public class LogMessages extends NLS
{
    /**
     * Resolves to LogMessages.properties in this package.
     */
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.installhandler.oi.strings.LogMessages";

    // Install messages
    public static String oiInstalledByMsiAlready;

    /**
     * Fills each static String field from the bundle entry of the same name.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages()
    {
    }
}
