/*
 * A width, a height and a description of one resolution, each readable and settable.
 */
package com.ibm.collaboration.realtime.telephony.internal.device;

/**
 * A video resolution a media engine supports.
 */
public interface VideoResolution {
    public String getDescription();
    public void setDescription(String description);
    public int getWidth();
    public void setWidth(int width);
    public int getHeight();
    public void setHeight(int height);
}
