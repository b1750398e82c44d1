package com.ibm.collaboration.realtime.telephony.internal.provider;

/**
 * The numbers and codes to dial into a conference.
 */
public interface ConferenceCallInInfo extends CallInInfo {
}
