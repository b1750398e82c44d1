/*
 * One operation: play the media file at the given path name, reporting failure as
 * TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Plays a media file on a call's device.
 */
public interface MediaPlayer {
    public void play(String pathname) throws TelephonyServiceException;
}
