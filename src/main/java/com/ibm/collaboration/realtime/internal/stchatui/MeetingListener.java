/*
 * Both callbacks carry the MeetingInfo of the request; a failure delivers an integer reason
 * instead of a URL.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import java.net.URL;

/**
 * Told by a MeetingLauncher of the URL that joins a web meeting, or that none could be built.
 */
public interface MeetingListener {
	public void launchMeeting(MeetingInfo meetingInfo, URL url);

	public void meetingCreationFailed(MeetingInfo meetingInfo, int reason);
}
