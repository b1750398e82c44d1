/*
 * Service event of type "providerPropertiesChanged" that carries a provider's properties and the
 * set of names that changed, all fixed at construction.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.ProviderPropertiesEvent;
import java.util.Properties;
import java.util.Set;

/**
 * The properties of a provider in a community changed; the names that changed come with them.
 */
public class ProviderPropertiesEventImpl extends ServiceEventImpl implements ProviderPropertiesEvent {
    private static final long serialVersionUID = 1L;
    private final Properties _properties;
    private final Set<String> _changed;

    ProviderPropertiesEventImpl(String providerId, String communityId, Properties properties, Set<String> changed) {
        // The super constructor sets the event type first; provider and community go through the
        // inherited setters, and the two collections are kept as given.
        super("providerPropertiesChanged"); //$NON-NLS-1$
        setProviderId(providerId);
        setCommunityId(communityId);
        _properties = properties;
        _changed = changed;
    }
    public Properties getProperties() {
        return _properties;
    }
    public Set<String> getChangedProperties() {
        return _changed;
    }
}
