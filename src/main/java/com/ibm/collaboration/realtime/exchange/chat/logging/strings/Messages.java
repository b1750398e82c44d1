/*
 * Holds localized UI strings. RtcMessages initialization fills the public static fields from the
 * messages bundle when the class loads.
 */
package com.ibm.collaboration.realtime.exchange.chat.logging.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

public final class Messages extends RtcMessages
{   
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.chat.logging.strings.messages"; //$NON-NLS-1$

    static {
		// initialize resource bundle
		initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
    {
    }

    /**
     * Field names act as the bundle keys, so renaming a field needs a matching key change.
     */
    public static String emailAgent;
    public static String senderPrefix;
    public static String fallbackSubject;
    public static String chatSubject;
}
