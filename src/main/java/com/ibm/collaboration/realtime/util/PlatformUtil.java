package com.ibm.collaboration.realtime.util;

import org.eclipse.core.runtime.Platform;

/**
 * What the running platform holds.
 */
public class PlatformUtil {

    /** Whether the unified-telephony plug-in is installed. */
    public static boolean isSutEnabled() {
        return Platform.isRunning() && Platform.getBundle("com.ibm.collaboration.realtime.telephony.sti") != null; //$NON-NLS-1$
    }
}
