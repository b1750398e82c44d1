/*
 * Holds the recording choices for a call, read through getters only: audio with video, compressed,
 * made on the client, with neither a file name nor an output stream set.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import java.io.OutputStream;

/**
 * Recording options: by default a compressed audio and video recording on the client, to no file
 * yet.
 */
public class CallRecordingOptionsImpl implements CallRecordingOptions {
    private String _fileName = null;
    private OutputStream _outputStream = null;
    private boolean _audioOnly = false;
    private boolean _compressed = true;
    private boolean _onServer = false;

    /**
     * Package-private, so instances come only from code in this package, and every field keeps its
     * declared default.
     */
    CallRecordingOptionsImpl() {
    }
    public String getFileName() {
        return _fileName;
    }
    public OutputStream getOutputStream() {
        return _outputStream;
    }
    public boolean isAudioOnly() {
        return _audioOnly;
    }
    public boolean isCompressed() {
        return _compressed;
    }
    public boolean isOnServer() {
        return _onServer;
    }
}
