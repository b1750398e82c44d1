package com.ibm.collaboration.realtime.telephony.ui.internal;

/**
 * Marks the renderers that place participants in fixed positions (columns) of the viewer.
 */
public interface PositionConstants {
}
