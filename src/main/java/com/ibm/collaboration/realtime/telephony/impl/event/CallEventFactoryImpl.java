package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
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
}
