package com.ibm.collaboration.realtime.telephony.ui.extension;

/**
 * Marks a menu action runnable that wants the call's events.
 */
public interface CallEventListenerActionRunnable {
}
