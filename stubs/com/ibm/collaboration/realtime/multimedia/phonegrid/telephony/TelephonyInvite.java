package com.ibm.collaboration.realtime.multimedia.phonegrid.telephony;

/**
 * Stand-in for the voice engine's telephony invitation, the answer a call observer may give.
 */
public interface TelephonyInvite {
}
