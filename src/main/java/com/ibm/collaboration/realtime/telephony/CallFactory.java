/*
 * The abstract factory for telephony objects. getInstance returns the instance that
 * CallFactoryInternal.getInstanceInternal supplies, and the abstract create methods make
 * addresses, call managers, options, recording options, endpoint descriptors and media event
 * managers.
 */
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.impl.CallFactoryInternal;
import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;

/**
 * Creates the telephony value objects and hands out the shared managers.
 */
public abstract class CallFactory {
    public static CallFactory getInstance() {
        return CallFactoryInternal.getInstanceInternal();
    }
    public abstract Address createAddress();
    public abstract CallManager createCallManager();
    public abstract CallManager createCallManager(String title);
    public abstract CallOptions createCallOptions();
    public abstract CallRecordingOptions createCallRecordingOptions();
    public abstract EndpointDescriptor createEndpointDescriptor();
    /**
     * Makes a descriptor with its address URI already set.
     */
    public abstract EndpointDescriptor createEndpointDescriptor(String addressUri);
    public abstract MediaEventManager createMediaEventManager();
}
