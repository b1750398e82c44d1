package com.ibm.collaboration.realtime.telephony.ui.utils;

/**
 * The font and colour keys of the call window, under which FontColorUtils caches them.
 */
public interface FontColorConstants {
}
