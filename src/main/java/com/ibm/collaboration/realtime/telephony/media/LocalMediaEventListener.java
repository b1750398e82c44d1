/*
 * Callback for local audio samples: one method for what the speaker plays, one for what the
 * microphone sends, each given mono and stereo 16-bit buffers with their lengths.
 */
package com.ibm.collaboration.realtime.telephony.media;

/**
 * Receives the local audio samples played and captured.
 */
public interface LocalMediaEventListener {
    public void speakerDataReceived(short in_shMonoPcmS16S[], short in_shStereoPcmS16S[],
            int in_nStereoLength, int in_nMonoLength, boolean in_bUseS16Pcm);
    public void microphoneDataSent(short in_shMonoPcmS16S[], short in_shStereoPcmS16S[],
            int in_nStereoLength, int in_nMonoLength, boolean in_bUseS16Pcm);
}
