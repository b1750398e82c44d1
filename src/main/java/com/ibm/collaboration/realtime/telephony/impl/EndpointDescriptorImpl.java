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
    private String _label;
    private String _description;
    private String _displayValue;
    private int _noAnswerSeconds;
    private boolean _userDefined;
    private boolean _videoDevice;
    private boolean _voicemailDevice;
    private boolean _sutSoftphone;
    private boolean _available = true;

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
    public int getNoAnswerSeconds() {
        return _noAnswerSeconds;
    }
    public void setNoAnswerSeconds(int value) {
        _noAnswerSeconds = value;
    }
    public boolean isUserDefined() {
        return _userDefined;
    }
    public void setIsUserDefined(boolean value) {
        _userDefined = value;
    }
    public boolean isVideoDevice() {
        return _videoDevice;
    }
    public void setIsVideoDevice(boolean value) {
        _videoDevice = value;
    }
    public boolean isVoicemailDevice() {
        return _voicemailDevice;
    }
    public void setIsVoicemailDevice(boolean value) {
        _voicemailDevice = value;
    }
    public boolean isSutSoftphone() {
        return _sutSoftphone;
    }
    public void setIsSutSoftphone(boolean value) {
        _sutSoftphone = value;
    }
    public boolean isAvailable() {
        return _available;
    }
    public void setIsAvailable(boolean value) {
        _available = value;
    }
    public String toString() {
        return "[key=" + _key + " addressUri=" + _addressUri + "]";
    }
}
