/*
 * Immutable holder for one monitor's id and its rectangle on the virtual screen. The host's
 * monitor list is built from these, and its values are read through getters only.
 */
package com.ibm.collaboration.realtime.appshare;

/**
 * A monitor that can be shared and its place on the virtual screen.
 */
public class MonitorInfo {
	private final int id;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public MonitorInfo(int id, int x, int y, int width, int height) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
