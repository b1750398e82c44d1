/*
 * Builds and manages the participants view of a call window: a participant table with a painted
 * status header above it that shows the connected-participant count and, on conference calls, the
 * moderator's name. In a video call the header and the table sit in a vertical SashForm, and the
 * header also hosts the remote video canvas with the local canvas overlaid in its lower-left
 * corner. In a voice call the header gets a fixed height and the table sits in a container that
 * sizes itself from the viewer's bounds. A moderator of a conference call gets a floor-control
 * column; a click, Enter or space on that column's icon opens a context menu. createContents runs
 * from the constructor, and dispose undoes it, including the painting suspension it starts.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.ICallWindow;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Renderer for the table view of a call; all widgets are built in the constructor and released by
 * dispose, after which the viewer reference is null.
 */
public class TableParticipantsRendererEx implements ICallParticipantsRenderer {

    /**
     * Logger name and source-class name used in the logp calls.
     */
    static final String CNAME = TableParticipantsRendererEx.class.getName();
    static final Logger logger = Logger.getLogger(CNAME);

    private CallParticipantsViewerEx _viewer;
    private GridLayout               _gridLayout;
    private CallParticipantTable     _participantTable = null;
    private ParticipantStatusCanvas  _statusCanvas   = null;
    private FloorControlListener     _controlListener = null;
    private FloorControlMenuManager  _floorControlMenuManager;

    /**
     * Height in pixels of one painted bar in the status header; two-party calls use one bar,
     * conference calls two.
     */
    private final static float SHELF_BAR_HEIGHT = 23.f;
    private final static boolean DEBUG = false;

    /**
     * Floor-control context menu from the latest showFloorControlsMenu call; disposed in dispose.
     */
    private org.eclipse.swt.widgets.Menu _menu;
    private Composite _container;
    private SashForm _videoSashForm = null;
    /**
     * When true, dispose leaves the call window's video canvases and their shells alive; set
     * through preserveVideoCanvasesOnDispose.
     */
    private boolean _preserveVideo = false;
    /**
     * Set by a timer three seconds after the status canvas first computes its size; from then on
     * computeSize returns the current client area, so a user-dragged sash position is kept.
     */
    private boolean _videoCanvasSizeInitialised = false;
    /**
     * Ensures the status canvas schedules the timer above only once.
     */
    private boolean _videoInitRunFlag = false;
    /**
     * True when conferenceLayout reparented an existing remote video canvas; computeSize then
     * sizes the header from that canvas instead of the video resolution.
     */
    private boolean _reusingVideoCanvas = false;
    /**
     * Smallest area used for the remote video; when the header is not larger than this in both
     * dimensions, layout falls back to this height.
     */
    private static final int SQCIF_WIDTH = 128;
    private static final int SQCIF_HEIGHT = 96;
    /**
     * Minimum table container height in a voice call; also its initial height hint.
     */
    private int _defaultTableHeight = 100;

    /**
     * Widgets are created immediately, so the viewer must already expose its call window, helper
     * and shell.
     */
    public TableParticipantsRendererEx(CallParticipantsViewerEx viewer) {
        _viewer = viewer;
        createContents();
    }

    /**
     * The resolution argument is not used; createContents fetches the resolution for the call ID
     * itself.
     */
    public TableParticipantsRendererEx(CallParticipantsViewerEx viewer, VideoResolution videoRes) {
        this(viewer);
    }

    /**
     * Chooses the layout from the call window: with video, a SashForm holds the status canvas and
     * table container; without, both are placed directly in the viewer. Then it fills the table,
     * attaches floor-control handling and sets up the grid layout.
     */
    private void createContents() {
        FillLayout layout = new FillLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        VideoResolution videoRes = null;
        // The resolution stays null for voice calls, which keeps the status canvas from laying out
        // video canvases.
        if(_viewer.getCallWindow().hasVideo()){
            videoRes = TelephonyUtil.getVideoResolution(_viewer.getCallWindow().getCallID());
            // Anonymous SashForm whose preferred size is fixed for the first seconds after
            // creation.
            _videoSashForm = new SashForm(_viewer, SWT.VERTICAL){
                private Point _initialSize = new Point(486,558);
                private boolean _sizeInitialized = false;
                // Until _sizeInitialized is set, each call returns 486 by 558; afterwards it
                // returns the client area so the window no longer forces the size back.
                public Point computeSize(int wHint, int hHint, boolean changed) {
                    // This conditional and time out will ensure that a user can adjust the sash without 
                    // it snapping back to this initial size.
                    if (_sizeInitialized){
                        // Returning the current client area makes any user resize the preferred
                        // size.
                        return new Point(getClientArea().width, getClientArea().height);                        
                    }                    
                    // The flag is set from the UI thread: asyncExec runs the runnable later, and
                    // it starts a 3000 ms timer. Each call before the flag is set queues its own
                    // timer; the first one to fire sets the flag.
                    final Display display = _viewer.getCallWindow().getShell().getDisplay();                 
                    // Set _sizeInitialized flag to true after 3000 millisecond time out
                    display.asyncExec(new Runnable() {
                        public void run(){
                            display.timerExec(3000, new Runnable() {
                                public void run() {
                                    _sizeInitialized = true;
                                }});
                        }});
                    // Initial width and height given to the sash form until the timer fires.
                    return _initialSize;
                }};
            // The sash is 3 pixels wide, and the border colour shows through it as a divider line.
            _videoSashForm.setBackground(ColorCache.getCachedColor("BORDER"));            
            _videoSashForm.setSashWidth(3);
            _videoSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // First child of the SashForm, so it takes the larger weight of 4 to 1, giving the
            // video four fifths of the height.
            _statusCanvas = new ParticipantStatusCanvas(_videoSashForm, SWT.FILL, _viewer.getCallWindow(), videoRes);
            _container = new Composite(_videoSashForm, SWT.NONE);

            // Video portion needs more space than the table, so weighting the sashform accordingly.
            _videoSashForm.setWeights(new int[] {4,1});
        }else {
            // Voice call: the status canvas is a direct child of the viewer, and videoRes is null
            // here, so no video canvases are created.
            _statusCanvas = new ParticipantStatusCanvas(_viewer, SWT.FILL, _viewer.getCallWindow(), videoRes);
            // Fills horizontally but does not take extra vertical space; the height comes only
            // from heightHint.
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false); 
            // The status canvas height is one shelf bar, or two for a conference call.
            if(_viewer.getCallWindow().isConferenceCall()) { 
                // Two bars of 23 give a hint of 46 pixels, so the moderator bar fits below the
                // count bar.
                layoutData.heightHint = (int) (2 * SHELF_BAR_HEIGHT);           
            } else { 
                layoutData.heightHint = (int) (SHELF_BAR_HEIGHT);
            }
            
            // The status canvas must have its layout data before the container is created, because
            // the container's computeSize reads the canvas bounds.
            _statusCanvas.setLayoutData(layoutData);
            
            // Container to hold content
            _container = new Composite(_viewer, SWT.NONE) {   
                // Set after the first sizing pass that has a table; from then on the table's
                // preferred width is no longer forced.
                private boolean _initiallySized = false;
                // Stays false while the space below the status canvas is under
                // _defaultTableHeight; once the space reaches it, the width follows the viewer.
                private boolean _minHeightReached = false;
                
                // Works out the container size from the viewer's bounds minus the status canvas
                // height. Example: viewer 300 by 180 with a 23-pixel canvas gives hHint 157; if
                // that were 80 it would be raised to 100.
                public Point computeSize(int wHint, int hHint, boolean changed) {

                    // Before the table is built during createContents, the hints pass through to
                    // the default layout unchanged.
                    if (_participantTable != null) {
                        int statusCanvasHeight = _statusCanvas.getBounds().height;
                        // Height left for the table under the status header.
                        int viewTabHeight = _viewer.getBounds().height - statusCanvasHeight;
                        int viewTabWidth = _viewer.getBounds().width;
                        // Preferred size of the table with all its columns, used to keep the first
                        // pass from being narrower than the table.
                        Point participantTableSize = _participantTable.getTable().computeSize(-1, -1);
                        int participantTableWidth = participantTableSize.x;

                        // For non-video call, the height of the table is base on the default height, and the width is base on the call view tab size.
                        hHint = viewTabHeight;
                        if (!_initiallySized) {
                            // Only when the viewer is not wider than the table is the table's
                            // width imposed; otherwise the caller's hint is kept.
                            if (viewTabWidth <= participantTableWidth) {                            
                                wHint = participantTableWidth;
                            }

                            _initiallySized = true;
                        }    
                        if (!_minHeightReached){
                            // Below the minimum, the height is held at 100 and checked again next
                            // time; the first pass that meets it sets the flag and leaves the flag
                            // set.
                            if (viewTabHeight < _defaultTableHeight) {
                                hHint = _defaultTableHeight;
                            } else {
                                _minHeightReached = true;
                            }                        
                        }else if (_initiallySized) {
                            // After the minimum height has been reached, the width tracks the
                            // viewer exactly, so the table shrinks and grows with the window.
                            wHint = viewTabWidth;
                        }  
                    }                                
                    Point s = super.computeSize(wHint, hHint, changed);
                    return s;
                }
            };


            // FILL_BOTH lets the container take the remaining space under the status canvas,
            // starting at 100 pixels high.
            GridData containerLayoutData = new GridData(GridData.FILL_BOTH);
            containerLayoutData.horizontalAlignment = GridData.FILL;
            containerLayoutData.heightHint = _defaultTableHeight;

            _container.setLayoutData(containerLayoutData);
        }
        // FillLayout with zero margins makes the single table fill the container.
        _container.setLayout(layout);

        // The table is given the status canvas so both refer to the same header.
        _participantTable = new CallParticipantTable(_container, _statusCanvas);

        // May be null; the floor-control checks below treat a null local user differently from a
        // non-moderator.
        ParticipantInternal localUser = _viewer.getCallWindow().getHelper().getLocalParticipant();


        // A moderator of a conference call gets mouse handling on the table, key handling on its
        // table cursor, and the listener is also handed to the table.
        if (localUser != null && localUser.isModerator() && _viewer.getCallWindow().isConferenceCall()) {
            _controlListener = new FloorControlListener();
            _participantTable.getTable().addListener(SWT.MouseDown, _controlListener);

            _participantTable.getTableCursor().addListener(SWT.KeyDown, _controlListener);

            _participantTable.setControlListener(_controlListener);
        }
        // Column 5 is the floor-control column. Traces: a connected moderator in a conference
        // keeps the column and the listener from above; a non-moderator or a two-party call loses
        // the column and gets no listener; a null local user keeps the column, and the block below
        // adds the listener.
        boolean columnRemoved = false;
        boolean isConferenceCall = _viewer.getCallWindow().isConferenceCall();
        if (localUser != null &&
            (
                !localUser.isModerator() || //If user isn't the moderator
                !isConferenceCall || //if call is not a conference call,
                (!localUser.isConnected() && localUser.isDisconnected())//user is not connected and is disconnected,
            )
        ) {
            //remove floor control column; it is shown only for moderator
            //when call is conference call
            TableColumn floorControlColumn = _participantTable.getTable().getColumn(5);
            // The column is disposed rather than hidden, so later indexes shift left and no column
            // 5 remains for the listener to use.
            if (floorControlColumn != null) {
                floorControlColumn.dispose();
                columnRemoved = true;
            }
        }
        // Covers a kept column with no listener yet, which happens when the local user is null.
        if (!columnRemoved && _controlListener == null) {
            _controlListener = new FloorControlListener();
            _participantTable.getTable().addListener(SWT.MouseDown, _controlListener);

            _participantTable.getTableCursor().addListener(SWT.KeyDown, _controlListener);

            _participantTable.setControlListener(_controlListener);
        }
        // Fills the table with the participants known when the view is built; later arrivals come
        // through participantAdded.
        _participantTable.add(_viewer.getCallWindow().getHelper().getParticipants());

        // One column with no spacing or margins, so the status canvas and container stack flush;
        // exposed only through getLayout.
        _gridLayout = new GridLayout();
        _gridLayout.numColumns = 1;
        _gridLayout.horizontalSpacing = 0;
        _gridLayout.verticalSpacing = 0;
        _gridLayout.marginWidth = 0;
        _gridLayout.marginHeight = 0;

        // Paired with enablepainting in dispose; painting on the viewer stays suspended while this
        // renderer is in use.
        _viewer.disablepainting();
    }

    /**
     * Releases widgets roughly in reverse order of creation; the renderer is unusable afterwards
     * because the viewer reference is cleared.
     */
    public void dispose() {
        if (_participantTable != null) {
            // Listeners are removed while the table and cursor still exist, before the table
            // control is disposed.
            if (_controlListener != null) {
                _participantTable.getTable().removeListener(SWT.MouseDown, _controlListener);
                _participantTable.getTableCursor().removeListener(SWT.KeyDown, _controlListener);               
                _participantTable.setControlListener(null);
            }
            
            // Rows are cleared before the table viewer's control is disposed.
            _participantTable.removeAll();
            _participantTable.getTableViewer().getControl().dispose();
            _participantTable = null;
            
            // Disposed only in this branch, so a renderer with no table leaves the status canvas
            // for its parent to dispose.
            _statusCanvas.dispose();
            _statusCanvas = null;
        }

        // The disposed check lets dispose run after the container has already gone with its
        // parent.
        if (_container != null && !_container.isDisposed()) {
            _container.dispose();
            _container = null;
        }
        
        // Resumes painting that createContents suspended.
        _viewer.enablepainting();
        
        if (_menu != null && !_menu.isDisposed()) {
            _menu.dispose();
            _menu = null;
        }

        // Unless preservation was asked for, the shell holding each video canvas is disposed and
        // the call window's references are cleared.
        if (!_preserveVideo) {
            // Each canvas is checked for null and for being disposed before its shell is disposed.
            org.eclipse.swt.widgets.Canvas videoCanvas = _viewer.getCallWindow().getLocalVideoCanvas();
            if (videoCanvas != null && !videoCanvas.isDisposed()) {
                videoCanvas.getShell().dispose();
            }

            videoCanvas = _viewer.getCallWindow().getRemoteVideoCanvas();

            if (videoCanvas != null && !videoCanvas.isDisposed()) {
                videoCanvas.getShell().dispose();
            }

            // Clearing the references makes the next conferenceLayout create fresh canvases
            // instead of reparenting disposed ones.
            _viewer.getCallWindow().setLocalVideoCanvas(null);
            _viewer.getCallWindow().setRemoteVideoCanvas(null);

        }
        // Only set for video calls; disposing it also disposes its children.
        if (_videoSashForm != null && !_videoSashForm.isDisposed()) {
            _videoSashForm.dispose();
            _videoSashForm = null;
        }

        _gridLayout = null;
        _viewer = null;
    }


    /**
     * Must be called before dispose to have any effect, for example when the video canvases are to
     * be reparented into a new renderer.
     */
    public void preserveVideoCanvasesOnDispose(boolean preserve) {
        _preserveVideo = preserve;
    }


    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.telephony.ui.internal.ICallParticipantsRenderer#getLayout()
     */
    public Layout getLayout() {
        // Null after dispose.
        return _gridLayout;
    }

    /**
     * This renderer keeps no per-participant canvases, so it always returns null.
     */
    public CallParticipantCanvas getParticipantCanvas(String id) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.telephony.ui.internal.ICallParticipantsRenderer#getParticipantStatusCanvas()
     */
    public ParticipantStatusCanvas getParticipantStatusCanvas(){
        // Null after dispose.
        return _statusCanvas;
    }
    
    /**
     * Always null; row selection lives in the participant table.
     */
    public ParticipantInternal getSelectedParticipant() {
        return null;
    }

    /**
     * Any non-null array, including an empty one, is supported.
     */
    public boolean isSupported(ParticipantInternal[] participants) {
        return (participants != null);
    }

    /**
     * Reports false only while the call window is in image view.
     */
    public boolean isSupportedOnGoingCall() {
        if (_viewer.getCallWindow().isImageView()) {
            return false;
        }
        return true;
    }

    /**
     * Intentionally empty; the status canvas paints itself through its own paint listener.
     */
    public void paint(GC arg0) {
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.telephony.ui.internal.ICallParticipantsRenderer#participantAdded(com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal)
     */
    public void participantAdded(ParticipantInternal p) {
        // A participant already present, matched by id, takes over its row (the window shows an
        // expected participant until the call reports its own), so no duplicate row is created.
        _participantTable.add(p);
        // The redraw refreshes the participant count and moderator name in the header.
        if (_statusCanvas != null)
            _statusCanvas.redraw();
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.telephony.ui.internal.ICallParticipantsRenderer#getAccessibleText()
     */
    public String getAccessibleText() {
        // Always returns an empty string.
        return "";
    }

    /**
     * Header canvas that paints the count and moderator bars; in a video call it also parents and
     * sizes the remote and local video canvases.
     */
    public class ParticipantStatusCanvas extends Canvas {
        private final ICallWindow _callWindow;
        private final VideoResolution _videoRes;
        private String          _moderatorParticipantName = null;
        /**
         * Count cached by the last paint; read through getNumberOfConnectedParticipants.
         */
        private int             _numOfConnectedParticipants;

        /**
         * Creates the video canvases only when a resolution is given, that is only in a video
         * call.
         */
        public ParticipantStatusCanvas(Composite parent, int style, ICallWindow callWindow, VideoResolution videoRes) {
            super(parent, style);
            // Fills the shared font and colour caches, which paint reads by key.
            FontColorUtils.populateAllCaches();
            _callWindow = callWindow;
            _videoRes = videoRes;
            // Video canvases must exist before the first layout or paint, since both read them
            // from the call window.
            if (_videoRes != null) {
                conferenceLayout();
            }    
            
            // Routes paint events to the private paint method below.
            this.addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e) {
                    ParticipantStatusCanvas.this.paint(e.gc);
                }
            });

        }
        /**
         * Attaches the call window's video canvases to this canvas, reusing canvases from an
         * earlier renderer when they are still alive, and hooks resizing to layout.
         */
        private void conferenceLayout() {
            boolean isDebuggable = logger.isLoggable(Level.FINEST);

            // see if there is a remote video canvas, we will need to perform a reparent.
            // setup the initial remote canvas.
            CallWindow callWindow = (CallWindow)_callWindow;
            // Reparenting keeps an existing video session's canvas; the reuse flag changes how
            // computeSize measures the header.
            if (callWindow.getRemoteVideoCanvas() != null &&
            !callWindow.getRemoteVideoCanvas().isDisposed()) {
                // Assumes the call window is a CallWindow, since the cast above is unchecked.
                callWindow.getRemoteVideoCanvas().setParent(this);
                _reusingVideoCanvas = true;
                if (isDebuggable) {
                    logger.logp(Level.FINEST, CNAME, "ParticipantStatusCanvas.conferenceLayout(VideoResolution)",
                                "reusing existing remote video canvas for nway video call");
                }
            } else {
                // New remote canvas created as a child of this header.
                callWindow.setRemoteVideoCanvas(
                        new CallParticipantVideoCanvas(this, 33554432, callWindow));
                if (isDebuggable) {
                    logger.logp(Level.FINEST, CNAME, "ParticipantStatusCanvas.conferenceLayout(VideoResolution)",
                                "creating new remote video canvas for nway video call");
                }
            }

            // now setup the local canvas.
            if (callWindow.getLocalVideoCanvas() != null &&
            !callWindow.getLocalVideoCanvas().isDisposed()) {
                // now reparent the old local canvas above the new remote canvas
                callWindow.getLocalVideoCanvas().setParent(callWindow.getRemoteVideoCanvas());
                if (isDebuggable) {
                    logger.logp(Level.FINEST, CNAME, "ParticipantStatusCanvas.conferenceLayout(VideoResolution)",
                                "reusing existing local video canvas for nway video call");
                }
            } else {
                // The local canvas is a child of the remote canvas, so it is drawn on top of the
                // remote video and moves with it.
                callWindow.setLocalVideoCanvas(
                        new CallParticipantVideoCanvas(callWindow.getRemoteVideoCanvas(), 33554432, callWindow));
                if (isDebuggable) {
                    logger.logp(Level.FINEST, CNAME, "ParticipantStatusCanvas.conferenceLayout(VideoResolution)",
                            "creating new local video canvas for nway video call");
                }
            }

            // update the visibility of the local canvas.
            if (callWindow.getLocalVideoCanvas() != null) {
                // Hidden when no camera is available; layout still sets its bounds.
                callWindow.getLocalVideoCanvas().setVisible(_callWindow.isVideoCameraAvailable());
            }

            // add a controlListener.
            this.addControlListener(new ControlAdapter() {
            // The listener reads the outer _statusCanvas field, which holds this canvas once the
            // constructor has returned, so every resize reruns the video layout.
            public void controlResized(ControlEvent event) {
            _statusCanvas.layout();
        }});

        // and validate as resize will already have happened by now.
        callWindow.getRemoteVideoCanvas().getParent().setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        // Initial layout, because the first resize may already have happened before the listener
        // was added.
        this.layout();
    }
    
        /**
         * With video, returns the video resolution plus the header bars and 4 pixels. Example: 320
         * by 240 in a two-party call gives 320 by 264 (margin 20).
         */
        public Point computeSize(int wHint, int hHint, boolean changed) {
            Point newSize;
            // Voice calls fall through to the default Canvas sizing.
            if (_videoRes != null) {     
                /* After the windows has started, SashForm doesn't call the the super method, 
                *  but call the client area method directly.
                *  So in order to let the width be initialized, use the default table size.
                */
                if (_videoCanvasSizeInitialised) {
                    // After the three-second timer, the current size is kept so the sash can be
                    // moved freely.
                    return new Point(getClientArea().width, getClientArea().height);
                }                
                // Schedules the timer once per renderer; it uses the outer renderer's flags.
                if (!_videoInitRunFlag) {
                    final Display display = _callWindow.getShell().getDisplay();                 
                    display.asyncExec(new Runnable() {
                        public void run(){
                            display.timerExec(3000, new Runnable() {
                                public void run() {
                                    _videoCanvasSizeInitialised = true;
                                }});
                        }});
                    _videoInitRunFlag = true;
                }                
                // A reused canvas keeps its current size unless the window is maximized, in which
                // case the resolution is used again.
                if (_reusingVideoCanvas && !_callWindow.isShellMaximized()) {
                    newSize = new Point(_callWindow.getRemoteVideoCanvas().getClientArea().width, 
                            _callWindow.getRemoteVideoCanvas().getClientArea().height+ getTopMargin() + 4);
                } else {
                    newSize = new Point(_videoRes.getWidth(), _videoRes.getHeight() + getTopMargin() + 4);
                }
                return newSize;
            }
            // Default sizing when there is no video.
            return super.computeSize(wHint, hHint, changed);
        }
    
        /**
         * Positions the remote canvas centred and scaled to the resolution's aspect ratio, and the
         * local canvas in its lower-left corner; it does nothing unless both canvases are present
         * and not disposed.
         */
        public void layout() {
            if (_videoRes != null && _callWindow != null && _callWindow.getRemoteVideoCanvas() != null && 
                   !_callWindow.getRemoteVideoCanvas().isDisposed() && _callWindow.getLocalVideoCanvas() != null  &&
                   !_callWindow.getLocalVideoCanvas().isDisposed()) {
                boolean _isShellMaximized = _callWindow.isShellMaximized();
                // The resolution gives only the aspect ratio; the drawn size comes from the header
                // bounds.
                int remoteSquareWidth = _videoRes.getWidth();
                int remoteSquareHeight = _videoRes.getHeight();

                // calculate the remote squares bounds.
                Rectangle bounds = getBounds();
                // The space for the bars plus a 5-pixel gap is removed from the usable height.
                bounds.height -= getTopMargin() + 5;
                bounds.y += getTopMargin() + 5;

                int width;
                int height;

                // calculate the remote squares bounds.
                if (bounds.width > SQCIF_WIDTH && bounds.height > SQCIF_HEIGHT) {
                    // now work out how much to resize the common dimension.
                    width  = bounds.width;
                    // The video fits the full width first. Example: 320 by 240 in 400 by 200 gives
                    // a height of 300, which is too tall.
                    height = (remoteSquareHeight * width)/remoteSquareWidth;

                    // check the height.
                    if (height > bounds.height) {
                        // update our dimensions.
                        height = bounds.height;
                        // The height is then limited: with the example above, height 200 and width
                        // 320 times 200 over 240, which is 266.
                        width  = (remoteSquareWidth * height)/remoteSquareHeight;
                    }
                } else {
                    // Too small an area: the height is fixed at 96 and the width follows the
                    // ratio, so 320 by 240 gives 128.
                    width  = SQCIF_WIDTH;
                    height = SQCIF_HEIGHT;
                    // calculate the width maintaining aspect ratio
                    width  = (remoteSquareWidth * height)/remoteSquareHeight;
                }
                // Centred horizontally at y 0 within this canvas; the example gives an x of (400 -
                // 266) / 2 = 67.
                Rectangle r = new Rectangle((bounds.width - width)/2, 0,
                                            width, height);
                _callWindow.getRemoteVideoCanvas().setBounds(r);
                // A maximized window uses a fixed local preview of 128 by 96 scaled by 1.8, which
                // is 230 by 172.
                final double SCALE_FACTOR = 1.8;
                
                final int SMALL_BASE_WIDTH  = 128;
                final int SMALL_BASE_HEIGHT = 96;

                int lvWidth;
                int lvHeight;
                if (_isShellMaximized){
                    lvWidth  = (int) (SMALL_BASE_WIDTH * SCALE_FACTOR);
                    lvHeight = (int) (SMALL_BASE_HEIGHT * SCALE_FACTOR);
                }else{
                    // Otherwise the preview follows the remote size: 266 by 200 gives (int)(42.56
                    // + 59) = 101 and (int)(30 + 45) = 75.
                    lvWidth  = (int) (0.16 * width + 59);
                    lvHeight = (int) (0.15 * height + 45);
                }           
                
                // Local video canvas is displayed in the left bottom corner with a margin
                int lvXPos = 4;
                // Placed 4 pixels from the left and bottom of the remote area; in the example, y =
                // 200 - 75 - 4 = 121.
                int lvYPos = height - lvHeight - 4;
                _callWindow.getLocalVideoCanvas().setBounds(lvXPos, lvYPos, lvWidth, lvHeight);
            }
        }

        /**
         * Height of the bars minus 3: 43 for a conference call, 20 otherwise.
         */
        private int getTopMargin() {
            return _callWindow.isConferenceCall()?(int)(2 * SHELF_BAR_HEIGHT - 3)
                                                 :(int)(SHELF_BAR_HEIGHT-3);
        }    	
        
        /**
         * Paints the count bar and, on conference calls, the moderator bar, below the video if
         * there is one; the GC font and colours are saved first and restored at the end.
         */
        private void paint(GC gc) {
            String partName = null;
            String s        = null;
            
            // Only conference calls show a moderator; the first participant flagged as moderator
            // is used.
            if(_callWindow.isConferenceCall()) {
                ParticipantInternal[] participants = _callWindow.getHelper().getParticipants();
                for (int i = 0; i < participants.length; i++) {
                    if (participants[i].isModerator()) {
                        _moderatorParticipantName = participants[i].getPerson().getDisplayName();
                        partName = Messages.bind(Messages.moderator_is, _moderatorParticipantName); 
                        break;
                    }
                }
                // With no moderator the bar still shows, with an empty name, and the cached
                // moderator name keeps its previous value.
                if (partName == null) 
                    partName = Messages.bind(Messages.moderator_is, ""); //$NON-NLS-N$
            }
            // Cached so getNumberOfConnectedParticipants reports the value last painted.
            _numOfConnectedParticipants = ((CallWindow)_callWindow).getHelper().getConnectedParticipantCount();
            s = Messages.bind(Messages.participant_count, _numOfConnectedParticipants);
            Font f = gc.getFont();
            Color fc = gc.getForeground();
            Color bc = gc.getBackground();

            // The gradients span the client area width; the divider lines span the full bounds
            // width.
            int clientAreaWidth = this.getClientArea().width;
            int bboundsWidth = this.getBounds().width;

            int peoplePlacardY = 0;
            int nextPlacardY = 0;

            // With video, the bars start under the remote canvas; without it they start at 0.
            if (_callWindow.getRemoteVideoCanvas() != null && !_callWindow.getRemoteVideoCanvas().isDisposed() && _callWindow.getRemoteVideoCanvas().getBounds() != null) {

                Rectangle videoCanvasBounds = _callWindow.getRemoteVideoCanvas().getBounds();
                // Starts at the video's height.
                peoplePlacardY = videoCanvasBounds.height;

                // in some situations when the video connects peoplePlacardY becomes
                // bigger than the actual height of the call window. Check this and
                // correct if needed.
                Rectangle scrollRegion = _callWindow.getRemoteVideoCanvas().getParent().getBounds();
                // Moves the bars to the bottom of the parent when they would end above it.
                // Example: video 300 high in a parent of 400 gives 346 < 400, so y becomes 354.
                if (peoplePlacardY + 2 * SHELF_BAR_HEIGHT < scrollRegion.height) {
                    peoplePlacardY = (int)(scrollRegion.height - 2 * SHELF_BAR_HEIGHT);
                }
            }

            // number placard.

            // work out the metrics for the text.
            int placardTextHeight = 0;
            // Vertical offset that centres the count text in a 23-pixel bar.
            int numPlacardTextY = 0;
            if (s !=null) {
                gc.setFont(FontCache.getCachedFont("TABLE_VIEW_PARTICIPANTS_NUMBER_FONT"));
                placardTextHeight = gc.textExtent(s).y;
                // Example: text height 15 gives 23 - 8 / 2 - 15 = 4, leaving 4 pixels above and
                // below.
                numPlacardTextY   = (int)SHELF_BAR_HEIGHT
                - Math.round((int)SHELF_BAR_HEIGHT - placardTextHeight) / 2
                - placardTextHeight;
            }

            // for a conference call work out the metrics for the people placard.
            int peoplePlacardTextHeight = 0;
            // Same centring for the moderator text, measured with its own font.
            int peoplePlacardTextY = 0;
            if (partName != null) {
                gc.setFont(FontCache.getCachedFont("TABLE_VIEW_MODERATOR_NAME_FONT"));
                peoplePlacardTextHeight = gc.textExtent(partName).y;
                // Math.round receives an int here, so it does not change the value.
                peoplePlacardTextY = (int)SHELF_BAR_HEIGHT
                                - Math.round((int)SHELF_BAR_HEIGHT - peoplePlacardTextHeight) / 2
                                - peoplePlacardTextHeight;
            }

            // draw a line on the top of the counter to separate from the video canvas.
            gc.setForeground(ColorCache.getCachedColor("BORDER"));
            // Divider between the video and the count bar.
            gc.drawLine(0, peoplePlacardY,
                        bboundsWidth, peoplePlacardY);

            // draw the number placard.
            gc.setForeground(ColorCache.getCachedColor("TITLE_GRADIENT_TOP"));
            gc.setBackground(ColorCache.getCachedColor("TITLE_GRADIENT_BOTTOM"));
            // Vertical gradient from the top colour to the bottom colour, starting one pixel below
            // the divider.
            gc.fillGradientRectangle(0,
                                     peoplePlacardY + 1,
                                     clientAreaWidth,
                                     (int)SHELF_BAR_HEIGHT + peoplePlacardY - 2,
                                     true);

            gc.setFont(FontCache.getCachedFont("TABLE_VIEW_PARTICIPANTS_NUMBER_FONT"));
            gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_PARTICIPANTS_NUMBER_COLOR"));
            // Calls the drawRedRect hook with the text's bounds before the string is drawn
            // transparently.
            drawRedRect(gc, new Rectangle(4, peoplePlacardY + numPlacardTextY, 
                                                    gc.textExtent(s).x, gc.textExtent(s).y));
            gc.drawString(s, 4, peoplePlacardY + numPlacardTextY, true);
        
            // draw a line between the placards.
            if (SwtUtils.usingHighContrast()) {
                // High-contrast mode draws a single border line; otherwise two lines in the top
                // colour and one in the bottom colour form the separator.
                gc.setForeground(ColorCache.getCachedColor("BORDER"));
                gc.drawLine(0, (int)SHELF_BAR_HEIGHT + peoplePlacardY,
                            bboundsWidth, (int)SHELF_BAR_HEIGHT + peoplePlacardY);
            } else {
                // The three lines sit at y - 1, y and y + 1, where y is the bottom of the count
                // bar.
                gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_TOP"));
                gc.drawLine(0, (int)SHELF_BAR_HEIGHT + peoplePlacardY - 1,
                            bboundsWidth, (int)SHELF_BAR_HEIGHT + peoplePlacardY - 1);
                gc.drawLine(0, (int)SHELF_BAR_HEIGHT + peoplePlacardY,
                            bboundsWidth, (int)SHELF_BAR_HEIGHT + peoplePlacardY);
                gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_BOTTOM"));
                gc.drawLine(0, (int)SHELF_BAR_HEIGHT + peoplePlacardY + 1,
                            bboundsWidth, (int)SHELF_BAR_HEIGHT + peoplePlacardY + 1);
            }

            // if there is a moderator specified then draw the conference call placard.
            if (partName != null) {

                // Second bar starts one bar height lower; from a start of 0 it begins at 23 and
                // its bottom line is at 46, matching the 46-pixel height hint.
                nextPlacardY = (int)SHELF_BAR_HEIGHT + peoplePlacardY;
                // Reused from here on as the y of the line under the moderator bar.
                peoplePlacardY = (int)SHELF_BAR_HEIGHT + nextPlacardY;

                // draw the counter.
                gc.setForeground(ColorCache.getCachedColor("TITLE_GRADIENT_TOP"));
                gc.setBackground(ColorCache.getCachedColor("TITLE_GRADIENT_BOTTOM"));
                // Begins 2 pixels into the bar, which leaves room for the separator lines drawn
                // above.
                gc.fillGradientRectangle(0,
                                         nextPlacardY + 2,
                                         clientAreaWidth,
                                         (int)SHELF_BAR_HEIGHT,
                                         true);
                gc.setFont(FontCache.getCachedFont("TABLE_VIEW_MODERATOR_NAME_FONT"));
                gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_MODERATOR_NAME_COLOR"));
                // Same hook and drawing order as for the count text.
                drawRedRect(gc, new Rectangle(4, nextPlacardY + peoplePlacardTextY, gc.textExtent(partName).x, gc.textExtent(partName).y));
                gc.drawString(partName, 4, nextPlacardY + peoplePlacardTextY, true);

                // draw a line on the bottom of the counter to separate from the table.
                if (SwtUtils.usingHighContrast()) {
                    gc.setForeground(ColorCache.getCachedColor("BORDER"));
                    gc.drawLine(0, peoplePlacardY,
                                bboundsWidth, peoplePlacardY);
                } else {
                    gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_TOP"));
                    gc.drawLine(0, peoplePlacardY,
                                bboundsWidth, peoplePlacardY);
                    gc.setForeground(ColorCache.getCachedColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_BOTTOM"));
                    gc.drawLine(0, peoplePlacardY + 1,
                                bboundsWidth, peoplePlacardY + 1);
                }
            }

            // restore our state.
            gc.setFont(f);
            // Restores the GC state saved at the start so other painters see it unchanged.
            gc.setForeground(fc);
            gc.setBackground(bc);
        }
        
        /**
         * Name found by the last conference-call paint; null before one has painted a moderator.
         */
        public String getModeratorParticipantName(){
             return _moderatorParticipantName;
        }
       
        /**
         * Returns the count from the last paint as a decimal string; "0" before the first paint.
         */
        public String getNumberOfConnectedParticipants(){
            return Integer.valueOf(_numOfConnectedParticipants).toString();
        }
    }

    /*
     * hook for outlining placard text bounds; draws nothing
     */
    protected void drawRedRect(GC gc, Rectangle rectToDraw) {
    }
    
    /**
     * Opens the floor-control menu for a participant under the given icon rectangle; a local
     * participant that is present but not the connected moderator of a conference call gets no
     * menu.
     */
    public void showFloorControlsMenu(ParticipantInternal participant,
                                      Rectangle rect) {

        ParticipantInternal localParticipant = 
            _viewer.getCallWindow().getHelper().getLocalParticipant();

        // When the local participant is null, the checks are skipped and the menu still opens.
        if (localParticipant != null && (
                !_viewer.getCallWindow().isConferenceCall() ||
                !localParticipant.isConnected() ||
                !localParticipant.isModerator())) {
            return;
        }

        String callId = _viewer.getCallWindow().getCallID();

        // Only one manager is kept: the previous one is disposed before a new one is built.
        if (_floorControlMenuManager != null)
            _floorControlMenuManager.dispose();

        // The manager is bound to this participant and call ID, and its menu is created on the
        // table container.
        _floorControlMenuManager = 
            new FloorControlMenuManager(participant, callId);

        _menu = _floorControlMenuManager.createContextMenu(_container);

        _container.setMenu(_menu);
        // The bottom-left of the icon is converted to display coordinates, so the menu opens just
        // below it.
        Point p = 
            _participantTable.getTable().toDisplay(new Point(rect.x,
                                                              rect.y + rect.height));

        _menu.setLocation(p.x, p.y);

        // Making the menu visible pops it up at once; SWT pop-up menus run outside the caller.
        _menu.setVisible(true);

        // add a dispose listener to the container that will clear everything up.
        _container.addDisposeListener(new DisposeListener() {
            // Each call adds one more of these listeners; when the container is disposed each one
            // disposes the container's current menu and the current manager if they still exist.
            public void widgetDisposed(DisposeEvent e) {
                // Reads the menu from the container at dispose time, not the one created by this
                // call.
                Menu menu = _container.getMenu();
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                    menu = null;
                }
                if (_floorControlMenuManager != null) {
                    _floorControlMenuManager.dispose();
                    _floorControlMenuManager = null;
                }
            }
        });
    }

    /**
     * Turns a click on, or Enter or space at, the floor-control cell (column 5) into a call to
     * showFloorControlsMenu.
     */
    class FloorControlListener implements Listener {

        /**
         * Handles only MouseDown and KeyDown; other event types are ignored.
         */
        public void handleEvent(Event e) {

            switch (e.type) {
            case SWT.MouseDown: {
                // Row under the pointer, or null for a click below the last row.
                TableItem row = _participantTable.getTable().getItem(new Point(e.x, e
                                                                   .y));

                if (row != null) {
                    Object data = row.getData();
                    final ParticipantInternal participant = 
                        ((TableCallParticipant)data).getCallParticipant();

                    // Rows for the local moderator get no menu.
                    if (participant.isLocalUser() && participant.isModerator()) {
                        return;
                    }

                    // Bounds of the image in column 5; narrowing the width to 14 pixels means only
                    // a click on the icon opens the menu.
                    Rectangle rect = row.getImageBounds(5);
                    if (rect != null) {
                        // Example: the icon cell at x 400 now covers only 400 to 413, so a click
                        // at 420 is ignored.
                        rect.width = 14;
                        if (rect.contains(e.x, e.y)) {
                            showFloorControlsMenu(participant, rect);
                        }
                    }
                }
                break;
            }
            case SWT.KeyDown: {

                // Only Enter or space trigger the menu from the keyboard.
                if (e.keyCode !=SWT.CR && e.character!=' ') {
                    break;
                }

                // The table cursor must be on the floor-control column.
                if (_participantTable.getTableCursor().getColumn()!=5){
                    break;
                }
                
                TableItem row = _participantTable.getTableCursor().getRow();

                if (row != null) {
                    Object data = row.getData();
                    final ParticipantInternal participant = 
                        ((TableCallParticipant)data).getCallParticipant();

                    if (participant.isLocalUser() && participant.isModerator()) {
                        return;
                    }

                    // With the keyboard no hit test is needed; the icon bounds only place the
                    // menu.
                    Rectangle rect = row.getImageBounds(5);
                    if (rect != null) {
                        rect.width = 14;
                        showFloorControlsMenu(participant, rect);
                    }
                }
                break;
            }
            }
        }
    }


    /**
     * Shows the video in two separate shells: remote video centred near the top of the primary
     * monitor, local video to its right, and the call window moved below both.
     */
    private static void showTwoShellVideoUI(org.eclipse.swt.widgets.Canvas localCanvas,
                                            org.eclipse.swt.widgets.Canvas remoteCanvas,
                                            CallWindow window) {
        // remote video
        final Shell remoteShell = remoteCanvas.getShell();
        // Captured for the placement and the shell-listener code below.
        final Composite windowShell = window.getShell();
        remoteShell.setText(Messages.video);
        remoteShell.setImage(Window.getDefaultImage());
        // Both canvases are sized to the call's video resolution.
        VideoResolution videoRes = TelephonyUtil.getVideoResolution(window.getCallID());
        int height = videoRes.getHeight();
        int width = videoRes.getWidth();
        // Fixed size from the resolution; FormData repeats it so pack keeps it.
        remoteCanvas.setSize(width, height);
        remoteCanvas.setBackground(remoteCanvas.getParent().getDisplay().getSystemColor(
                                       SWT.COLOR_BLACK));
        FormData remoteFormData = new FormData();
        remoteFormData.height = height;
        remoteFormData.width = width;
        remoteFormData.top = new FormAttachment(0, 0);
        remoteFormData.left = new FormAttachment(0, 0);
        remoteCanvas.setLayoutData(remoteFormData);
        remoteCanvas.layout();
        remoteShell.layout();
        // Packing fits the shell to the canvas before the shell's bounds are used for centring.
        remoteShell.pack();

        // local video
        Shell lvShell = null;
        // Local video is optional; without it only the remote shell is shown.
        if (localCanvas != null) {
            lvShell = localCanvas.getShell();
            lvShell.setText(Messages.my_video);
            lvShell.setImage(Window.getDefaultImage());
            // FormLayout lets the local canvas attach to the remote canvas's right edge.
            lvShell.setLayout(new FormLayout());
            localCanvas.setSize(width, height);
            localCanvas.setBackground(localCanvas.getParent().getDisplay().getSystemColor(
                                          SWT.COLOR_DARK_GRAY));
            FormData localFormData = new FormData();
            localFormData.height = height;
            localFormData.width = width;
            localFormData.top = new FormAttachment(0, 0);
            // Attachment to the remote canvas only has effect while both share a parent.
            localFormData.left = new FormAttachment(remoteCanvas, 0);
            localCanvas.setLayoutData(localFormData);
            lvShell.layout();
            lvShell.pack();
            localCanvas.layout();
            lvShell.open();
            // Kept behind the call window, just like the remote shell.
            lvShell.moveBelow(windowShell);
            lvShell = lvShell.getShell();

            // Final copy for the anonymous listener; the local shell is minimized and restored
            // together with the call window.
            final Shell finalShell = lvShell;
            // Only iconify and deiconify are mirrored; the other shell events are ignored.
            windowShell.getShell().addShellListener(
                new ShellListener() {
                    public void shellActivated(ShellEvent e) {
                    }

                    public void shellClosed(ShellEvent e) {
                    }

                    public void shellDeactivated(ShellEvent e) {
                    }

                    public void shellDeiconified(ShellEvent e) {
                        finalShell.setMinimized(false);
                    }

                    public void shellIconified(ShellEvent e) {
                        finalShell.setMinimized(true);
                    }
                });
        }

        // Example: a monitor at x 0 that is 1280 wide and a remote shell 400 wide gives x = 440,
        // and the local shell goes at 840.
        Rectangle bounds = Display.getCurrent().getPrimaryMonitor().getBounds();
        Rectangle remoteShellBounds = remoteShell.getBounds();
        // The remote shell is centred horizontally, 30 pixels from the top.
        int x = bounds.x + (bounds.width - remoteShellBounds.width) / 2;
        int y = 30;
        remoteShell.setLocation(x, y);
        if (lvShell != null) {
            y = 30;
            // Placed directly to the right of the remote shell, at the same height.
            lvShell.setLocation(x + remoteShell.getBounds().width, y);
        }

        // The call window's fourth-level parent is moved to 28 pixels under the remote shell's
        // height, with the same x.
        if (windowShell != null && windowShell.getParent() != null) {
            x = bounds.x + (bounds.width - remoteShellBounds.width) / 2;
            y = remoteShellBounds.height + 28;
            // Depends on that exact depth of parents existing above the window's composite.
            windowShell.getParent().getParent().getParent().getParent().setLocation(x, y);
        }

        // Opened last and placed behind the call window, which then receives focus.
        remoteShell.open();
        remoteShell.moveBelow(windowShell);
        // Focus goes back to the call window so the video shells do not take input.
        windowShell.getShell().setFocus();
    }

    /**
     * Returns the participant table
     */
    public CallParticipantTable getCallParticipantTable(){
            // Null after dispose.
            return _participantTable;
    }
      
    //retrieve the FloorControlMenuManager instance for this call
    public FloorControlMenuManager getFloorControlMenuManager(){
        // Null until the first floor-control menu is shown, and null again once the container has
        // been disposed.
        return _floorControlMenuManager;
    }
}
