/*
 * Draws one caller-owned image scaled to fit and centred on a black background. The paint listener
 * and subclasses both get the drawing rectangle from getImageArea, so what is drawn and how points
 * are mapped always agree. SWT.DOUBLE_BUFFERED is added to whatever style the caller passes.
 */
package com.ibm.rtc.meetings.core.appkit.image;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one image (a page of the presented content) scaled to fit, centred.
 */
public class ImageCanvas extends Canvas {

	private Image image;

	public ImageCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		addPaintListener(e -> {
			Rectangle area = getImageArea();
			// With no image, or a disposed one, only the background is painted.
			if (area != null) {
				Rectangle b = image.getBounds();
				// The whole source image is stretched into the computed area.
				e.gc.drawImage(image, 0, 0, b.width, b.height, area.x, area.y, area.width, area.height);
			}
		});
	}

	/** The image to show; the caller keeps owning it. */
	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	public Image getImage() {
		return image;
	}

	/** Where the image is drawn in the canvas, or null when there is none. */
	protected Rectangle getImageArea() {
		if (image == null || image.isDisposed()) {
			return null;
		}
		Rectangle client = getClientArea(), b = image.getBounds();
		// The smaller of the two ratios keeps the aspect ratio, and images are scaled up as well
		// as down. For a 1600x900 image on an 800x600 client, the scale is min(0.5, 0.667) = 0.5,
		// giving 800x450 at x 0 and y (600-450)/2 = 75.
		double scale = Math.min((double) client.width / b.width, (double) client.height / b.height);
		int w = (int) (b.width * scale), h = (int) (b.height * scale);
		return new Rectangle((client.width - w) / 2, (client.height - h) / 2, w, h);
	}

	/** The image as shown, at its own size; null when there is none. */
	public ImageData getCompositeImageData() {
		// This is the image's own pixel data, unscaled and without the canvas background.
		return image == null || image.isDisposed() ? null : image.getImageData();
	}
}
