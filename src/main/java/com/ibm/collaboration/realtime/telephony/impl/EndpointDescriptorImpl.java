package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import java.util.UUID;

/**
 * An endpoint known by its key; without a key given, a new unique one is made.
 */
public class EndpointDescriptorImpl implements EndpointDescriptor {
    private final String _key;
    private String _addressUri = null;
    private boolean _isComputer = false;
    private boolean _isTelephone = false;

    EndpointDescriptorImpl() {
        this(UUID.randomUUID().toString());
    }
    EndpointDescriptorImpl(String key) {
        _key = key;
    }
    public String getKey() {
        return _key;
    }
    public String getAddressUri() {
        return _addressUri;
    }
    public void setAddressUri(String addressUri) {
        _addressUri = addressUri;
    }
    public boolean isComputer() {
        return _isComputer;
    }
    public void setIsComputer(boolean value) {
        _isComputer = value;
    }
    public boolean isTelephone() {
        return _isTelephone;
    }
    public void setIsTelephone(boolean value) {
        _isTelephone = value;
    }
    public String toString() {
        return "[key=" + _key + " addressUri=" + _addressUri + "]";
    }
}
