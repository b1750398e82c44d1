/*
 * Media event listener that also hands the media manager a Properties set for a call id, so one
 * object serves both event delivery and per-call settings.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.media.MediaEventListener;

import java.util.Properties;

/**
 * A media event listener that also supplies the settings of a call to the media manager.
 */
public interface MediaManagerListener extends MediaEventListener {
	public Properties getProperties(String callId);
}
