/*
 * Immutable pair of int coordinates, used for both canvas and image pixel positions.
 */
package com.ibm.rtc.meetings.core.util;

/**
 * A point of a meeting canvas or image.
 */
public class Point {

	private final int x;
	private final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
