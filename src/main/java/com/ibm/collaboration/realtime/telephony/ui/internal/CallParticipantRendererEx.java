/*
 * Draws one call participant inside its parent viewer. A child canvas widget holds the picture,
 * while the name and status lines are painted with the viewer's GC below it. layout must run
 * before paint, because paint skips the name and status until their rectangles exist, and paint in
 * turn records the arrow rectangles that the mouse listeners hit-test against. Fonts, colours and
 * icons live in static fields, filled once from the caches and shared by all renderers. dispose
 * removes this renderer's listeners from the shared parent and releases the canvas, card and menu
 * it made.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.people.internal.ui.HoverBusinessCard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Renders one participant of a call inside a CallParticipantsViewerEx: the picture (a
 * CallParticipantCanvas), below it the name with the live-name arrow and the state, and for a
 * moderator of a conference the floor controls button of the other participants.
 */
public class CallParticipantRendererEx {

    /**
     * Shared by every renderer and only read after the static block has set them.
     */
    protected static final Font s_nameFontConf;
    protected static final Font s_nameFontSingleVideo;
    protected static final Font s_statusFontConf;
    protected static final Font s_statusFontSingle;
    protected static final Color s_nameColorConf;
    protected static final Color s_nameColorConfIn;
    protected static final Color s_nameVideoColor;
    protected static final Color s_statusColor;
    protected static final Image s_moderatorIcon;
    protected static final Image s_arrowIcon;
    protected static final Image s_floorControlsIcon;
    /**
     * Line heights in pixels; each is at least the height of the icon drawn on that line.
     */
    protected static int s_hName_conf, s_hStatus_conf;
    protected static int s_wModeratorIcon, s_wArrowIcon, s_hArrowIcon, s_wFloorControlsIcon, s_hFloorControlsIcon;

    static {
        // The caches are filled first so that the lookups below find their entries.
        FontColorUtils.populateAllCaches();
        s_nameFontConf = FontCache.getCachedFont("PARTICIPANT_NAME_FONT"); //$NON-NLS-1$
        s_nameFontSingleVideo = FontCache.getCachedFont("PARTICIPANT_NAME_FONT_SINGLE_VIDEO"); //$NON-NLS-1$
        s_statusFontConf = FontCache.getCachedFont("PARTICIPANT_STATUS_FONT"); //$NON-NLS-1$
        s_statusFontSingle = FontCache.getCachedFont("PARTICIPANT_STATUS_FONT_SINGLE"); //$NON-NLS-1$
        s_nameColorConf = ColorCache.getCachedColor("PARTICIPANT_NAME_FONT_COLOR_ACCEPTED"); //$NON-NLS-1$
        s_nameColorConfIn = ColorCache.getCachedColor("PARTICIPANT_NAME_FONT_COLOR_INVITED"); //$NON-NLS-1$
        s_nameVideoColor = ColorCache.getCachedColor("PARTICIPANT_VIDEO_NAME_FONT_COLOR"); //$NON-NLS-1$
        s_statusColor = ColorCache.getCachedColor("PARTICIPANT_STATUS_FONT_COLOR"); //$NON-NLS-1$
        TelephonyUIPlugin plugin = TelephonyUIPlugin.getDefault();
        s_moderatorIcon = plugin.getImage("images/Headset_16x16.png"); //$NON-NLS-1$
        s_arrowIcon = plugin.getImage("images/arrow.png"); //$NON-NLS-1$
        s_floorControlsIcon = plugin.getImage("images/arrow.png"); //$NON-NLS-1$
        // Icon sizes are measured once here; paint uses them for spacing and vertical centring.
        s_wModeratorIcon = s_moderatorIcon.getBounds().width;
        s_wArrowIcon = s_arrowIcon.getBounds().width;
        s_hArrowIcon = s_arrowIcon.getBounds().height;
        s_wFloorControlsIcon = s_floorControlsIcon.getBounds().width;
        s_hFloorControlsIcon = s_floorControlsIcon.getBounds().height;
        // A temporary GC on the display measures text without needing a widget; it is disposed
        // right afterwards to free the native resource.
        GC gc = new GC(Display.getDefault());
        gc.setFont(s_nameFontConf);
        // The sample text has tall capitals; the name line's height is the larger of its text
        // height and the arrow icon's height, so text 15 pixels high with a 16-pixel icon gives
        // 16.
        s_hName_conf = Math.max(gc.textExtent("AbcdeTF").y, s_hArrowIcon); //$NON-NLS-1$
        gc.setFont(s_statusFontConf);
        s_hStatus_conf = Math.max(gc.textExtent("AbcdeTF").y, s_hFloorControlsIcon); //$NON-NLS-1$
        gc.dispose();
    }

    protected Composite _parent;
    protected ParticipantInternal _participant;
    protected CallParticipantCanvas _canvas;
    protected Rectangle _bounds;
    protected Rectangle _canvasRect;
    protected Rectangle _nameRect;
    protected Rectangle _statusRect;
    protected Rectangle _arrowRect_livename;
    protected Rectangle _arrowRect_floorcontrols;
    protected boolean _incoming;
    protected boolean _conference_layout;
    protected boolean _started_as_conference;
    protected boolean _localusermoderator;
    protected boolean _allowsVertMovement;
    protected boolean _focusedFloorControls;
    protected boolean _focusedLivenames;
    protected boolean _debug;

    private MouseAdapter _floorControlsMouse;
    private MouseAdapter _liveNameMouse;
    private Menu _floorMenu;
    private FloorControlMenuManager _floorMenuManager;
    private HoverBusinessCard _card;

    public CallParticipantRendererEx(CallParticipantsViewerEx parent, ParticipantInternal participant, boolean incoming,
            boolean conference_layout) {
        // The viewer is kept as a Composite; paint and the floor menu cast it back to
        // CallParticipantsViewerEx.
        _parent = parent;
        _participant = participant;
        _incoming = incoming;
        _conference_layout = conference_layout;
        // Fixed at construction, since setConferenceLayout changes only _conference_layout; the
        // floor-controls button stays tied to how the call began.
        _started_as_conference = conference_layout;
        ParticipantInternal local = parent.getCallWindow().getHelper().getLocalParticipant();
        // A first value only; paint recomputes it every time, so a change of moderator shows up on
        // the next paint.
        _localusermoderator = local != null && local.isModerator();
        _canvas = new CallParticipantCanvas(parent, SWT.NONE, participant);
        // The live-name listener is added at once, while the floor-controls listener waits for the
        // first paint that shows the button.
        addLiveNameSupport();
    }

    public ParticipantInternal getParticipant() {
        return _participant;
    }

    public void setParticipant(ParticipantInternal participant) {
        _participant = participant;
        // The canvas is updated only while it is alive, so this can still be called after dispose.
        if (_canvas != null && !_canvas.isDisposed()) {
            _canvas.setParticipant(participant);
        }
    }

    public CallParticipantCanvas getCanvas() {
        return _canvas;
    }

    public void setConferenceLayout(boolean conference) {
        _conference_layout = conference;
    }

    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The width is the picture plus a 26-pixel margin on each side. The height is 22 above,
        // then the picture, 8, the name line, 8, the status line and 12 below; with line heights
        // 16 and 15 that is the picture height plus 81. The hints and the changed flag are
        // ignored.
        return new Point(26 + CallParticipantCanvas.WIDTH + 26, 22 + CallParticipantCanvas.HEIGHT + 8 + s_hName_conf + 8 + s_hStatus_conf + 12);
    }

    /** The picture at the top left of the bounds, the name and the state below it. */
    public void layout(Rectangle bounds, boolean changed) {
        _bounds = bounds;
        _canvasRect = new Rectangle(bounds.x, bounds.y, CallParticipantCanvas.WIDTH, CallParticipantCanvas.HEIGHT);
        if (_canvas != null && !_canvas.isDisposed()) {
            _canvas.setBounds(_canvasRect);
        }
        // The name line sits 8 pixels below the picture and is at least as wide as the picture.
        _nameRect = new Rectangle(bounds.x, _canvasRect.y + _canvasRect.height + 8, Math.max(bounds.width, _canvasRect.width), s_hName_conf);
        // The status line has the name line's width and sits another 8 pixels lower.
        _statusRect = new Rectangle(bounds.x, _nameRect.y + _nameRect.height + 8, _nameRect.width, s_hStatus_conf);
    }

    public boolean flushCache() {
        // Only the picture rectangle is cleared; the next layout rebuilds it, while the name and
        // status rectangles are kept.
        _canvasRect = null;
        return true;
    }

    public void paint(GC gc) {
        // The moderator flag is read again on every paint, so the floor-controls button appears or
        // disappears as the local user's role changes.
        ParticipantInternal local = ((CallParticipantsViewerEx) _parent).getCallWindow().getHelper().getLocalParticipant();
        _localusermoderator = local != null && local.isModerator();
        paintName(gc);
        paintStatus(gc);
    }

    protected void paintName(GC gc) {
        // Nothing is painted until layout has set the rectangle.
        if (_nameRect == null) {
            return;
        }
        int x = _nameRect.x;
        // The GC's font and colour are saved here and restored at the end, because the viewer
        // passes the same GC to other painting.
        Font font = gc.getFont();
        Color color = gc.getForeground();
        // The headset icon marks a moderator only in conference layout, and pushes the name 4
        // pixels past the icon.
        if (_participant.isModerator() && _conference_layout) {
            gc.drawImage(s_moderatorIcon, x, _nameRect.y);
            x += s_wModeratorIcon + 4;
        }
        gc.setFont(_conference_layout ? s_nameFontConf : s_nameFontSingleVideo);
        // Connected participants get the accepted colour; all others get the invited colour.
        gc.setForeground(_participant.isConnected() ? s_nameColorConf : s_nameColorConfIn);
        // The name gets the width left on the line after the icon, the arrow and the 4-pixel gap
        // before the arrow.
        String name = getDisplayName(gc, _nameRect.width - (x - _nameRect.x) - s_wArrowIcon - 4);
        gc.drawString(name, x, _nameRect.y, true);
        x += gc.textExtent(name).x + 4;
        gc.drawImage(s_arrowIcon, x, _nameRect.y + (_nameRect.height - s_hArrowIcon) / 2);
        // The hit and focus area is the arrow widened by 4 pixels on each side and as tall as the
        // line; the live-name listener tests clicks against it.
        _arrowRect_livename = new Rectangle(x - 4, _nameRect.y, s_wArrowIcon + 8, _nameRect.height);
        // The focus outline is drawn only while the viewer itself holds keyboard focus.
        if (_focusedLivenames && Display.getCurrent().getFocusControl() == _parent) {
            gc.drawFocus(_arrowRect_livename.x, _arrowRect_livename.y, _arrowRect_livename.width, _arrowRect_livename.height);
        }
        gc.setFont(font);
        gc.setForeground(color);
    }

    protected void paintStatus(GC gc) {
        if (_statusRect == null) {
            return;
        }
        Font font = gc.getFont();
        Color color = gc.getForeground();
        gc.setFont(_conference_layout ? s_statusFontConf : s_statusFontSingle);
        gc.setForeground(s_statusColor);
        // The button appears only for a local moderator, in a call that began as a conference, and
        // never on the local user's own entry.
        boolean floorControls = _localusermoderator && _started_as_conference && !_participant.isLocalUser();
        String status = getStatusText(gc, _statusRect.width - (floorControls ? s_wFloorControlsIcon + 4 : 0));
        gc.drawString(status, _statusRect.x, _statusRect.y, true);
        // Vertical keyboard movement into the status line is offered exactly when the button is
        // shown.
        _allowsVertMovement = floorControls;
        if (floorControls) {
            int x = _statusRect.x + gc.textExtent(status).x + 4;
            gc.drawImage(s_floorControlsIcon, x, _statusRect.y + (_statusRect.height - s_hFloorControlsIcon) / 2);
            _arrowRect_floorcontrols = new Rectangle(x - 4, _statusRect.y, s_wFloorControlsIcon + 8, _statusRect.height);
            if (_focusedFloorControls && Display.getCurrent().getFocusControl() == _parent) {
                gc.drawFocus(_arrowRect_floorcontrols.x, _arrowRect_floorcontrols.y, _arrowRect_floorcontrols.width,
                        _arrowRect_floorcontrols.height);
            }
            // Called on every such paint, but it returns early after the first time, so only one
            // listener is ever added.
            addFloorControlsSupport();
        }
        gc.setFont(font);
        gc.setForeground(color);
    }

    /** The participant's name, shortened with "..." to the width. */
    protected String getDisplayName(GC gc, int width) {
        Person person = _participant.getPerson();
        // Prefers the person's display name, then the participant's own, then the participant's
        // id.
        String name = person != null && person.getDisplayName() != null ? person.getDisplayName() : _participant.getDisplayName();
        return shorten(gc, name == null ? _participant.getId() : name, width);
    }

    /** The participant's state in words, shortened to the width. */
    protected String getStatusText(GC gc, int width) {
        return shorten(gc, CallParticipantTable.getStatusText(_participant), width);
    }

    private static String shorten(GC gc, String text, int width) {
        // A width of zero or less turns shortening off, and text that already fits is returned
        // unchanged.
        if (width <= 0 || gc.textExtent(text).x <= width) {
            return text;
        }
        String s = text;
        // One character is dropped at a time until the text plus "..." fits or one character is
        // left; for example "Conference" in room for only "Confer..." loses 4 characters. With one
        // character left the result can still be wider than the width.
        while (s.length() > 1 && gc.textExtent(s + "...").x > width) { //$NON-NLS-1$
            s = s.substring(0, s.length() - 1);
        }
        return s + "..."; //$NON-NLS-1$
    }

    /** A click on the name's arrow shows the person's business card. */
    protected void addLiveNameSupport() {
        _liveNameMouse = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                // Only clicks inside the arrow rectangle from the last paint count, and only for a
                // participant that has a person.
                if (_arrowRect_livename != null && _arrowRect_livename.contains(e.x, e.y) && _participant.getPerson() != null) {
                    // One card is reused until it is disposed; after that a new one is made.
                    if (_card == null || _card.isDisposed()) {
                        _card = new HoverBusinessCard(_parent.getShell(), _participant.getPerson(), null);
                    }
                    // Event coordinates are relative to the viewer, so they are converted to
                    // display coordinates for the card.
                    _card.show(_parent.toDisplay(e.x, e.y));
                }
            }
        };
        _parent.addMouseListener(_liveNameMouse);
    }

    /** A click on the floor controls button opens the moderator's menu for the participant. */
    protected void addFloorControlsSupport() {
        // Guards against adding a second listener, since paint calls this repeatedly.
        if (_floorControlsMouse != null) {
            return;
        }
        _floorControlsMouse = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (_arrowRect_floorcontrols != null && _arrowRect_floorcontrols.contains(e.x, e.y)) {
                    showFloorControlsMenu();
                }
            }
        };
        _parent.addMouseListener(_floorControlsMouse);
    }

    private void showFloorControlsMenu() {
        // The previous menu manager is disposed before each new menu, so only one exists at a
        // time.
        if (_floorMenuManager != null) {
            _floorMenuManager.dispose();
        }
        _floorMenuManager = new FloorControlMenuManager(_participant,
                ((CallParticipantsViewerEx) _parent).getCallWindow().getCallID());
        _floorMenu = _floorMenuManager.createContextMenu(_parent);
        // The menu opens just below the button's lower-left corner, converted to display
        // coordinates.
        Point p = _parent.toDisplay(_arrowRect_floorcontrols.x, _arrowRect_floorcontrols.y + _arrowRect_floorcontrols.height);
        _floorMenu.setLocation(p);
        _floorMenu.setVisible(true);
    }

    /** Outlines a rectangle while debugging the layout. */
    protected void drawRedRect(GC gc, Rectangle rect) {
        // Draws only when _debug is set, and restores the foreground colour afterwards.
        if (_debug && rect != null) {
            Color fg = gc.getForeground();
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_RED));
            gc.drawRectangle(rect);
            gc.setForeground(fg);
        }
    }

    public boolean allowsVerticalMovement() {
        return _allowsVertMovement;
    }

    public boolean isFocusedFloorControls() {
        return _focusedFloorControls;
    }

    public void setFocusedFloorControls(boolean focused) {
        _focusedFloorControls = focused;
    }

    public boolean isFocusedLivenames() {
        return _focusedLivenames;
    }

    public void setFocusedLivenames(boolean focused) {
        _focusedLivenames = focused;
    }

    /** What a screen reader says for the focused part. */
    public String getFocusAccessibleText() {
        // Falls back to the id when there is no person; unlike getDisplayName, it doesn't try the
        // participant's own name.
        String name = _participant.getPerson() != null ? _participant.getPerson().getDisplayName() : _participant.getId();
        return name + " " + CallParticipantTable.getStatusText(_participant); //$NON-NLS-1$
    }

    public void dispose() {
        // Listeners are removed only from a live parent, since SWT throws when a disposed widget
        // is used.
        if (!_parent.isDisposed()) {
            if (_liveNameMouse != null) {
                _parent.removeMouseListener(_liveNameMouse);
            }
            if (_floorControlsMouse != null) {
                _parent.removeMouseListener(_floorControlsMouse);
            }
        }
        // The menu manager, card and canvas that this renderer made are released even when the
        // parent is already gone.
        if (_floorMenuManager != null) {
            _floorMenuManager.dispose();
        }
        if (_card != null && !_card.isDisposed()) {
            _card.dispose();
        }
        if (_canvas != null && !_canvas.isDisposed()) {
            _canvas.dispose();
        }
    }
}
