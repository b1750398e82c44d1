/*
 * Single callback through which the media layer delivers each MediaEvent.
 */
package com.ibm.collaboration.realtime.telephony.media;

/**
 * Receives the events of the media layer.
 */
public interface MediaEventListener {
    public void mediaEventReceived(MediaEvent evt);
}
