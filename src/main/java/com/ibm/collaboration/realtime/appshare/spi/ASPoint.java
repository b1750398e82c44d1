/*
 * An immutable pixel position that compares and hashes by value, so it can serve as a map key.
 */
package com.ibm.collaboration.realtime.appshare.spi;

public class ASPoint {
	private final int x;
	private final int y;

	public ASPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ASPoint && ((ASPoint) obj).x == x && ((ASPoint) obj).y == y;
	}

	@Override
	public int hashCode() {
		// For example, (2, 3) hashes to 31 * 2 + 3 = 65.
		return 31 * x + y;
	}
}
