/*
 * Looks up registered providers by id, community, capability or unique id. The two default methods
 * walk getProviders in its order, so their results keep the most-preferred-first order.
 */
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
    /** The providers that support every one of the capabilities. */
    public default java.util.List<ServiceProvider> getProvidersByCapability(String[] capabilities) {
        java.util.List<ServiceProvider> result = new java.util.ArrayList<ServiceProvider>();
        for (ServiceProvider sp : getProviders()) {
            boolean all = true;
            for (String c : capabilities) {
                // Uses &= so every capability is checked. An empty array makes every provider
                // match.
                all &= sp.isCapabilitySupported(c);
            }
            if (all) {
                result.add(sp);
            }
        }
        return result;
    }
    public default ServiceProvider getProviderByUniqueId(String uniqueId) {
        for (ServiceProvider sp : getProviders()) {
            // The first match in preference order wins. A null uniqueId matches nothing, so the
            // result is null.
            if (sp.getUniqueId().equals(uniqueId)) {
                return sp;
            }
        }
        return null;
    }
}
