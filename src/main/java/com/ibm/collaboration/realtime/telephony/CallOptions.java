/*
 * A serializable bag of call settings: free-form properties, a video flag and a maximum video bit
 * rate, each read and written through a pair of accessors.
 */
package com.ibm.collaboration.realtime.telephony;

import java.io.Serializable;
import java.util.Properties;

/**
 * Options for placing a call.
 */
public interface CallOptions extends Serializable {
    public Properties getProperties();
    public void setProperties(Properties properties);
    public boolean isVideoCall();
    public void setVideoCall(boolean isVideoCall);
    public int getMaximumVideoBitRate();
    public void setMaximumVideoBitRate(int maxBitRate);
}
