/*
 * Abstract base that holds the session and two listener lists, one for notifications and one for
 * admin messages, which subclasses use to deliver those events. Each add or remove copies the
 * current Vector, edits the copy and then stores the copy in the field, so these methods never
 * change a Vector that is already in the field.
 */
package com.ibm.collaboration.realtime.internal.notification;

import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.notification.AdminMessageListener;
import com.ibm.collaboration.realtime.notification.NotificationListener;
import com.ibm.collaboration.realtime.notification.NotificationService;

import java.util.Vector;

public abstract class NotificationServiceImpl implements NotificationService {
	protected Vector _notificationListeners;
	protected Vector _adminMessageListeners;
	protected RtcSession _rtcSession;

	public NotificationServiceImpl(RtcSession session) {
		_rtcSession = session;
		_notificationListeners = new Vector(1);
		_adminMessageListeners = new Vector(1);
	}

	public synchronized void addNotificationListener(NotificationListener listener) {
		Vector newVector = (Vector) _notificationListeners.clone();
		newVector.addElement(listener);
		_notificationListeners = newVector;
	}

	/**
	 * If the listener is not in the list, the copy is left unchanged but still replaces the field.
	 * A listener added twice is stored twice, and removeElement drops only its first occurrence.
	 */
	public synchronized void removeNotificationListener(NotificationListener listener) {
		Vector newVector = (Vector) _notificationListeners.clone();
		newVector.removeElement(listener);
		_notificationListeners = newVector;
	}

	public synchronized void addAdminMessageListener(AdminMessageListener listener) {
		Vector newVector = (Vector) _adminMessageListeners.clone();
		newVector.addElement(listener);
		_adminMessageListeners = newVector;
	}

	public synchronized void removeAdminMessageListener(AdminMessageListener listener) {
		Vector newVector = (Vector) _adminMessageListeners.clone();
		newVector.removeElement(listener);
		_adminMessageListeners = newVector;
	}

	public RtcSession getRtcSession(){
		return _rtcSession;
	}
}
