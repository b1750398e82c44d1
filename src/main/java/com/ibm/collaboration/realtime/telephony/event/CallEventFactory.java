/*
 * Builds every event object that a provider dispatches through one shared factory. Each create
 * method returns an empty event of one kind for the provider to fill; only the provider-properties
 * event takes its content at creation.
 */
package com.ibm.collaboration.realtime.telephony.event;

import com.ibm.collaboration.realtime.telephony.impl.event.CallEventFactoryImpl;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.event.IncomingCallEventInternal;

/**
 * Creates the events that call service providers dispatch.
 */
public abstract class CallEventFactory {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and
     * never null.
     */
    private static final CallEventFactory _instance = new CallEventFactoryImpl();

    public static CallEventFactory getInstance() {
        return _instance;
    }
    public abstract CallEventInternal createCallEvent();
    public abstract IncomingCallEventInternal createIncomingCallEvent();
    public abstract ServiceErrorEvent createServiceErrorEvent();
    public abstract ParticipantAddedEvent createParticipantAddedEvent();
    public abstract CallPropertiesEvent createCallPropertiesEvent();
    public abstract ServiceEvent createServiceAvailableEvent();
    public abstract ServiceEvent createServiceUnavailableEvent();
    /**
     * The properties are the provider's full set, and changed names those among them that changed;
     * ProviderPropertiesEvent gives them back separately.
     */
    public abstract ProviderPropertiesEvent createProviderPropertiesChangedEvent(String providerId, String communityId,
            java.util.Properties properties, java.util.Set<String> changed);
}
