/*
 * Draws one call participant as a 106x106 tile: the person's directory photo, or a shared
 * silhouette when none loads, scaled to fit inside a one-pixel border. The canvas listens to the
 * participant and to its person. Status, talking, mute, pause and directory info events schedule a
 * repaint on the display thread, and a directory info change also reloads the photo. Painting
 * fades the photo and switches the border colour when the call or participant is inactive, and
 * draws a double border while the participant talks. A mouse press opens the assigned menu, and a
 * hover shows a lazily built business card; reset() releases per-participant images, the card and
 * listeners on dispose or on a participant change.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.internal.ui.HoverBusinessCard;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorConstants;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class CallParticipantCanvas extends Canvas implements FontColorConstants, PropertyChangeListener
{
    private ParticipantInternal _participant;
    private Image _image;
    private Image _transparentImage;
    private Menu _menu;
    private HoverBusinessCard _card;

    public static final int WIDTH = 106;
    public static final int HEIGHT = 106;

    private static final String IMAGE_BLANK = "images/Silhouette_OneHead_104x104.JPG";
    /**
     * Shared by every canvas and created once in the static block, so reset() must never dispose
     * it; getImage() falls back to it and to its faded copy together.
     */
    private static final Image blankImage;
    private static final Image transparentBlankImage;

    static {
	// Runs once on class load: fills the font and colour caches, then loads the silhouette and
	// builds its faded copy for all instances.
	FontColorUtils.populateAllCaches();

	blankImage = TelephonyUIPlugin.getDefault().getImage(IMAGE_BLANK);
	transparentBlankImage = getTransparentImage(blankImage);
    }

    public CallParticipantCanvas(Composite parent, int style,
	    ParticipantInternal participant)
    {
	// NO_BACKGROUND and DOUBLE_BUFFERED work here because doPaintControl fills the whole client
	// area before drawing, so no stale pixels show and repaints do not flicker.
	super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND
		| SWT.DOUBLE_BUFFERED);

	setParticipant(participant);

	setForeground(ColorCache
		.getCachedColor("IMAGEBORDERFOREGROUNDWHITE"));
	setBackground(ColorCache.getCachedColor("PARTICIPANT_VIEW_BACKGROUND"));

	addPaintListener(new PaintListener() {
	    public void paintControl(PaintEvent e)
	    {
		doPaintControl(e);
	    }
	});

	addMouseListener(new MouseAdapter() {
	    public void mouseDown(MouseEvent e)
	    {
		doMouseDown(e);
	    }
	});

	addMouseTrackListener(new MouseTrackAdapter() {
	    public void mouseHover(MouseEvent e)
	    {
		doMouseHover(e);
	    }
	});

	// A canvas disposed with its parent gets no dispose() call, only this event.
	addDisposeListener(new DisposeListener() {
	    public void widgetDisposed(DisposeEvent e)
	    {
		reset();
	    }
	});
    }

    /**
     * Keeps the menu instead of passing it to the superclass, so the control itself has no SWT
     * menu; doMouseDown opens this one on any mouse button press.
     */
    @Override
    public void setMenu(Menu menu)
    {
	_menu = menu;
    }

    public void setParticipant(ParticipantInternal participant)
    {
	// Ignore attempts to set a null participant.
	if (participant == null)
	{
	    return;
	}

	// Removes this listener from the previous participant and its person, and releases that
	// participant's photo and card, before switching.
	reset();

	_participant = participant;
	_participant.addPropertyChangeListener(this);
	_participant.getPerson().addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
	String property = evt.getPropertyName();

	if ("directoryInfo".equals(property))
	{
	    // discard the image cache so we can reload
	    _image = null;
	    _transparentImage = null;

	    // Prime the image cache
	    getImage();
	}

	// Posting through asyncExec runs the repaint on the display thread whichever thread fired the
	// event. The disposal check repeats inside the runnable because the canvas can be disposed
	// before it runs, and update() paints at once instead of waiting for the next paint pass.
	if (requiresRedraw(property) && !isDisposed())
	{
	    getDisplay().asyncExec(new Runnable() {
		public void run()
		{
		    if (!CallParticipantCanvas.this.isDisposed())
		    {
			redraw();
			update();
		    }
		}
	    });
	}
    }

    @Override
    public void dispose()
    {
	reset();
	super.dispose();
    }

    @Override
    public Point computeSize(int hint, int hint2, boolean changed)
    {
	// Without a participant the size hints come back unchanged; with one the tile always asks for
	// 106x106.
	if (_participant == null)
	{
	    return new Point(hint, hint2);
	}
	return new Point(WIDTH, HEIGHT);
    }

    private void reset()
    {
	// Only per-participant images are disposed; the shared silhouette and its faded copy are
	// merely dropped because other canvases still draw them.
	if (_image != null && !_image.isDisposed())
	{
	    if (blankImage != _image)
	    {
		_image.dispose();
	    }
	    _image = null;
	}
	if (_transparentImage != null && !_transparentImage.isDisposed())
	{
	    if (transparentBlankImage != _transparentImage)
		_transparentImage.dispose();

	    _transparentImage = null;
	}
	if (_card != null && !_card.isDisposed())
	{
	    _card.dispose();
	    _card = null;
	}

	// Listeners come off both the participant and its person, mirroring setParticipant.
	if (_participant != null)
	{
	    _participant.removePropertyChangeListener(this);
	    _participant.getPerson().removePropertyChangeListener(this);
	}
    }

    private boolean requiresRedraw(String property)
    {
	// directoryInfo is listed here as well so that the photo reloaded in propertyChange gets
	// repainted.
	return "PARTICIPANT_STATUS".equals(property)
		|| "PARTICIPANT_IS_TALKING".equals(property)
		|| "PARTICIPANT_IS_AUDIO_MUTED".equals(property)
		|| "PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR"
			.equals(property)
		|| "PARTICIPANT_IS_PAUSED".equals(property)
		|| "directoryInfo".equals(property);
    }

    private void doPaintControl(PaintEvent e)
    {
	if (_participant == null)
	    return;

	int borderWidth = 1;

	GC gc = e.gc;

	Rectangle area = getClientArea();
	gc.setBackground(getBackground());
	gc.fillRectangle(area);

	Image image = getImage();

	// Confine the image to 104X104
	int availableWidth = area.width - 2 * borderWidth;
	int availableHeight = area.height - 2 * borderWidth;

	// set the image boundaries
	Rectangle bounds = image.getBounds();
	int imgWidth = bounds.width;
	int imgHeight = bounds.height;

	// adjust the image drawing boundaries
	int imgX = borderWidth;
	int imgY = borderWidth;
	// With a 106x106 area the available space is 104x104. A 200x100 photo fits to width with ratio
	// 0.5, giving 104x52 drawn at y = 1 + (104-52)/2 = 27; a 100x200 photo gives 52x104 at x = 27.
	// A square photo of any other size takes the height branch with ratio 1 and fills 104x104.
	if (imgWidth != availableWidth || imgHeight != availableHeight)
	{
	    boolean fitToWidth = imgWidth > imgHeight;
	    double ratio = fitToWidth ? (double) imgHeight / (double) imgWidth
		    : (double) imgWidth / (double) imgHeight;

	    imgWidth = fitToWidth ? availableWidth
		    : (int) (ratio * availableWidth);
	    imgHeight = fitToWidth ? (int) (ratio * availableHeight)
		    : availableHeight;

	    imgX = fitToWidth ? imgX : imgX + (availableWidth - imgWidth) / 2;
	    imgY = fitToWidth ? imgY + (availableHeight - imgHeight) / 2 : imgY;
	}

	Call call = CallHandler.getCall(_participant.getCallId());
	// Inactive means the call is unknown or not active, or the participant is disconnected,
	// declined or paused.
	boolean participantInactive = !(call != null && call.isActive())
		|| !_participant.isConnected() || _participant.isDeclined()
		|| _participant.isPaused();

	if (participantInactive)
	{
	    // The image area is filled with the inactive colour first, so the faded photo blends onto
	    // that colour rather than onto the view background.
	    gc.setBackground(ColorCache
		    .getCachedColor("PARTICIPANT_CANVAS_BACKGROUND"));
	    gc.fillRectangle(imgX, imgY, imgWidth, imgHeight);
	    image = getTransparentImage();
	}

	// Draw the image
	gc.drawImage(image, 0, 0, bounds.width, bounds.height, imgX, imgY,
		imgWidth, imgHeight);

	// draw image border
	if (_participant.isTalking())
	{
	    // While the participant talks, the speaking colour draws an inner rectangle here and the
	    // outer one below, giving a two-pixel border; the other states get only the outer
	    // one-pixel border.
	    gc.setForeground(ColorCache
		    .getCachedColor("PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER"));
	    gc.drawRectangle(borderWidth, borderWidth, area.width - 3,
		    area.height - 3);
	}
	else if (participantInactive)
	{
	    gc.setForeground(ColorCache
		    .getCachedColor("PARTICIPANT_INACTIVE_IMAGE_BORDER"));
	}
	else
	{
	    gc.setForeground(ColorCache
		    .getCachedColor("PARTICIPANT_ACTIVE_IMAGE_BORDER"));
	}
	gc.drawRectangle(borderWidth - 1, borderWidth - 1, area.width - 1,
		area.height - 1);
    }

    private void doMouseDown(MouseEvent e)
    {
	if (_menu != null && !_menu.isDisposed())
	{
	    // Menu locations are in display coordinates, so the event point is converted from canvas
	    // coordinates.
	    Point where = toDisplay(new Point(e.x, e.y));
	    _menu.setLocation(where.x, where.y);
	    _menu.setVisible(true);
	}
    }

    private void doMouseHover(MouseEvent e)
    {
	HoverBusinessCard card = getBusinessCard();
	if (card != null && !card.isDisposed())
	{
	    card.show(toDisplay(new Point(e.x, e.y)));
	}
    }

    /**
     * Built once on the first hover, parented to the shell, and disposed by reset().
     */
    private HoverBusinessCard getBusinessCard()
    {
	if (_card == null)
	    _card = new HoverBusinessCard(getShell(), _participant.getPerson(),
		    null);

	return _card;
    }

    private Image getTransparentImage()
    {
	if (_transparentImage == null)
	{
	    // When getImage() falls back to the silhouette it also sets the shared faded copy, so a
	    // new faded image is only built here for a loaded photo.
	    _transparentImage = getTransparentImage(getImage());
	}

	return _transparentImage;
    }

    private static Image getTransparentImage(Image image)
    {
	ImageData data = image.getImageData();
	// The whole copy gets one alpha value on SWT's 0 to 255 scale, so it draws partly transparent;
	// the caller owns the returned image.
	data.alpha = 92; // partially transparent copy
	return new Image(Display.getCurrent(), data);
    }

    private Image getImage()
    {
	// Also reloads when the cached photo has been disposed elsewhere.
	if (_image == null || _image.isDisposed())
	{
	    _image = createImage(_participant.getPerson().getDirectoryInfo());

	    // A null result means no directory info, no path, or an exception while loading.
	    if (_image == null || _image.isDisposed())
	    {
		_image = blankImage;
		_transparentImage = transparentBlankImage;
	    }
	}
	return _image;
    }

    public Image createImage(DirectoryInfo info)
    {
	Image image = null;
	if (info != null)
	{
	    try
	    {
		// The photo comes from a file path stored under "ImagePath". createImage(false) yields
		// null instead of a placeholder when the file can't be read, so the silhouette fallback
		// applies.
		String path = (String) info.get("ImagePath");
		if (path != null)
		{
		    File file = new File(path);
		    ImageDescriptor descriptor = ImageDescriptor
			    .createFromURL(file.toURL());
		    image = descriptor.createImage(false);
		}
	    }
	    catch (Exception e)
	    {
		image = null;
	    }
	}
	return image;
    }
}
