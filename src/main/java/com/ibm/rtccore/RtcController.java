/*
 * Declares calls keyed by space name: join and rejoin take the space's password, while leave and
 * refresh need only the name; updates are then read through the returned notification center.
 */
package com.ibm.rtccore;

import com.ibm.rtccore.notificationcenter.NotificationCenter;

/**
 * Joins and leaves the spaces of an rtc4web server and delivers their updates through its
 * notification center.
 */
public interface RtcController {

	public void join(String spaceName, String password);

	public void rejoin(String spaceName, String password);

	public void leave(String spaceName);

	public void refresh(String spaceName);

	public NotificationCenter getNotificationCenter();
}
