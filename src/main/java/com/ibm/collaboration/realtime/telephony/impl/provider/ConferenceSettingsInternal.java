package com.ibm.collaboration.realtime.telephony.impl.provider;

import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;

/**
 * Conference settings as the core reads them: getConferenceSettingsProperties gives the values
 * copied into a call's properties.
 */
public interface ConferenceSettingsInternal extends ConferenceSettings {
}
