package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.notification.NotificationServiceImpl;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.notification.AdminMessageEvent;
import com.ibm.collaboration.realtime.notification.AdminMessageListener;
import com.ibm.collaboration.realtime.notification.Notification;
import com.lotus.sametime.community.AdminMsgEvent;
import com.lotus.sametime.community.AdminMsgListener;
import com.lotus.sametime.community.CommunityService;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Passes the messages the server's administrator sends on to the AdminMessageListeners.
 */
public class STNotificationService extends NotificationServiceImpl implements AdminMsgListener {

	private static final Logger _logger = Logger.getLogger(STNotificationService.class.getName());

	public STNotificationService(CommunityService community, RtcSession session) {
		super(session);
		community.addAdminMsgListener(this);
	}

	public void adminMsgReceived(AdminMsgEvent event) {
		AdminMessageEvent e = new AdminMessageEvent(event.getText());
		for (Object l : (Vector) _adminMessageListeners.clone()) {
			((AdminMessageListener) l).adminMessageReceived(e);
		}
	}

	/**
	 * The community session carries no notifications between users yet; they are logged and dropped.
	 */
	public void sendNotification(PresentityKey[] receipients, Notification notification, boolean isResponseAllowed) {
		_logger.warning("sendNotification is not carried by this session: " + notification.getMessage());
	}

	public void sendNotification(MeetingParticipant[] receipients, Notification notification, boolean isResponseAllowed) {
		_logger.warning("sendNotification is not carried by this session: " + notification.getMessage());
	}
}
