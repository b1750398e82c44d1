/*
 * Can be instantiated as is, giving a listener that does nothing.
 */
package com.ibm.rtccore.notificationcenter;

/**
 * A NotificationListener that ignores every notification; subclasses override what they need.
 */
public class NotificationAdapter implements NotificationListener {

	public void notification(Notification notification) {
	}
}
