/*
 * The callback carries the new listener, the event type and the sender given at registration, so a
 * sender can react to new listeners.
 */
package com.ibm.rtccore.notificationcenter;

/**
 * Told by a NotificationCenter when a listener registers for an event type it sends.
 */
public interface NotificationSender {

	public void listenerRegistered(NotificationListener listener, String eventType, Object sender);
}
