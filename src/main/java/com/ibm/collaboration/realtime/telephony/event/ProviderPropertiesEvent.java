/*
 * Gives a provider's full properties and, separately, the names of those properties that changed.
 */
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;
import java.util.Set;

/**
 * The properties of a call service provider changed.
 */
public interface ProviderPropertiesEvent extends ServiceEvent {
    public Properties getProperties();
    public Set<String> getChangedProperties();
}
