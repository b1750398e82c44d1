/*
 * Plain mutable holder of a resolution's description, width and height; nothing checks the sizes,
 * so zero or negative values are kept as given.
 */
package com.ibm.collaboration.realtime.telephony.impl.device;

import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;

/**
 * A video resolution: a description with its width and height.
 */
public class VideoResolutionImpl implements VideoResolution {
    private String _description;
    private int _width;
    private int _height;

    public String getDescription() {
        return _description;
    }
    public void setDescription(String description) {
        _description = description;
    }
    public int getWidth() {
        return _width;
    }
    public void setWidth(int width) {
        _width = width;
    }
    public int getHeight() {
        return _height;
    }
    public void setHeight(int height) {
        _height = height;
    }
    public String toString() {
        // A description "VGA" with 640 and 480 prints "VGA 640x480"; a null description prints as
        // "null".
        return _description + " " + _width + "x" + _height; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
