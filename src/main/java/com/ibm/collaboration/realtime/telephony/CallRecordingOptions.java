/*
 * Read-only recording settings: a file name or output stream as the target, plus audio-only,
 * compression and on-server flags.
 */
package com.ibm.collaboration.realtime.telephony;

import java.io.OutputStream;

/**
 * Where and how a call is recorded.
 */
public interface CallRecordingOptions {
    public String getFileName();
    public OutputStream getOutputStream();
    public boolean isAudioOnly();
    public boolean isCompressed();
    public boolean isOnServer();
}
