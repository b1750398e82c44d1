package com.ibm.collaboration.realtime.telephony.internal.provider;

import java.util.List;

/**
 * The registered call service providers, most preferred first.
 */
public interface ServiceProviderManager {
    public List<ServiceProvider> getProviders();
    /** The providers that serve the community (those for all communities included). */
    public List<ServiceProvider> getProviders(String communityId);
    /** The provider with this id, or null. */
    public ServiceProvider getProvider(String id);
    /** The provider with this id that serves the community, or null. */
    public ServiceProvider getProvider(String id, String communityId);
    /** The most preferred provider of the community that supports the capability, or null. */
    public ServiceProvider getProviderForCapability(String capability, String communityId);
}
