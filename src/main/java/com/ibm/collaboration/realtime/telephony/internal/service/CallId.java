package com.ibm.collaboration.realtime.telephony.internal.service;

/**
 * A provider's id of a call, with the provider's own data about it.
 */
public class CallId {
    private final String _id;
    private final Object _providerData;

    public CallId(String id, Object providerData) {
        _id = id;
        _providerData = providerData;
    }
    public String getId() {
        return _id;
    }
    public Object getProviderData() {
        return _providerData;
    }
    public String toString() {
        return _id;
    }
}
