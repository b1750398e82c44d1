package com.ibm.collaboration.realtime.appshare.host.awt;

import com.ibm.collaboration.realtime.appshare.spi.ASPoint;
import com.ibm.collaboration.realtime.appshare.spi.Capturer;
import com.ibm.collaboration.realtime.appshare.spi.MouseCapturer;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.IOException;

/**
 * Reads the screen and the pointer position through java.awt.Robot. AWT does not give the
 * pointer's image, so the cursor sent is a drawn arrow.
 */
public class RobotCapturer implements Capturer, MouseCapturer {
	private final Robot robot;
	private boolean cursorSent;

	public RobotCapturer() throws AWTException {
		// AWT's GTK screen read waits on a GDK lock that SWT's UI thread may hold: the grabber
		// thread then hangs holding AWT's lock; read the screen through X instead
		System.setProperty("awt.robot.gtk", "false");
		robot = new Robot();
	}

	public int[] capture(int x, int y, int width, int height) throws IOException {
		return robot.createScreenCapture(new Rectangle(x, y, width, height)).getRGB(0, 0, width, height, null, 0, width);
	}

	public ASPoint getCurrentPosition() {
		PointerInfo info = MouseInfo.getPointerInfo();
		return info == null ? new ASPoint(-1, -1) : new ASPoint(info.getLocation().x, info.getLocation().y);
	}

	public synchronized byte[] getCursorImage(boolean force) {
		if (cursorSent && !force)
			return null;
		cursorSent = true;
		int w = 12, h = 19;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x <= Math.min(y, w - 1); x++)
				if (y < 16 || x < 4)
					pixels[y * w + x] = (x == 0 || x == y || x == w - 1 || y == 15) ? 0xff000000 : 0xffffffff;
		try {
			return new ImageIOCompressor("png").compress(pixels, w, h, true);
		} catch (IOException e) {
			return null;
		}
	}

	public long getCursorId() {
		return 1;
	}
}
