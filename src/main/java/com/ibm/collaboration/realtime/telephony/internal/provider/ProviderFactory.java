/*
 * Hands out one service provider manager and one meeting settings manager from a single shared
 * factory, creating each on its first request. Both getters are synchronized, so concurrent first
 * calls still create only one of each.
 */
package com.ibm.collaboration.realtime.telephony.internal.provider;

import com.ibm.collaboration.realtime.telephony.impl.provider.ServiceProviderManagerImpl;

/**
 * Hands out the shared service provider manager.
 */
public class ProviderFactory {
    private static final ProviderFactory _instance = new ProviderFactory();
    private ServiceProviderManager _manager = null;

    public static ProviderFactory getInstance() {
        return _instance;
    }
    /**
     * Every call after the first returns the same manager.
     */
    public synchronized ServiceProviderManager createServiceProviderManager() {
        if (_manager == null) {
            _manager = new ServiceProviderManagerImpl();
        }
        return _manager;
    }
    private MeetingConferenceSettingsManagerInternal _meetingSettings = null;

    public synchronized MeetingConferenceSettingsManagerInternal getMeetingConferenceSettingsManager() {
        if (_meetingSettings == null) {
            _meetingSettings = new MeetingConferenceSettingsManagerInternal();
        }
        return _meetingSettings;
    }
}
