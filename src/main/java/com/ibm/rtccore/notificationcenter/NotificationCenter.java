package com.ibm.rtccore.notificationcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An NotificationCenter is a notification dispatch mechanism that enables the broadcast of information to registered
 * objects. Listeners register for an event type, either for a specific sender or for any sender.
 */
public class NotificationCenter {

	private static final Logger logger = Logger.getLogger(NotificationCenter.class.getName());
	
	/**
	 * The shared notification center.
	 */
	private static final NotificationCenter sharedNotificationCenter;

	/**
	 * A map of NotificationCenters keyed by a name.
	 */
	private static final Map notificationCentersByName = new HashMap();

	/*
	 * Static initializer.
	 */
	static {
		// The shared center is not in the named map, so getNotificationCenter never returns it and
		// disposeNotificationCenter cannot clear it.
		sharedNotificationCenter = new NotificationCenter();
	}

	/**
	 * A placeholder object that is used to register listeners for any object source.
	 */
	private static final Object nullSender = new Object();

	/**
	 * A map of listener lists used to manage listeners.
	 */
	private final Map listenerMapsBySender = new HashMap();

	/**
	 * A map of senders registered by notification type.
	 */
	private final Map senderListsByEventType = new HashMap();

	/**
	 * NotificationCenter Constructor.
	 */
	protected NotificationCenter() {
		super();
	}

	/**
	 * Creates or returns a NotificationCenter that has been registered by name.
	 * 
	 * @param name
	 *            the name of the notification center.
	 * @return the NotificationCenter associated with the name.
	 */
	public static synchronized NotificationCenter getNotificationCenter(String name) {
		// A lookup creates and keeps a center for any unseen name, so a misspelled name yields a
		// new empty center with no error.
		NotificationCenter notificationCenter = (NotificationCenter) notificationCentersByName.get(name);

		if (notificationCenter == null) {
			notificationCenter = new NotificationCenter();
			notificationCentersByName.put(name, notificationCenter);
		}

		return notificationCenter;
	}

	/**
	 * Disposes of a NotificationCenter that has been registered by name.
	 * 
	 * @param name
	 *            the name of the notification center to dispose.
	 */
	public static synchronized void disposeNotificationCenter(String name) {
		// The name is removed before clearing, so a later lookup with it gets a fresh center while
		// holders of the old one keep a center with no listeners or senders.
		NotificationCenter notificationCenter = (NotificationCenter) notificationCentersByName.remove(name);

		if (notificationCenter != null) {
			notificationCenter.dispose();
		}
	}

	/**
	 * Returns the shared notification center.
	 * 
	 * @return the shared notification center.
	 */
	public static NotificationCenter getSharedNotificationCenter() {
		return sharedNotificationCenter;
	}

	/**
	 * Performs clean up duties.
	 */
	protected void dispose() {
		// clear the listener tree
		listenerMapsBySender.clear();
		senderListsByEventType.clear();
	}

	/**
	 * Adds an object to be notified when a listener registers for an event type.
	 * 
	 * @param eventType
	 *            the event type to register the sender for.
	 * @param sender
	 *            an object which implements the NotificationSender interface.
	 */
	public synchronized void addNotificationSender(String eventType, NotificationSender sender) {
		List senderList = getSenderListForEventType(eventType);

		senderList.add(sender);
	}

	/**
	 * Registers a listener to be informed when an event type occurs, regardless of the sender.
	 * 
	 * @param eventType
	 *            the event type to register the listener for
	 * @param listener
	 *            an instance of NotificationListener used to notify the listener if an event occurs.
	 */
	public void addNotificationListener(String eventType, NotificationListener listener) {
		// Registering under nullSender makes the listener receive this event type from every
		// sender.
		addNotificationListener(nullSender, eventType, listener);
	}

	/**
	 * Registers a listener to be informed when an event type associated with a given sender occurs.
	 * 
	 * @param sender
	 *            an object instance used to define whether an Event occurred.
	 * @param eventType
	 *            an object used to define the flavor of event that the listener is interested in info for.
	 * @param listener
	 *            an instance of NotificationListener used to notify the listener if an event occurs.
	 */
	public void addNotificationListener(Object sender, String eventType, NotificationListener listener) {
		// Only the list change and sender lookup are locked; sender notices below run without
		// holding this center's lock.
		List senders;
		synchronized (this) {
			List listenerList = getListenerList(sender, eventType);

			listenerList.add(listener);
			// Get a list of notification senders who've indicated interest in this notification type
			senders = getSenderListForEventType(eventType, false);
			if (senders != null) {
				senders = new ArrayList(senders);
			}
		}
		// Senders registered later are not told about listeners that were already present.
		deliverListenerRegistrationNotice(senders, eventType, listener);
	}

	/**
	 * Remove the given listener from the notification center.
	 * 
	 * @param eventType
	 *            the event type to register the listener for
	 * @param listener
	 *            an instance of NotificationListener used to notify the listener if an event occurs.
	 */
	public synchronized void removeNotificationListener(String eventType, NotificationListener listener) {
		removeNotificationListener(nullSender, eventType, listener);
	}

	/**
	 * Removes a registered listener from the notification center.
	 * 
	 * @param sender
	 *            an object instance used to define whether an Event occurred.
	 * @param eventType
	 *            an object used to define the flavor of event that the listener is interested in info for.
	 * @param listener
	 *            an instance of NotificationListener used to notify the listener if an event occurs.
	 */
	public synchronized void removeNotificationListener(Object sender, String eventType, NotificationListener listener) {
		// Looking up the list creates empty entries if none exist; the empty check then removes
		// the event type entry again, but the sender's inner map stays.
		List listenerList = getListenerList(sender, eventType);

		listenerList.remove(listener);

		if (listenerList.size() == 0) {
			cleanupSourceMaps(sender, eventType);
		}
	}

	/**
	 * Removes all listeners from the notification center attached to the sender.
	 * 
	 * @param sender
	 *            an object instance used to define whether an Event occurred.
	 */
	public synchronized void removeAllListenersForSource(Object sender) {
		// Sender registrations for event types are not affected.
		listenerMapsBySender.remove(sender);
	}

	/**
	 * Construct the Event and launch the notification.
	 * 
	 * @param sender
	 *            an object instance used to define whether an Event occurred.
	 * @param eventType
	 *            an object used to define the flavor of event that the listener is interested in info for.
	 * @param userInfo
	 *            an arbitrary object used to provide contextual information.
	 */
	public void notify(Object sender, String eventType, Object userInfo) {
		// Listeners for all senders hear first, then those for this sender; one registered both
		// ways receives the event twice.
		notify(new Notification(sender, eventType, userInfo));
	}

	/**
	 * Launch the notification.
	 * 
	 * @param event
	 *            the event to send out to listeners.
	 */
	public void notify(Notification event) {
		// notify the 'null' object first since a listener might have
		// registered for all sources
		deliverNotification(nullSender, event);

		// now deliver to the specific source
		deliverNotification(event.getSender(), event);
	}

	/**
	 * Deliver an event.
	 * 
	 * @param sender
	 *            the sender whose listeners receive the event.
	 * @param event
	 *            the event to send out to listeners.
	 */
	protected void deliverNotification(Object sender, Notification event) {
		List list = null;

		// hold the lock while copying the list so that we don't
		// concurrently modify it when delivering notifications below
		synchronized (this) {
			// Listeners added or removed during delivery affect only later notifications.
			Map listenersBySenderHash = (Map) listenerMapsBySender.get(sender);
			List listeners = (listenersBySenderHash == null) ? null : (List) listenersBySenderHash.get(event.getType());
			list = (listeners == null) ? new ArrayList() : new ArrayList(listeners);
		}

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			try {
				NotificationListener listener = (NotificationListener) iter.next();
				// Catching Throwable per listener keeps one failing listener, even one throwing an
				// Error, from stopping delivery to the rest.
				listener.notification(event);
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "deliverNotification", e);
			}
		}
	}

	/**
	 * Returns the list of listeners for the specified sender and event type. Creates the list if none already exists.
	 * 
	 * @param sender
	 *            the sender of the event.
	 * @param eventType
	 *            the type of event.
	 * 
	 * @return the list of listeners.
	 */
	protected List getListenerList(Object sender, String eventType) {
		// Check to see if the underlying multimap exists - if not, make it
		Map listenersBySenderHash = (Map) listenerMapsBySender.get(sender);
		if (listenersBySenderHash == null) {
			listenersBySenderHash = new HashMap();
			listenerMapsBySender.put(sender, listenersBySenderHash);
		}

		List listeners = (List) listenersBySenderHash.get(eventType);
		if (listeners == null) {
			// Lists allow duplicates: the same listener added twice is notified twice, and each
			// removal takes out one copy.
			listeners = new ArrayList();
			listenersBySenderHash.put(eventType, listeners);
		}

		return listeners;
	}

	/**
	 * Clean up the listeners that are registered for a given sender and type if the listener list is empty
	 * 
	 * @param sender
	 *            the object instance used to define whether an Event occurred.
	 * @param eventType
	 *            an object used to define the flavor of event that the listener is interested in info for.
	 */
	protected void cleanupSourceMaps(Object sender, String eventType) {
		// Only remove the entry if the underlying multimap exists
		Map listenersBySenderHash = (Map) listenerMapsBySender.get(sender);
		if (listenersBySenderHash != null) {
			listenersBySenderHash.remove(eventType);
		}
	}

	/**
	 * Deliver an event when a registration for an event type occurs.
	 * 
	 * @param senders
	 *            the list of notification sender receivers of this event.
	 * @param eventType
	 *            the type of event that was registered.
	 * @param listener
	 *            A NotificationListener that has been registered.
	 */
	protected void deliverListenerRegistrationNotice(List senders, String eventType, NotificationListener listener) {
		// Null means no sender has registered for this type.
		if (senders == null) {
			return;
		}

		for (Iterator iter = senders.iterator(); iter.hasNext();) {
			try {
				NotificationSender sender = (NotificationSender) iter.next();
				// The sender is passed as its own third argument.
				sender.listenerRegistered(listener, eventType, sender);
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "deliverListenerRegistrationNotice", e);
			}
		}
	}

	/**
	 * Returns the list of senders for the specified eventType. Creates the list if none already exists.
	 * 
	 * @param eventType
	 *            the type of event.
	 * 
	 * @return the list of senders.
	 * 
	 * @see #getSenderListForEventType (String, boolean)
	 */
	protected List getSenderListForEventType(String eventType) {
		return getSenderListForEventType(eventType, true);
	}

	/**
	 * Returns the list of senders for the specified eventType.
	 * 
	 * @param eventType
	 *            the type of event.
	 * @param create
	 *            if true, create the list. If false, just try to return an existing list.
	 * 
	 * @return the list of senders, or null if none exists and create is false.
	 */
	protected List getSenderListForEventType(String eventType, boolean create) {
		// Check to see if the underlying list exists - if not and requested, make it
		List senders = (List) senderListsByEventType.get(eventType);

		// With create false the map is left unchanged.
		if (senders == null && create) {
			senders = new ArrayList();
			senderListsByEventType.put(eventType, senders);
		}

		return senders;
	}
}
