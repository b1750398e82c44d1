/*
 * Get and set access to the call-in text.
 */
package com.ibm.collaboration.realtime.telephony.internal.provider;

/**
 * The text a person reads to dial into a conference (numbers and codes).
 */
public interface CallInInfo {
    public String getText();
    public void setText(String text);
}
