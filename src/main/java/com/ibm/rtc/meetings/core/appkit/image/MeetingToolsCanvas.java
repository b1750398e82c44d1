/*
 * Maps canvas points back to image pixels by inverting the rectangle that getImageArea uses for
 * drawing.
 */
package com.ibm.rtc.meetings.core.appkit.image;

import com.ibm.rtc.meetings.core.util.Point;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The image canvas the meeting tools (such as the laser pointer) work on. Points are shared in
 * the image's own pixels, so every client places them alike whatever its window size.
 */
public class MeetingToolsCanvas extends ImageCanvas {

	public MeetingToolsCanvas(Composite parent, int style) {
		super(parent, style);
	}

	/** The canvas point in the image's pixels; unchanged when no image is shown. */
	public Point normalizePoint(Point p) {
		Rectangle area = getImageArea();
		// An empty area is also skipped, which keeps the division below from dividing by zero.
		if (area == null || area.width == 0 || area.height == 0) {
			return p;
		}
		Rectangle b = getImage().getBounds();
		// With a 1600x900 image drawn at (0,75) as 800x450, the canvas point (400,300) maps to
		// (400*1600/800, 225*900/450) = (800,450). Integer division truncates, and points outside
		// the area map outside the image, including to negative values.
		return new Point((p.getX() - area.x) * b.width / area.width, (p.getY() - area.y) * b.height / area.height);
	}
}
