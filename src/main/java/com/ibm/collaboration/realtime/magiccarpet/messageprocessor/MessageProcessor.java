/*
 * Adapters register per MessageEventCode in a shared map. postMessageEvent queues a task on a
 * single-thread executor, and that task looks up the listeners for the event's code and calls each
 * in registration order. Because one thread runs every task, a slow listener delays all later
 * events.
 */
package com.ibm.collaboration.realtime.magiccarpet.messageprocessor;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's event bus. Posted events are queued and handed, in posting order, on one daemon
 * dispatcher thread to the listeners registered for their code.
 */
public class MessageProcessor {

	private static final Logger logger =
			Logger.getLogger(MessageProcessor.class.getPackage().getName());

	/**
	 * Created eagerly when the class loads, so every caller shares this one bus.
	 */
	private static final MessageProcessor instance = new MessageProcessor();

	/**
	 * The concurrent map and copy-on-write lists let listeners register or deregister from any
	 * thread, even during dispatch, without disturbing an iteration already in progress; a change
	 * affects only later events.
	 */
	private final Map<MessageEventCode, CopyOnWriteArrayList<MessageEventAdapter>> listeners =
			new ConcurrentHashMap<MessageEventCode, CopyOnWriteArrayList<MessageEventAdapter>>();

	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MessageProcessor");
		// A daemon thread, so pending events never keep the JVM from exiting.
		t.setDaemon(true);
		return t;
	});

	public static MessageProcessor getInstance() {
		return instance;
	}

	/**
	 * A listener registered twice for one code still gets each event once.
	 */
	public void registerEventListener(MessageEventCode code, MessageEventAdapter listener) {
		// computeIfAbsent creates the list atomically, so two first registrations for the same
		// code share one list.
		listeners.computeIfAbsent(code, c -> new CopyOnWriteArrayList<MessageEventAdapter>())
				.addIfAbsent(listener);
	}

	public void deRegisterEventListener(MessageEventCode code, MessageEventAdapter listener) {
		List<MessageEventAdapter> list = listeners.get(code);
		if (list != null) {
			// An emptied list stays in the map, and posting to its code simply calls nobody.
			list.remove(listener);
		}
	}

	/**
	 * Queues the event and returns at once. A listener that throws is logged and the others
	 * still get the event.
	 */
	public void postMessageEvent(final MessageEvent event) {
		dispatcher.execute(() -> {
			List<MessageEventAdapter> list =
					listeners.get(new MessageEventCode(event.getMessageEventCodeString()));
			if (list == null) {
				// Events with no listeners are dropped without notice.
				return;
			}
			for (MessageEventAdapter listener : list) {
				try {
					listener.handleMessageEvent(event);
				} catch (RuntimeException ex) {
					// Only RuntimeException is caught, and each listener's boolean result is
					// ignored, so every listener gets the event whether or not an earlier one
					// handled it.
					logger.log(Level.WARNING, ex.getMessage(), ex);
				}
			}
		});
	}
}
