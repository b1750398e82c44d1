/*
 * Shows the pages of a slide deck as one horizontally scrolling strip of fixed 100-pixel thumbnail
 * cells on a black canvas. Items sit in thumbnailItemList in page order and are created on demand
 * by getThumbnailItem. Painting draws them shifted by origin.x, which follows the horizontal
 * scroll bar. A click marks the item under the pointer as pending and reports its page to the
 * ThumbnailSelectionListener. The selection becomes final only when setSelectedThumbnail is
 * called, and that call clears the pending mark.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.documents.slides.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ThumbnailView extends Canvas {

	private static final int THUMBNAIL_WIDTH = 100;
	
	private static final int THUMBNAIL_HEIGHT = 90;
	
	private static final Logger logger = Logger.getLogger(ThumbnailView.class.getName());
	
	private List<ThumbnailItem> thumbnailItemList = new ArrayList<ThumbnailItem>();
	
	private List<ThumbnailItem> selectedThumbnailList = new ArrayList<ThumbnailItem>();

	private ThumbnailItem pendingSelectedThumbnail = null;
	
	/**
	 * Drawing offset of the strip; x is the scroll bar selection negated, so it is zero or
	 * negative.
	 */
	private Point origin = null;
	
	/**
	 * When true, the next paint calls syncScrollbars before drawing and then clears the flag.
	 */
	private boolean refreshNeeded = true;
	
	/**
	 * Height of one line of text in the canvas font, measured once in the constructor and added to
	 * the strip and item heights.
	 */
	private int textHeight = 0;
	
	private ThumbnailSelectionListener selectionListener = null;
	
	public ThumbnailView(ThumbnailSelectionListener listener, Composite parent, int style) {
		super(parent, style);
		
		this.selectionListener = listener;
		
		GC gc = new GC(this);
		Point extent = gc.textExtent("1");
		textHeight = extent.y;
		gc.dispose();
		
		addPaintListener(new PaintHandler());
		addControlListener(new ResizeHandler());
		addMouseListener(new MouseHandler());
		addScrollbarListeners();
		setOrigin(new Point(0, 0));
	}
	
	public void dispose() {
		for (Iterator iter = thumbnailItemList.iterator(); iter.hasNext();) {
			ThumbnailItem thumbnailItem = (ThumbnailItem) iter.next();
			thumbnailItem.dispose();
		}
		thumbnailItemList.clear();
		selectedThumbnailList.clear();
		pendingSelectedThumbnail = null;
		super.dispose();
	}
	
	private int getWidth() {
		return thumbnailItemList.size() * THUMBNAIL_WIDTH ;
	}

	private int getHeight() {
		// Fixed strip height: 90 plus the scroll bar's height plus one text line; both computeSize
		// methods use it and ignore hHint.
		return THUMBNAIL_HEIGHT + getHorizontalBar().getSize().y + textHeight;
	}

	public Point computeSize(int wHint, int hHint) {
		return super.computeSize(wHint, getHeight());
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint, getHeight(), changed);
	}
	
	protected void setOrigin(Point origin) {
		this.origin = origin;
	}

	protected Point getOrigin() {
		return origin;
	}
	
	public void refresh() {		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Refresh() called");
		}

		// refresh can come from clearThumbnails or a resize, so the disposed check keeps redraw
		// from running on a disposed control, where SWT would throw.
		if (!isDisposed()) {
			setRefreshNeeded(true);
			redraw();
		}
	}
	
	public void addPage(Page page) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("addPage (" + page.getPageNumber() + ")");
		}
		getThumbnailItem(page.getPageNumber()).setPage(page);
	}
	
	protected ThumbnailItem getThumbnailItem(int pageNumber) {
		// Page numbers are 1-based: for page 3 on an empty list, items titled 1, 2 and 3 are
		// created and index 2 is returned. A page number below 1 makes get throw.
		if (pageNumber > thumbnailItemList.size()) {
			for (int i = thumbnailItemList.size(); i < pageNumber; i++) {
				thumbnailItemList.add(new ThumbnailItem(((i + 1) + "")));
			}
		}
		return thumbnailItemList.get(pageNumber - 1);
	}
	
	public int getThumbnailCount() {
		return thumbnailItemList.size();
	}
	
	public void clearThumbnails() {
		for (Iterator iter = thumbnailItemList.iterator(); iter.hasNext();) {
			ThumbnailItem item = (ThumbnailItem) iter.next();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Clearing out thumbnail image for page -- "
						+ item.getTitle());
			}
			item.dispose();
		}
		thumbnailItemList.clear();
		selectedThumbnailList.clear();
		pendingSelectedThumbnail = null;
		refresh();
	}

	public ThumbnailItem getThumbnailAtPoint(int xPosition,
			int yPosition) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("getThumbnailAtPoint " + xPosition + " "
					+ yPosition);
		}
		ThumbnailItem item = null;
		// Only x picks the item. With the strip scrolled 150 pixels (origin.x -150), a click at x
		// 30 gives (30 + 150) / 100 = 1, the second item. Past the last item the result is null.
		int index = (xPosition - getOrigin().x) / THUMBNAIL_WIDTH;
		if (index < thumbnailItemList.size()) {
			item = thumbnailItemList.get(index);
		}
		return item;
	}
	
	public void selectThumbnailAtPoint(int xPosition, int yPosition, boolean keepSelection) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(ThumbnailView.class.getName(),"selectThumbnailAtPoint");
		}
		ThumbnailItem item = getThumbnailAtPoint(xPosition, yPosition);
		if (item != null) {
			// Clicking an item that is already pending or selected does nothing, so repeated mouse
			// events on it do not report the page again.
			if (item != pendingSelectedThumbnail && !item.isSelected()) {
				selectThumbnail(item, keepSelection);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(ThumbnailView.class.getName(),"selectThumbnailAtPoint");
		}
	}
	
	public void selectThumbnail(ThumbnailItem item, boolean keepSelection) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(ThumbnailView.class.getName(),"selectThumbnail");
		}
		// set this as the pending item before we redraw
		setPendingSelectedThumbnail(item);
		// The listener then gets the item's page, which is null if addPage never filled that slot.
		refresh();
		// signal the selection listener
		selectionListener.pageSelected(item.getPage());
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(ThumbnailView.class.getName(),"selectThumbnail");
		}
	}
	
	public void setSelectedThumbnail(int pageNumber) {
		// Takes a 0-based list index, unlike the 1-based page numbers of addPage; values at or
		// past the end are ignored.
		if (pageNumber < thumbnailItemList.size()) {
			setSelectedThumbnail(thumbnailItemList.get(pageNumber), false);
		}
	}	
	
	public void setSelectedThumbnail(ThumbnailItem item, boolean keepSelection) {
		// Any pending mark is dropped first, even when item is null.
		if (this.pendingSelectedThumbnail != null) {
			pendingSelectedThumbnail.setPendingSelection(false);
			pendingSelectedThumbnail = null;
		}
		
		if (item != null) {
			if (!keepSelection) {
				// clear the rest of the selected items
				clearSelectedThumbnails();
			}
			// Removing before adding keeps each item in the list once and moves it to the end.
			selectedThumbnailList.remove(item);
			selectedThumbnailList.add(item);
			item.setSelected(true);
			refresh();
		}
	}
	
	public void clearSelectedThumbnails() {
		for (Iterator iter = selectedThumbnailList.iterator(); iter.hasNext();) {
			ThumbnailItem item = (ThumbnailItem) iter.next();
			item.setSelected(false);
		}
		selectedThumbnailList.clear();
		refresh();
	}
	
	protected void setPendingSelectedThumbnail(ThumbnailItem item) {
		// At most one item is pending: the old one loses its mark before the new one gets it.
		if(this.pendingSelectedThumbnail != null) {
			this.pendingSelectedThumbnail.setPendingSelection(false);
		}
		this.pendingSelectedThumbnail = item;
		if(this.pendingSelectedThumbnail != null) {
			this.pendingSelectedThumbnail.setPendingSelection(true);
		}
	}

	protected void addScrollbarListeners() {
		getHorizontalBar().addSelectionListener(new ScrollBarSelectionListener());
		getHorizontalBar().setIncrement(10);
	}
	
	protected void renderThumbnailItems(GC gc) {
		renderThumbnailItems(gc, 0);
	}

	protected void renderThumbnailItems(GC gc, int startX) {
		Rectangle renderBounds = getClientArea();

		gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		gc.fillRectangle(renderBounds.x, renderBounds.y, renderBounds.width, renderBounds.height);
		int x = 0;
		for (Iterator iter = thumbnailItemList.iterator(); iter.hasNext();) {
			ThumbnailItem thumbnailItem = (ThumbnailItem) iter.next();

			try {
				// Only render thumbnails that are inside of the client area
				if (((startX + x) < getWidth()) && ((startX + x) + THUMBNAIL_WIDTH) > renderBounds.x) {
					// Each cell is 100 wide and is one text line plus 15 pixels taller than
					// THUMBNAIL_HEIGHT, so the title fits below the image.
					thumbnailItem.render(gc, startX + x, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT + textHeight + 15);
				}
			} catch (Exception ex) {
				// A failing item's stack trace goes to standard error and the loop moves on to the
				// next cell.
				ex.printStackTrace();
			}
			x += THUMBNAIL_WIDTH;
		}
	}

	protected void handlePaintEvent(GC gc) {
		if (isRefreshNeeded()) {
			syncScrollbars();
			refreshNeeded = false;
		}

		// render the thumbnails
		renderThumbnailItems(gc, getOrigin().x);
	}

	protected void handleScrollbarMove() {
		int selection = getHorizontalBar().getSelection();
		// A scroll selection of 120 sets origin.x to -120, drawing every cell 120 pixels further
		// left.
		origin.x = -selection;	
		redraw();
	}

	protected void syncScrollbars() {
		Rectangle bounds = getClientArea();

		// The maximum is the whole strip width and the thumb is the visible part; with 5 items
		// (500) in a 300-wide area, xVisible is 200, the furthest the strip can scroll.
		getHorizontalBar().setMaximum(getWidth());
		getHorizontalBar().setThumb(Math.min(getWidth(), bounds.width));

		int xVisible = getWidth() - bounds.width;
		int selection = getHorizontalBar().getSelection();
		// If the current selection is at or past that limit, the origin follows it; when
		// everything fits (xVisible <= 0), the strip snaps back to 0.
		if (selection >= xVisible) {
			if (xVisible <= 0)
				selection = 0;
			origin.x = -selection;
		}

		// make sure scrollbars are sync'd
		getHorizontalBar().setPageIncrement(100);
		getHorizontalBar().setVisible(false);
		getHorizontalBar().setVisible(true);
	}
	
	class ScrollBarSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			handleScrollbarMove();
		}
	}

	class PaintHandler implements PaintListener {
		public void paintControl(PaintEvent event) {
			handlePaintEvent(event.gc);
		}
	}

	class ResizeHandler extends ControlAdapter {
		public void controlResized(ControlEvent e) {
			refresh();
		}
	}

	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}
	
	class MouseHandler extends MouseAdapter {

		public void mouseDoubleClick(MouseEvent e) {
			// Both handlers select at the pointer's position; the pending and selected check in
			// selectThumbnailAtPoint keeps a double click's mouseUp and mouseDoubleClick from both
			// reporting the page.
			selectThumbnailAtPoint(e.x, e.y, false);
		}
		
		public void mouseUp(MouseEvent e) {
			selectThumbnailAtPoint(e.x, e.y, false);
		}
	}
	
}
