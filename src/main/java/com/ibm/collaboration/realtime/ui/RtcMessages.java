package com.ibm.collaboration.realtime.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Base of the client's message classes; the public static fields of a subclass are filled by the
 * inherited NLS.initializeMessages.
 */
public abstract class RtcMessages extends NLS {
}
