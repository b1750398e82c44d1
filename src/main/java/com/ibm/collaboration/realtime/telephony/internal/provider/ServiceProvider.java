package com.ibm.collaboration.realtime.telephony.internal.provider;

import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;

/**
 * A call service provider as registered: its id, community, configuration, and the service
 * itself, created on first use.
 */
public interface ServiceProvider {
    public String getId();
    /** The community the provider serves, or null for all. */
    public String getCommunityId();
    /** Order among providers: higher is preferred. */
    public int getPreference();
    public ConferenceSettings getConferenceSettings();
    public String getConfigurationProperty(String name);
    public boolean isCapabilitySupported(String capability);
    public CallServiceProvider getCallServiceProvider();
}
