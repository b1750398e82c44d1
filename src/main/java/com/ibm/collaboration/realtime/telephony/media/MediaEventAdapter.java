package com.ibm.collaboration.realtime.telephony.media;

/**
 * Empty implementation of both media listener interfaces,
 * so that subclasses only override the methods they need.
 */
public class MediaEventAdapter implements MediaEventListener, LocalMediaEventListener 
{

    /**
     * Every listener method here is an empty no-op, so callbacks a subclass does not override are
     * silently ignored.
     */
    public MediaEventAdapter() {}

	public void mediaEventReceived(MediaEvent evt)
	{

	}

	public void speakerDataReceived(
		short in_shMonoPcmS16S[], short in_shStereoPcmS16S[], 
		int in_nStereoLength, int in_nMonoLength, boolean in_bUseS16Pcm) 
	{

	}

	public void microphoneDataSent(
		short in_shMonoPcmS16S[], short in_shStereoPcmS16S[], 
		int in_nStereoLength, int in_nMonoLength, boolean in_bUseS16Pcm) 
	{

	}

}
