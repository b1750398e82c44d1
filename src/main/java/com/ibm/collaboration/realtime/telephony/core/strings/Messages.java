package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the telephony core that a person sees, such as the names of the computer endpoints.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.core.strings.messages"; //$NON-NLS-1$

    public static String computer;
    public static String computer_as_phone;
    public static String computer_audio_video;
    public static String declined_the_invitation;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
