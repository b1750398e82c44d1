/*
 * One callback receives every type the listener registered for, so implementations check the type
 * or data.
 */
package com.ibm.rtccore.notificationcenter;

/**
 * Receives the notifications it is registered for in a NotificationCenter.
 */
public interface NotificationListener {

	public void notification(Notification notification);
}
