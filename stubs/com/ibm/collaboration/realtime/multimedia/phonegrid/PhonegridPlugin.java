package com.ibm.collaboration.realtime.multimedia.phonegrid;

import org.eclipse.core.runtime.Plugin;

/** Stand-in for the voice engine's plug-in; its preferences are the plug-in's. Not installed here. */
public class PhonegridPlugin extends Plugin {
	private static PhonegridPlugin _plugin;

	public PhonegridPlugin() {
		_plugin = this;
	}
	public static PhonegridPlugin getDefault() {
		return _plugin;
	}
}
