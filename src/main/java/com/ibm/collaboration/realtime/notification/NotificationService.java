package com.ibm.collaboration.realtime.notification;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.Service;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;

/**
 * This is the interface for sending and receiving notifications to/from other users. 
 * <P>
 * A notification could be any (simple) message that is sent from one user
 * to another. The receiver checks the notification type to find
 * out what the notification means.
 * <P>
 * Typical use cases for notifications are to inform the user about a state change
 * that cannot be determined by the presence state of all connected identities
 * or tools in the meeting.
 * <P>
 * Sending of notifications might be done between two or more meeting participants.
 * A listener must be registered to be able to receive notifications. 
 * <P>
 * Example: 'requestKeys' is used to send a notification to a meeting participant
 * requesting a new set of encoding keys for encrypted data.
 * <pre>
 * String requestKeys = "<keyRequest xmlns='urn:ietf:params:xml:ns:xmpp-accesscontrol'/>";
 * notificationService.sendNotification(participant,
 *   new Notification(MediaHandler.ACCESS_NETWORK_NOTIFICATION,requestKeys),false );
 * </pre>
 * On the receiver side the notification listener could check if the notification type
 * as an incoming key request by checking 'MediaHandler.ACCESS_NETWORK_NOTIFICATION'.
 * The sender of the notification might also be validated before sending reply.
 * @see com.ibm.collaboration.realtime.notification.Notification
 * @see com.ibm.collaboration.realtime.notification.NotificationListener
 * @see com.ibm.collaboration.realtime.notification.NotificationEvent
 * @ibm-api 
 */
public interface NotificationService
  extends Service
{
  /**
   * Sends a notification between a list of participants.
   * <pre>
   * USAGE:
   * 1. acquire service
   *    notificationService = (NotificationService)realtime.getService(NotificationService.SERVICE_NAME);
   * 2. add notification listener
   *    notificationService.addNotificationListener(myNotificationListener);
   * 3. send notification
   *    notificationService.sendNotification(targetParticipants,
   *                                         new Notification("NoteIdentifier1","My notification message"),
   *                                         false);
   * 4. notification receipt
   *    myNotificationListener.notificationReceived(NotificationEvent e ) { ... }
   * 5. remove listener
   *    notificationService.removeNotificationListener(myNotificationListener);
   *
   * </pre>
   * @param receipients the keys of participants or clients to which the notification
   *                    need to be sent.
   *                    If the array <code>receipients</code> is <code>null</code>,
   *                    the notification is addressed to all currently
   *                    present participants in a meeting. If notification is used in presence
   *                    applications, <code>null</code> denotes all subscribed contacts.
   * @param notification the notification to be sent.
   * @param isResponseAllowed indicates whether a response is allowed
   * @see MeetingParticipant
   * @see Notification
   */
  void sendNotification(PresentityKey[] receipients,
                        Notification notification,
                        boolean isResponseAllowed);

  /**
   * Sends a notification between a list of participants.
   * <P>
   * <b>Note.</b>Please also note that MeetingParticipants are only available with RTC running
   * meeting related services.
   * <pre>
   * USAGE:
   * 1. acquire service
   *    notificationService = (NotificationService)realtime.getService(NotificationService.SERVICE_NAME);
   * 2. add notification listener
   *    notificationService.addNotificationListener(myNotificationListener);
   * 3. send notification
   *    notificationService.sendNotification(myParticipantLookup.lookup(null),
   *                                         new Notification("NoteIdentifier1","My notification message"),
   *                                         false);
   * 4. notification receipt
   *    myNotificationListener.notificationReceived(NotificationEvent e ) { ... }
   * 5. remove listener
   *    notificationService.removeNotificationListener(myNotificationListener);
   *
   * </pre>
   * @param receipients the participants to which the notification
   *                    need to be sent.
   *                    If the array <code>receipients</code> is <code>null</code>,
   *                    the notification is addressed to all currently
   *                    present participants in a meeting. If notification is used in presence
   *                    applications, <code>null</code> denotes all subscribed contacts.
   * @param notification the notification to be sent.
   * @param isResponseAllowed indicates whether a response is allowed
   * @see MeetingParticipant
   * @see Notification
   */
  void sendNotification(MeetingParticipant[] receipients,
                        Notification notification,
                        boolean isResponseAllowed);

  /**
   * Adds a notification listener. Adding the same listener multiple times adds
   * it only once.
   * @param listener the notification listener to add.
   * @see com.ibm.collaboration.realtime.notification.Notification
   * @see com.ibm.collaboration.realtime.notification.NotificationListener
   * @see com.ibm.collaboration.realtime.notification.NotificationEvent
   */
  void addNotificationListener(NotificationListener listener);

  /**
   * Removes a notification listener. Removing a non-registered listener does nothing.
   * @param listener the notification listener to remove.
   * @see com.ibm.collaboration.realtime.notification.Notification
   * @see com.ibm.collaboration.realtime.notification.NotificationListener
   * @see com.ibm.collaboration.realtime.notification.NotificationEvent
   */
  void removeNotificationListener(NotificationListener listener);

  /**
   * Adds an administration message listener. Adding the same listener multiple times adds
   * it only once.
   * @param listener the administration message listener to add.
   * @see com.ibm.collaboration.realtime.notification.AdminMessageListener
   * @see com.ibm.collaboration.realtime.notification.AdminMessageEvent
   * @ibm-illegal 
   */
  void addAdminMessageListener(AdminMessageListener listener);

  /**
   * Removes an administration message listener. Removing a non-registered listener does nothing.
   * @param listener the administration message listener to remove.
   * @see com.ibm.collaboration.realtime.notification.AdminMessageListener
   * @see com.ibm.collaboration.realtime.notification.AdminMessageEvent
   * @ibm-illegal 
   */
  void removeAdminMessageListener(AdminMessageListener listener);
}
