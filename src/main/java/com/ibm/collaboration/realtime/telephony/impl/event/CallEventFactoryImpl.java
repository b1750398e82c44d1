/*
 * Supplies the concrete event objects behind the CallEventFactory methods; since the event
 * constructors are package-private, code outside this package gets events only through here. Each
 * call returns a new object with its fields at their defaults for the caller to fill in; the two
 * service events and the provider event come back with their event type already set.
 */
package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ProviderPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.event.IncomingCallEventInternal;

/**
 * Builds the event beans, whose constructors are package-private.
 */
public class CallEventFactoryImpl extends CallEventFactory {
    @Override
    public CallEventInternal createCallEvent() {
        return new CallEventImpl();
    }
    @Override
    public IncomingCallEventInternal createIncomingCallEvent() {
        return new IncomingCallEventImpl();
    }
    @Override
    public ServiceErrorEvent createServiceErrorEvent() {
        return new ServiceErrorEventImpl();
    }
    @Override
    public ParticipantAddedEvent createParticipantAddedEvent() {
        return new ParticipantAddedEventImpl();
    }
    @Override
    public CallPropertiesEvent createCallPropertiesEvent() {
        return new CallPropertiesEventImpl();
    }
    @Override
    public ServiceEvent createServiceAvailableEvent() {
        // The event type string is the only difference between the available and unavailable
        // events; both keep the default service type and a null community and provider.
        return new ServiceEventImpl("serviceAvailable"); //$NON-NLS-1$
    }
    @Override
    public ServiceEvent createServiceUnavailableEvent() {
        return new ServiceEventImpl("serviceUnavailable"); //$NON-NLS-1$
    }
    @Override
    public ProviderPropertiesEvent createProviderPropertiesChangedEvent(String providerId, String communityId,
            java.util.Properties properties, java.util.Set<String> changed) {
        // The properties and the set of changed names are stored as the same objects, so later
        // changes to them show through the event.
        return new ProviderPropertiesEventImpl(providerId, communityId, properties, changed);
    }
}
