/*
 * On bundle start, reads the broker address and topic list from this plug-in's preferences and the
 * user name and password from the community preferences. Only when an address is set does it
 * register a persistent chat listener, which opens one connection on the first community login.
 * connect turns the topics into a map of topic to null, builds the EventBrokerConnectionInstance
 * and keeps it as the current connection. handleMessage wraps a topic and its text in a
 * PubSubMessageReceived event for the message processor.
 */
package com.ibm.collaboration.realtime.pubsub.eventbroker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;

/**
 * The event broker plug-in. Once the RTC server session has started (the broker login carries its
 * LTPA token) it connects to the broker its preference <code>serverAddress</code> names
 * (disthub://host:port, disthubs:// for SSL) and subscribes to the comma-separated topics of
 * <code>topics</code>; the connection's events and each message that arrives go to the message
 * processor.
 */
public class EventBrokerPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.pubsub.eventbroker";

	private static EventBrokerPlugin plugin;

	/** Pollcast session id to the destination its backchannel answers go to. */
	public Map pollcastSessions = Collections.synchronizedMap(new HashMap());

	private EventBrokerConnectionInstance connection;

	public EventBrokerPlugin() {
		// Records this instance as the one getDefault returns; before any instance is built,
		// getDefault gives null.
		plugin = this;
	}

	public static EventBrokerPlugin getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		String address = Platform.getPreferencesService().getString(PLUGIN_ID, "serverAddress", "", null);
		// An empty serverAddress skips the whole setup, so no listener is registered and no
		// connection is ever made.
		if (address.length() > 0) {
			String user = Platform.getPreferencesService().getString(CommunityUtil.PREFERENCES, "userName", "", null);
			String password = Platform.getPreferencesService().getString(CommunityUtil.PREFERENCES, "password", "", null);
			String topics = Platform.getPreferencesService().getString(PLUGIN_ID, "topics", "", null);
			// Topics are split on commas with any surrounding whitespace, so "a , b" gives a and
			// b. An empty preference is mapped to no topics, because "".split would give one empty
			// topic.
			connectOnLogin(address, user, password, topics.length() == 0 ? new String[0] : topics.split("\\s*,\\s*"));
		}
	}

	/** Connects (once) when the persistent chat plug-in reports the RTC server login. */
	void connectOnLogin(final String serverAddress, final String user, final String password, final String[] topics) {
		ExtPersistentChatPlugin.addListener(new IPersistentChatPluginListener() {
			public void communityLoginEvent() {
				// Only the first login connects. Later logins, even after a logout, keep the
				// existing connection, since communityLogoutEvent leaves it set.
				if (connection == null) {
					connect(serverAddress, user, password, topics);
				}
			}

			public void communityLogoutEvent() {
			}

			public void errorConnecting(int errorCode) {
			}
		});
	}

	/** Opens a connection; it keeps trying in the background until the broker takes it. */
	public EventBrokerConnectionInstance connect(String serverAddress, String user, String password, String[] topics) {
		// Every topic starts with a null value, and this synchronized map is handed to the
		// connection.
		Map topicMap = Collections.synchronizedMap(new HashMap());
		for (String topic : topics) {
			topicMap.put(topic, null);
		}
		// Each call builds a new connection and overwrites the stored reference, which
		// getConnection then returns.
		connection = new EventBrokerConnectionInstance(this, serverAddress, user, password, null, topicMap);
		return connection;
	}

	public EventBrokerConnectionInstance getConnection() {
		return connection;
	}

	public void postMessageToMP(MessageEvent event) {
		MessageProcessor.getInstance().postMessageEvent(event);
	}

	/** Posts a message that arrived on a subscribed topic. */
	public void handleMessage(String topic, String message) {
		MessageEvent event = new MessageEvent(MessageEventConstants.PubSubMessageReceived);
		event.setProperty("topic", topic);
		event.setProperty("message", message);
		postMessageToMP(event);
	}
}
