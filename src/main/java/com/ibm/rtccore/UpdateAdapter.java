/*
 * Filters a controller's notifications down to one space. A notification whose data is an
 * RtcControllerEvent carrying an Update for the named space goes to the subclass's update(); every
 * other notification is dropped.
 */
package com.ibm.rtccore;

import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

/**
 * Hands the updates of one space, delivered by a controller, to update(). It registers itself for
 * the controller's Update notifications from any sender.
 */
public abstract class UpdateAdapter implements NotificationListener {

	private final String spaceName;

	public UpdateAdapter(String spaceName, HttpRtcController controller) {
		this.spaceName = spaceName;
		controller.getNotificationCenter().addNotificationListener(RtcControllerEvent.UPDATE_EVENT, this);
	}

	public void notification(Notification notification) {
		if (notification.getData() instanceof RtcControllerEvent) {
			Update update = ((RtcControllerEvent) notification.getData()).getUpdate();
			// A null update, or one for another space, is ignored; spaceName is on the left so
			// that a null space name in the update does not throw.
			if (update != null && spaceName.equals(update.getSpaceName())) {
				update(update);
			}
		}
	}

	public abstract void update(Update update);
}
