/*
 * Plug-in activator that records its single instance for static access through getDefault. The
 * reference is set when the framework constructs the activator and cleared on stop, so getDefault
 * returns null afterwards.
 */
package com.ibm.collaboration.realtime.chat.logging;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the chat-logging API plug-in; its preferences name the logging service in use
 * (key "logging.service").
 */
public class ChatLoggingApiPlugin extends Plugin {

	private static ChatLoggingApiPlugin plugin;

	public ChatLoggingApiPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ChatLoggingApiPlugin getDefault() {
		return plugin;
	}
}
