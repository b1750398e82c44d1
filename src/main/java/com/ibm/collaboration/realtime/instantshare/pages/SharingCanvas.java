/*
 * Shows a remotely shared screen inside an SWT canvas. resizeContainer sets the shared image size.
 * drawImage paints incoming tiles into an offscreen image of that size, and paint copies the
 * visible window of it, plus the host cursor image, onto the canvas. The visible window's origin,
 * _scrollShift, is shared state: scrollbar selections and mouse drags move it, size changes reset
 * it, it is clamped to [0, _maxShift], and it is pushed to the remote control handler. Calls that
 * may come from other threads hand their work to the UI thread through syncExec or asyncExec.
 */
package com.ibm.collaboration.realtime.instantshare.pages;

import com.ibm.collaboration.realtime.appshare.ViewerDataListener;
import com.ibm.collaboration.realtime.appshare85tk.Viewer85;
import com.ibm.collaboration.realtime.appshare85tk.peertopeer.RemoteControlHandler;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class SharingCanvas extends Canvas implements ViewerDataListener, MouseListener, MouseMoveListener, DisposeListener
{
	/**
	 * Host cursor position in shared-image coordinates; paint subtracts the scroll shift to place
	 * it on the canvas.
	 */
	private Point _hostCursorPosition = null;

	/**
	 * Stays zero until resizeContainer runs, and drawImage ignores tiles while either dimension is
	 * zero.
	 */
	private Point _sharedImageSize = null;
	private Point _lastMousePoint = null;
	/**
	 * Top-left corner of the visible window inside the shared image, kept within 0 and _maxShift
	 * on each axis.
	 */
	private Point _scrollShift = null;
	/**
	 * Image size minus client size per axis, floored at 0 by resized; for example an 1200x900
	 * image in an 800x600 area gives 400x300.
	 */
	private Point _maxShift = null;

	private Image _cursorImage = null;

	private Image _offscreenImage = null;
	
	/**
	 * Kept so that setCursor can compare new cursor data against it and skip rebuilding
	 * _cursorImage.
	 */
	private ImageData _cursorImageData = null;
	
	private Cursor _allArrowsCursor = null;
	private Cursor _regularCursor = null;

	public static final int CURSOR_REGULAR = 1;
	public static final int CURSOR_ARROWS = 2;
	
	private ScrollBar horizontalScroll = null;
	private ScrollBar verticalScroll = null;

	/**
	 * Last selection seen on each scrollbar. The handlers add the difference to the shift instead
	 * of copying the selection, so drags and scrollbars combine: with the shift at 40 from a drag
	 * and the last selection at 0, moving the bar to 10 gives a shift of 50.
	 */
	private Point _lastScrollPoint = null;

	private RemoteControlHandler _remoteControlHandler = null; 
	private Viewer85 _remoteControlViewer = null;
	
	public SharingCanvas(final Composite parent)
	{
		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

		_hostCursorPosition = new Point(0, 0);
		_sharedImageSize = new Point(0 ,0);
		_scrollShift = new Point(0, 0);
		_maxShift = new Point(0, 0);

		_allArrowsCursor = new Cursor(this.getDisplay(), SWT.CURSOR_SIZEALL);
		_regularCursor = new Cursor(this.getDisplay(), SWT.CURSOR_ARROW);
		
		this.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e)
			{
				SharingCanvas.this.paint(e.gc);
			}}
			);

		this.addControlListener(new ControlListener(){
			public void controlMoved(ControlEvent e) { }
			public void controlResized(ControlEvent e)
			{
				SharingCanvas.this.resized(e);
			}}
			);

		this.addMouseListener(this);
		this.addDisposeListener(this);

		this._lastScrollPoint = new Point(0,0);
		
		// The parent must have been created with horizontal and vertical scroll styles, otherwise
		// getHorizontalBar returns null and setMaximum cannot be called.
		horizontalScroll = parent.getHorizontalBar();
		horizontalScroll.setMaximum(_maxShift.x);
		horizontalScroll.setVisible(false);
		horizontalScroll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				int newSel = horizontalScroll.getSelection();
				if(_lastScrollPoint.x != newSel)
				{
					_scrollShift.x += newSel - _lastScrollPoint.x;
					if(_scrollShift.x < 0) _scrollShift.x = 0;
					if(_scrollShift.x > _maxShift.x) _scrollShift.x = _maxShift.x;

					_lastScrollPoint.x = newSel;
					
					// Passes the new shift to the handler. If none is set yet, the handler is
					// fetched from the viewer, and setRemoteControlHandler pushes the shift
					// itself.
					if(_remoteControlHandler != null) _remoteControlHandler.setShift(_scrollShift);
					else if(_remoteControlViewer != null && _remoteControlViewer.getRemoteControlHandler() != null)
						setRemoteControlHandler(_remoteControlViewer.getRemoteControlHandler());
					
					redraw();
				}
			}}
			);

		verticalScroll = parent.getVerticalBar();
		verticalScroll.setMaximum(_maxShift.y);
		verticalScroll.setVisible(false);
		verticalScroll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				int newSel = verticalScroll.getSelection();
				if(_lastScrollPoint.y != newSel)
				{
					_scrollShift.y += newSel - _lastScrollPoint.y;
					if(_scrollShift.y < 0) _scrollShift.y = 0;
					if(_scrollShift.y > _maxShift.y) _scrollShift.y = _maxShift.y;

					_lastScrollPoint.y = newSel;

					if(_remoteControlHandler != null) _remoteControlHandler.setShift(_scrollShift);
					else if(_remoteControlViewer != null && _remoteControlViewer.getRemoteControlHandler() != null)
						setRemoteControlHandler(_remoteControlViewer.getRemoteControlHandler());
					
					redraw();
				}
			}}
			);
	}

	/**
	 * Frees the offscreen and cursor images, the parent's scrollbars and both cursors when the
	 * canvas goes away.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		if(_offscreenImage != null)
		{
			_offscreenImage.dispose();
			_offscreenImage = null;
		}

		if(_cursorImage != null)
		{
			_cursorImage.dispose();
			_cursorImage = null;
		}
		if(horizontalScroll != null)
		{
			horizontalScroll.dispose();
			horizontalScroll = null;
		}
		if(verticalScroll != null)
		{
			verticalScroll.dispose();
			verticalScroll = null;
		}
		
		_allArrowsCursor.dispose();
		_allArrowsCursor = null;
		
		_regularCursor.dispose();
		_regularCursor = null;
	}

	private void paint(final GC gc)
	{		
		this.getDisplay().syncExec(new Runnable() {
			public void run()
			{
				if(_offscreenImage != null)
				{
					Rectangle clientArea = SharingCanvas.this.getClientArea();
					// Copies no more than what remains of the image past the shift; for example
					// width 1000, shift 300 and client width 800 give 700.
					int paintWidth = Math.min(clientArea.width, _sharedImageSize.x - _scrollShift.x);
					int paintHeight = Math.min(clientArea.height, _sharedImageSize.y - _scrollShift.y);

					gc.drawImage(_offscreenImage,_scrollShift.x,_scrollShift.y,paintWidth,paintHeight,
						0,0,paintWidth,paintHeight);
				}}
			});
		
		if(_cursorImage != null)
		{
			// Starts from the host position and then replaces both coordinates with
			// canvas-relative values.
			Point thisPoint = new Point(_hostCursorPosition.x, _hostCursorPosition.y);
			// mirror the cursor position for right-to-left layouts
			if(SwtUtils.isRunningBidiUI())
				thisPoint.x = _sharedImageSize.x - (_hostCursorPosition.x + _scrollShift.x) - _cursorImage.getBounds().width;
			else
				thisPoint.x = _hostCursorPosition.x - _scrollShift.x;
			thisPoint.y = _hostCursorPosition.y - _scrollShift.y;
				
			gc.drawImage(_cursorImage,thisPoint.x,thisPoint.y);
		}

	}

	/**
	 * Recomputes _maxShift, pulls the shift back inside it and updates the scrollbars;
	 * resizeContainer calls it with a null event, which is never read.
	 */
	private void resized(ControlEvent e)
	{
		Rectangle clientArea = this.getClientArea();

		_maxShift.x = _sharedImageSize.x - clientArea.width;
		_maxShift.y = _sharedImageSize.y - clientArea.height;

		if(_maxShift.x < 0) _maxShift.x = 0;
		if(_maxShift.y < 0) _maxShift.y = 0;

		if(_scrollShift.x >= _maxShift.x)
			_scrollShift.x = _maxShift.x;
		if(_scrollShift.y >= _maxShift.y)
			_scrollShift.y = _maxShift.y;

		if(horizontalScroll != null && verticalScroll != null)
		{
			// Maximum is the full image size and the thumb is the client size, so the selection
			// range, image minus client, matches _maxShift; a bar is shown only when its axis can
			// scroll.
			horizontalScroll.setMaximum(_sharedImageSize.x);
			verticalScroll.setMaximum(_sharedImageSize.y);

			horizontalScroll.setThumb(clientArea.width);
			verticalScroll.setThumb(clientArea.height);

			horizontalScroll.setVisible(_maxShift.x != 0);
			verticalScroll.setVisible(_maxShift.y != 0);

		}

		redraw();
	}

	private void evaluateCursors()
	{
	}

	/**
	 * Creates the offscreen image lazily at the current shared size. If the canvas is already
	 * disposed, it returns the existing field, which may be null or disposed. drawImage calls it
	 * from inside syncExec, and SWT runs a nested syncExec on the UI thread at once.
	 */
	private Image getOffscreenImage()
	{
		if(_offscreenImage == null || _offscreenImage.isDisposed())
		{
			if(this.isDisposed()) return _offscreenImage;

			this.getDisplay().syncExec(new Runnable() {
				public void run(){ SharingCanvas.this._offscreenImage = new Image(SharingCanvas.this.getDisplay(), _sharedImageSize.x, _sharedImageSize.y); }});

		}
		return _offscreenImage;
	}

	/**
	 * Queues a redraw on the UI thread, skipped if the canvas has been disposed by the time it
	 * runs.
	 */
	private void asyncRedraw()
	{
		this.getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				if(!SharingCanvas.this.isDisposed())
				{
					SharingCanvas.this.redraw();
				}
			}});
	}

	/**
	 * Treats image as ImageData and draws it at xPosition, yPosition in the offscreen image. The
	 * tile Image is built on the calling thread and disposed inside the runnable whether or not it
	 * was drawn.
	 */
	public void drawImage(final Object image, final int xPosition, final int yPosition, final int width, final int height, final byte[] topRightPixel)
	{
		if(image != null && _sharedImageSize.x > 0 && _sharedImageSize.y > 0)
		{
			final Image toBeDrawn = new Image(this.getDisplay(), (ImageData)image);

			this.getDisplay().syncExec(new Runnable() { public void run() {
				Image offscreenImage = getOffscreenImage();
				if(offscreenImage != null)
				{				
					GC offgc = new GC(offscreenImage);
					offgc.drawImage(toBeDrawn,xPosition,yPosition);
					offgc.dispose();

					asyncRedraw();				
				}
				toBeDrawn.dispose();
			}});
		}
	}

	/**
	 * Records the new host cursor position; paint draws it on the next redraw.
	 */
	public void moveCursor(int xPosition, int yPosition)
	{
		_hostCursorPosition.x = xPosition;
		_hostCursorPosition.y = yPosition;
		asyncRedraw();
	}

	public void repaintImages() {
		asyncRedraw();
	}	

	/**
	 * Acts only when the size changes. The shift is reset to the origin, and the offscreen image
	 * is discarded so the next tile recreates it at the new size; earlier content is lost.
	 */
	public void resizeContainer(int actualWidth, int actualHeight)
	{
		if(_sharedImageSize.x != actualWidth || _sharedImageSize.y != actualHeight)
		{
			_sharedImageSize.x = actualWidth;
			_sharedImageSize.y = actualHeight;
			_scrollShift.x = 0;			
			_scrollShift.y = 0;

			// flush offscreen image
			this.getDisplay().syncExec(new Runnable() {
				public void run()
				{
					if(SharingCanvas.this._offscreenImage != null)
					{
						SharingCanvas.this._offscreenImage.dispose();
						SharingCanvas.this._offscreenImage = null;
					}
					// Checked after the old image is freed, so that image is released even on a
					// disposed canvas.
					if(SharingCanvas.this.isDisposed()) return;
					// Resets _lastScrollPoint together with the scrollbar selections so later
					// selection deltas start from 0 again.
					_lastScrollPoint.x = 0;
					_lastScrollPoint.y = 0;
					if(horizontalScroll != null && verticalScroll != null)
					{
						horizontalScroll.setSelection(0);
						verticalScroll.setSelection(0);
					}
					SharingCanvas.this.resized(null);
				}});
		}
	}


	/**
	 * A null argument removes the cursor image. Data equal to the stored ImageData keeps the
	 * existing Image, and anything else replaces it.
	 */
	public void setCursor(Object cursor)
	{
		final ImageData cursorImage = (ImageData) cursor;
		
		this.getDisplay().syncExec(new Runnable() {
			public void run()
			{
				if(SharingCanvas.this.isDisposed()) return;
				if(cursorImage == null)
				{
					if(_cursorImage != null) _cursorImage.dispose();
					_cursorImage = null;
					return;
				}
				else if(_cursorImage == null)
				{
					_cursorImage = new Image(SharingCanvas.this.getDisplay(), cursorImage);
					_cursorImageData = cursorImage;
				}
				else
				{
					// Compare this cursor with the one we have.
					if(!_cursorImageData.equals(cursorImage))
					{
						_cursorImage.dispose();
						_cursorImage = new Image(SharingCanvas.this.getDisplay(), cursorImage);
						_cursorImageData = cursorImage;
					}
				}
				
				asyncRedraw();
			}});
	}

	public void hostChanged(String newHost)	{ }
	public void hostJoined(String host) { }
	public void hostLeft() { }

	public void mouseDoubleClick(MouseEvent e) { }

	/**
	 * Stores the drag start point that mouseMove measures against, reusing the Point after the
	 * first press.
	 */
	public void mouseDown(MouseEvent e)
	{
		if(_lastMousePoint != null)
		{
			_lastMousePoint.x = e.x;
			_lastMousePoint.y = e.y;
		}
		else
			_lastMousePoint = new Point(e.x, e.y);
		
	}
	public void mouseUp(MouseEvent e) {  }

	/**
	 * Dragging moves the view against the pointer: moving the pointer 20 pixels left raises
	 * shift.x by 20, clamped to _maxShift. This relies on mouseDown having set _lastMousePoint.
	 */
	public void mouseMove(MouseEvent e)
	{
		boolean doRedraw = false;
		if(_lastMousePoint.x != e.x)
		{
			_scrollShift.x += _lastMousePoint.x - e.x;
			doRedraw = true;

			if(_scrollShift.x < 0) _scrollShift.x = 0;
			if(_scrollShift.x > _maxShift.x) _scrollShift.x = _maxShift.x;
		}

		if(_lastMousePoint.y != e.y)
		{
			_scrollShift.y = _scrollShift.y + (-(e.y - _lastMousePoint.y));
			doRedraw = true;

			if(_scrollShift.y < 0) _scrollShift.y = 0;
			if(_scrollShift.y > _maxShift.y) _scrollShift.y = _maxShift.y;
		}

		_lastMousePoint.x = e.x;
		_lastMousePoint.y = e.y;

		if(doRedraw) redraw();
	}

	/**
	 * Returns the offscreen image's pixel data from getImageData, or null when no live offscreen
	 * image exists.
	 */
	public ImageData getCurrentImage()
	{
	    ImageData iData = null;
		
	    if(_offscreenImage !=null && !_offscreenImage.isDisposed())
		    iData = _offscreenImage.getImageData();
	    
	    return iData;
	}
	
	public int getXShift() {
		return _scrollShift.x;
	}	

	public int getYShift() {
		return _scrollShift.y;
	}

	public void forceCursor(boolean visible) {
	}

	/**
	 * Stores the handler and sends it the current shift at once; the handler must not be null.
	 */
	public void setRemoteControlHandler(RemoteControlHandler handler) 
	{
		_remoteControlHandler = handler;
		_remoteControlHandler.setShift(_scrollShift);
	}

	/**
	 * Takes the viewer's handler now if it has one; otherwise the scrollbar handlers fetch it
	 * later.
	 */
	public void setViewer(Viewer85 viewer) {
		_remoteControlViewer = viewer;
		if(_remoteControlViewer != null && _remoteControlViewer.getRemoteControlHandler() != null)
			setRemoteControlHandler(_remoteControlViewer.getRemoteControlHandler());
	}
}
