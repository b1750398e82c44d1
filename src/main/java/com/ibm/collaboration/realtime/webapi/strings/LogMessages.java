/*
 * Supplies localized log message text, which Eclipse NLS loads from the named bundle into these
 * static fields when the class initializes.
 */
package com.ibm.collaboration.realtime.webapi.strings;

import org.eclipse.osgi.util.NLS;

public final class LogMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.webapi.strings.logmessages";
    static {
        // initialize resource bundles
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages() {} // prevent instantiation

    /**
     * NLS assigns each field from the bundle key with its exact name.
     */
    public static String cantCreateWebApiSocket;
    public static String cantCloseWebApiSocket;
    public static String invalidStartWebContainerDelay;
    public static String receivedStartWebContainer;
}
