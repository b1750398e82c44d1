/*
 * Links the client's notification and admin-message listeners to the community session. Outgoing
 * notifications become posts of POST_TYPE whose one-byte details carry the response flag. Incoming
 * posts reach posted, which keeps only those with details type POST_DATA_TYPE and rebuilds the
 * notification and its sender from them. Admin messages go unchanged to a snapshot of the admin
 * listeners. Addressees a post fails to reach are only logged.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.notification.NotificationServiceImpl;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.notification.AdminMessageEvent;
import com.ibm.collaboration.realtime.notification.AdminMessageListener;
import com.ibm.collaboration.realtime.notification.Notification;
import com.ibm.collaboration.realtime.notification.NotificationEvent;
import com.ibm.collaboration.realtime.notification.NotificationListener;
import com.lotus.sametime.community.AdminMsgEvent;
import com.lotus.sametime.community.AdminMsgListener;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.post.Post;
import com.lotus.sametime.post.PostEvent;
import com.lotus.sametime.post.PostListener;
import com.lotus.sametime.post.PostService;
import com.lotus.sametime.post.PostServiceListener;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Passes the messages the server's administrator sends on to the AdminMessageListeners, and
 * carries notifications between users as posts: type as title, message as text, whether a response
 * is allowed as the details.
 */
public class STNotificationService extends NotificationServiceImpl implements AdminMsgListener, PostServiceListener, PostListener {

	private static final Logger _logger = Logger.getLogger(STNotificationService.class.getName());

	/** Post type and details type of a notification (invitation posts have details type 0). */
	static final int POST_TYPE = 0x1A;
	static final int POST_DATA_TYPE = 0x1;

	private final PostService _postService;

	public STNotificationService(CommunityService community, RtcSession session) {
		super(session);
		community.addAdminMsgListener(this);
		// The post component is looked up by name; a component of another type fails the cast.
		_postService = (PostService) community.getSession().getCompApi("com.lotus.sametime.post.PostComp");
		// The post type is registered and the listener added in the constructor, so notifications
		// can arrive as soon as the service exists.
		_postService.registerPostType(POST_TYPE);
		_postService.addPostServiceListener(this);
	}

	public void adminMsgReceived(AdminMsgEvent event) {
		AdminMessageEvent e = new AdminMessageEvent(event.getText());
		// Listeners are called over a copy, so one may remove itself while handling the message.
		for (Object l : (Vector) _adminMessageListeners.clone()) {
			((AdminMessageListener) l).adminMessageReceived(e);
		}
	}

	/** Sends to each addressee's sessions; an addressee who is not signed in is logged with the reason. */
	public void sendNotification(PresentityKey[] receipients, Notification notification, boolean isResponseAllowed) {
		STUser[] users = new STUser[receipients.length];
		// Each key becomes an STUser through STRtcSession, in the same order.
		for (int i = 0; i < users.length; i++) {
			users[i] = STRtcSession.createSTUser(receipients[i]);
		}
		// The title is the notification type and the text is its message. The details are one
		// byte, 1 when a response is allowed and 0 otherwise, which posted reads back as
		// details[0] != 0.
		Post post = _postService.createPost(POST_TYPE, notification.getNotificationType(), notification.getMessage(),
				POST_DATA_TYPE, new byte[] { (byte) (isResponseAllowed ? 1 : 0) }, users, false);
		// This service listens on each post it sends, so addressees the post does not reach arrive
		// at sendToUserFailed.
		post.addPostListener(this);
		post.send();
	}

	public void sendNotification(MeetingParticipant[] receipients, Notification notification, boolean isResponseAllowed) {
		// Takes each participant's key and sends through the key-based overload.
		PresentityKey[] keys = new PresentityKey[receipients.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = receipients[i].getKey();
		}
		sendNotification(keys, notification, isResponseAllowed);
	}

	/* PostServiceListener: a notification from another user */
	public void posted(PostEvent event) {
		Post post = event.getPost();
		// Posts with any other details type are ignored here.
		if (post.getDetailsType() != POST_DATA_TYPE) {
			return;
		}
		// The sender becomes a MeetingParticipant, and a first details byte other than zero means
		// a response is allowed.
		NotificationEvent e = new NotificationEvent(new Notification(post.getTitle(), post.getMessage()),
				STMeeting.createMeetingParticipant(post.getSenderDetails()), post.getDetails()[0] != 0);
		for (Object l : _notificationListeners) {
			((NotificationListener) l).notificationReceived(e);
		}
	}

	/* PostListener: an addressee the notification did not reach */
	public void sendToUserFailed(PostEvent event) {
		// Only logged: the code that sent the notification is not told which addressee failed.
		_logger.warning("notification " + event.getPost().getTitle() + " not delivered to "
				+ event.getPostedUser().getId().getId() + ", reason " + event.getReason());
	}

	/**
	 * Responses to notifications are ignored.
	 */
	public void userResponded(PostEvent event) {
	}
}
