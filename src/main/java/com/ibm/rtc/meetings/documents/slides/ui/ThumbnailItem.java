/*
 * Draws one slide thumbnail cell as a rounded frame whose outline colour shows the selected,
 * pending or plain state. The title is centred along the bottom of the cell. The page's cached
 * thumbnail image is scaled to fit the space above the title, keeping its aspect ratio. render
 * lays out the cell and hands the image area to centerThumbnail, which places the image through
 * getScaleBounds and getScaleFactor. The selected and pending flags are set from outside and read
 * only while painting.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.documents.slides.Page;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ThumbnailItem {

	/**
	 * Inset in pixels on each side of the cell; render uses multiples of it for the frame, the
	 * title and the image area.
	 */
	private int padding = 2;
	
	private String title = null;
	
	private boolean selected = false;
	
	private Page page = null;
	
	private boolean pendingSelection = false;
	
	 private static Logger logger = Logger.getLogger(ThumbnailItem.class.getName());
	
	public ThumbnailItem(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Asks the page's CacheImage to clear its thumbnail; does nothing when no page has been
	 * attached.
	 */
	public void dispose() {
		if (getPage() == null)
			return;
		CacheImage image = getPage().getPageImage();
		if (image != null)
			image.clearThumbnailImage();
	}
	
	public void render(GC gc, int x, int y, int width, int height) {
		// Selected wins over pending: an item that is both gets the yellow outline.
		if (isSelected()) {
			gc.setLineWidth(3);
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		} else if (isPendingSelection()) {
			gc.setLineWidth(3);
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		} else {
			gc.setLineWidth(1);
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		}
		
		gc.fillRoundRectangle(x + padding, y + padding, width - (2 * padding), height - (2 * padding), 10, 10);
		gc.drawRoundRectangle(x + padding, y + padding, width - (2 * padding), height - (2 * padding), 10, 10);

		if (isSelected()) {
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		} else {
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		}

		Point textExtent = gc.textExtent(getTitle());
		int x2 = x + ((width / 2) - (textExtent.x / 2));
		// Places the title so its bottom sits 2*padding above the cell bottom; with height 105 and
		// a 13-pixel text height the title top is at y + 88.
		int y2 = y + (height - (textExtent.y + (padding * 2)));
		gc.drawText(getTitle(), x2, y2);

		// The image area starts 2*padding in and 3*padding down; its height y2 - 2*padding treats
		// y2 as a distance, which holds when y is 0 as ThumbnailView passes.
		centerThumbnail(gc, x + (2 * padding), y + (3 * padding), width - (4 * padding), (y2 - (2 * padding)));
	}
	
	protected void centerThumbnail(GC gc, int x, int y, int width, int height) {
		if (getPage() != null) {
			Image image = (Image) getPage().getPageImage().getImageThumbnail();
			if (image != null) {
				Rectangle scaleBounds = getScaleBounds(image, width, height);

				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Thumbnail image was not null, drawing image to [" + 
							(x + scaleBounds.x) + "," + 
							(y + scaleBounds.y) + "," + 
							(scaleBounds.width) + "," + 
							(scaleBounds.height) + "]");
				}
				gc.drawImage((Image) getPage().getPageImage().getImageThumbnail(), 
						0, 0, 
						image.getImageData().width, image.getImageData().height, 
						x + scaleBounds.x, y + scaleBounds.y, 
						scaleBounds.width, scaleBounds.height);
				
				
			} else {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Thumbnail Image was null, not available for painting");
				}
			}
		}
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Centres the scaled image inside width by height; for a 200x150 image in a 92x60 area the
	 * factor is 59/150, giving 78x59 at offset (7, 0).
	 */
	protected Rectangle getScaleBounds(Image image, int width, int height) {
		double scaleFactor = getScaleFactor(image.getBounds().width, image.getBounds().height, width, height);
		int adjustWidth = (int) (image.getBounds().width * scaleFactor);
		int adjustHeight = (int) (image.getBounds().height * scaleFactor);
		int startX = (width - adjustWidth) / 2;
		int startY = (height - adjustHeight) / 2;
		return new Rectangle(startX, startY, adjustWidth, adjustHeight);
	}

	protected double getScaleFactor(int imageWidth, int imageHeight, int width, int height) {
		double w = imageWidth, h = imageHeight;

		// Subtracting 1 keeps the scaled image a pixel inside the area; taking the smaller ratio
		// makes the whole image fit, and the factor can exceed 1, enlarging small images.
		double sx = ((double) width - 1) / w;
		double sy = ((double) height - 1) / h;
		double scaleFactor = sx < sy ? sx : sy;
		return scaleFactor;
	}

	public boolean isPendingSelection() {
		return pendingSelection;
	}

	public void setPendingSelection(boolean pendingSelection) {
		this.pendingSelection = pendingSelection;
	}
	
	
	
}
