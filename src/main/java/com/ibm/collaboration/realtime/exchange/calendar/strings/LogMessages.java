/*
 * Fills the public static String fields with localized log messages from the named resource bundle
 * when the class is initialized, matching each field to the key of the same name.
 */
package com.ibm.collaboration.realtime.exchange.calendar.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Localized log messages.
 */
public final class LogMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.calendar.strings.LogMessages"; //$NON-NLS-1$

    public static String info_entryChangedNotSupported;
    public static String info_syncEntryNotSupported;

    static {
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages()
    {
    }
}
