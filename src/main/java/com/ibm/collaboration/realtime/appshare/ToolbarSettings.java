/*
 * Immutable flag, passed into a host's init, that chooses whether the capture library's toolbar is
 * drawn.
 */
package com.ibm.collaboration.realtime.appshare;

/**
 * Whether the capture library draws its own toolbar on the shared screen.
 */
public class ToolbarSettings {
	private final boolean visible;

	public ToolbarSettings(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
