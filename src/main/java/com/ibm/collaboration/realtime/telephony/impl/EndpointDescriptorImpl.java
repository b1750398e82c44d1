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
    private String _label = null;
    private String _description = null;
    private String _displayValue = null;
    private boolean _isVideoDevice = false;
    private boolean _isUserDefined = false;
    private boolean _isSutSoftphone = false;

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
    public String getLabel() {
        return _label;
    }
    public void setLabel(String value) {
        _label = value;
    }
    public String getDescription() {
        return _description;
    }
    public void setDescription(String value) {
        _description = value;
    }
    public String getDisplayValue() {
        return _displayValue;
    }
    public void setDisplayValue(String value) {
        _displayValue = value;
    }
    public boolean isVideoDevice() {
        return _isVideoDevice;
    }
    public void setIsVideoDevice(boolean value) {
        _isVideoDevice = value;
    }
    public boolean isUserDefined() {
        return _isUserDefined;
    }
    public void setIsUserDefined(boolean value) {
        _isUserDefined = value;
    }
    public boolean isSutSoftphone() {
        return _isSutSoftphone;
    }
    public void setIsSutSoftphone(boolean value) {
        _isSutSoftphone = value;
    }
}
