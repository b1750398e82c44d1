/*
 * Holds localized log message strings. When the class loads, NLS fills each public static field
 * from the bundle named by BUNDLE_NAME, matching fields to keys by name.
 */
package com.ibm.collaboration.realtime.exchange.chat.logging.strings;

import org.eclipse.osgi.util.NLS;

public final class LogMessages extends NLS
{   private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.chat.logging.strings.LogMessages"; //$NON-NLS-1$
	
    static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	private LogMessages()
    {
    }

    /**
     * Each field name must match a key in the bundle for NLS to assign it.
     */
    public static String webDavSaveFailed;
    public static String webDavLoadFailed;
    public static String info_chatTranscriptIoException;
}
