/*
 * Supplies screen pixels, the pointer position and a cursor image to the capture loop. Screen
 * reads go through the SWT display of the constructing thread when there is one and fall back to
 * java.awt.Robot otherwise. Every read returns opaque ARGB ints. The cursor is a drawn arrow,
 * encoded once and then withheld until a caller forces it again.
 */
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

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Reads the screen through the SWT display of the thread that made it (else java.awt.Robot) and
 * the pointer position through AWT. AWT does not give the pointer's image, so the cursor sent is
 * a drawn arrow.
 */
public class RobotCapturer implements Capturer, MouseCapturer {
	private final Robot robot;
	// Robot's read through X gives black for the program's windows that lie over its other windows
	private final Display display = Display.getCurrent();
	/**
	 * Set by the first getCursorImage call; afterwards only a forced call returns bytes.
	 */
	private boolean cursorSent;

	public RobotCapturer() throws AWTException {
		// AWT's GTK screen read waits on a GDK lock that SWT's UI thread may hold: the grabber
		// thread then hangs holding AWT's lock; read the screen through X instead
		System.setProperty("awt.robot.gtk", "false");
		robot = new Robot();
	}

	public int[] capture(int x, int y, int width, int height) throws IOException {
		// Display.getCurrent is null unless this object was built on an SWT UI thread, and a
		// disposed display cannot be used, so either case falls back to Robot.
		if (display == null || display.isDisposed())
			return robot.createScreenCapture(new Rectangle(x, y, width, height)).getRGB(0, 0, width, height, null, 0, width);
		ImageData[] data = new ImageData[1];
		// syncExec runs the copy on the UI thread and blocks until it is done; the one-element
		// array carries the ImageData out of the lambda.
		display.syncExec(() -> {
			Image image = new Image(display, width, height);
			GC screen = new GC(display);
			screen.copyArea(image, x, y);
			screen.dispose();
			data[0] = image.getImageData();
			image.dispose();
		});
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// Walks the pixels in row-major order. With width 100, index 205 is x 5, y 2, and the
			// palette turns each raw pixel into its RGB parts.
			RGB rgb = data[0].palette.getRGB(data[0].getPixel(i % width, i / width));
			// The alpha byte is forced to 0xff so the result matches Robot's opaque pixels.
			pixels[i] = 0xff000000 | rgb.red << 16 | rgb.green << 8 | rgb.blue;
		}
		return pixels;
	}

	public ASPoint getCurrentPosition() {
		PointerInfo info = MouseInfo.getPointerInfo();
		// MouseInfo.getPointerInfo returns null when there is no pointer device; -1, -1 then
		// stands for no position.
		return info == null ? new ASPoint(-1, -1) : new ASPoint(info.getLocation().x, info.getLocation().y);
	}

	/**
	 * Synchronized so that two threads cannot both see cursorSent as false and both send the
	 * image.
	 */
	public synchronized byte[] getCursorImage(boolean force) {
		if (cursorSent && !force)
			return null;
		cursorSent = true;
		// Fills a 12-by-19 triangle where x ≤ y; rows from 16 down keep only a stem 4 pixels wide.
		// Pixels on the left column, the diagonal, the right column and row 15 are black and the
		// rest white; pixels left at zero are transparent once encoded with alpha.
		int w = 12, h = 19;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x <= Math.min(y, w - 1); x++)
				if (y < 16 || x < 4)
					pixels[y * w + x] = (x == 0 || x == y || x == w - 1 || y == 15) ? 0xff000000 : 0xffffffff;
		try {
			// Encoded with alpha, so the zero pixels outside the arrow stay transparent.
			return new ImageIOCompressor("png").compress(pixels, w, h, true);
		} catch (IOException e) {
			// cursorSent is already true here, so after a failed encode, callers that do not force
			// get null until they force.
			return null;
		}
	}

	public long getCursorId() {
		// Always the same id, since there is only one cursor image.
		return 1;
	}
}
