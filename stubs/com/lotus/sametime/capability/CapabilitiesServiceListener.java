package com.lotus.sametime.capability;

/** Stand-in for the community toolkit's capability service listener. */
public interface CapabilitiesServiceListener {
    void capabilityChanged(CapabilityEvent event);

    void capabilityRemoved(CapabilityEvent event);

    void myCapabilitySetFailed(CapabilityEvent event);

    void myCapabilityRemoveFailed(CapabilityEvent event);

    void capabilityServiceAvailable(CapabilityEvent event);

    void capabilityServiceUnavailable(CapabilityEvent event);
}
