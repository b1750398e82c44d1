/*
 * Holds the log message templates used by the command dispatcher and thread switcher; NLS fills
 * each field from the same-named key when the class loads.
 */
package com.ibm.collaboration.realtime.exchange.util.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Localized log messages.
 */

public final class LogMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.util.strings.LogMessages";

    public static String startup;
    public static String shutdown;
    /**
     * Bound with the queue size before adding and the command's toString text.
     */
    public static String post;
    public static String info_commandDispatcherNotRunning;
    public static String process;
    public static String processDone;
    public static String processCommandException;
    public static String processCommandsInterrupted;
    /**
     * Bound with the exiting worker thread's name.
     */
    public static String processCommandsFinished;
    public static String invoke;
    public static String info_waitForValueInterrupted;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages()
    {
    }
}
