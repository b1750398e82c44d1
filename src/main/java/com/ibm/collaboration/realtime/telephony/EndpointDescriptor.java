/*
 * A mutable device description with getter and setter pairs. It covers the address URI, the kind
 * flags (computer, telephone, video, voicemail, softphone), and the label, description and display
 * value shown to the user. It also holds the no-answer timeout and whether the user defined the
 * device and whether it is available. Only getKey has no setter, so the key cannot be changed
 * through this interface, which lets EndpointManager index descriptors by it.
 */
package com.ibm.collaboration.realtime.telephony;

/**
 * A device the user takes calls on (the computer, a telephone number...), known by its key, with
 * the label the user gave it and the seconds it rings before the call goes to the next device.
 */
public interface EndpointDescriptor {
    public String getKey();
    public String getAddressUri();
    public void setAddressUri(String addressUri);
    public boolean isComputer();
    public void setIsComputer(boolean value);
    public boolean isTelephone();
    public void setIsTelephone(boolean value);
    public String getLabel();
    public void setLabel(String value);
    public String getDescription();
    public void setDescription(String value);
    public String getDisplayValue();
    public void setDisplayValue(String value);
    public int getNoAnswerSeconds();
    public void setNoAnswerSeconds(int value);
    public boolean isUserDefined();
    public void setIsUserDefined(boolean value);
    public boolean isVideoDevice();
    public void setIsVideoDevice(boolean value);
    public boolean isVoicemailDevice();
    public void setIsVoicemailDevice(boolean value);
    public boolean isSutSoftphone();
    public void setIsSutSoftphone(boolean value);
    public boolean isAvailable();
    public void setIsAvailable(boolean value);
}
