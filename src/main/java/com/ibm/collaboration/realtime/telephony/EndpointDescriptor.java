package com.ibm.collaboration.realtime.telephony;

/**
 * A device the user takes calls on (the computer, a telephone number...), known by its key.
 */
public interface EndpointDescriptor {
    public String getKey();
    public String getAddressUri();
    public void setAddressUri(String addressUri);
    public boolean isComputer();
    public void setIsComputer(boolean value);
    public boolean isTelephone();
    public void setIsTelephone(boolean value);
}
