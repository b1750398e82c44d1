/*
 * Runs one call's window as a non-blocking JFace window built either from an incoming call event
 * or from an outgoing Call. An incoming window finds its Call lazily through getCall, which then
 * registers the window for the call's property changes, and each change redraws the title,
 * participants and tool bar. The _connected, _accepted and _missedCall flags decide which buttons
 * CallActionBar.createButtons builds, so every state setter ends by rebuilding them. All widget
 * work goes through runOnDisplay, so call-service threads can call the setters directly.
 * _notDefaultClose separates a close the window already handled from a window-manager close that
 * still has to reject or leave the call.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.actions.CallSystemTray;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.PerformanceStatusDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantsViewerEx;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallTitleBar;
import com.ibm.collaboration.realtime.telephony.ui.menu.extension.CallMenuAction;
import com.ibm.collaboration.realtime.telephony.ui.menu.extension.DeclineMenuAction;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.telephony.ui.widgets.CallActionToolBar;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The window of one call, incoming or outgoing: a title bar naming the caller (incoming calls),
 * the participants with their state, the tool bar of call actions contributed at the callActions
 * extension point, and the buttons of the call's state (accept/decline, end call, close). It gets
 * the call's events from CallWindowCListener and shows a tray icon for the call where the display
 * has a tray. Closing it the default way leaves an active call or declines an incoming one.
 */
public class CallWindow extends Window implements ICallWindow, PropertyChangeListener {

    private static final Logger logger = Logger.getLogger(CallWindow.class.getName());

    /** Extension points of the incoming window's accept and decline button menus. */
    public static final String CALL_MENU_ACTIONS_EXTENSION_POINT = TelephonyUIPlugin.PLUGIN_ID + ".callMenuActions"; //$NON-NLS-1$
    /**
     * Both extension point ids are read by menuActionElements each time the ringing buttons and
     * their menus are built.
     */
    public static final String DECLINE_MENU_ACTIONS_EXTENSION_POINT = TelephonyUIPlugin.PLUGIN_ID + ".declineMenuActions"; //$NON-NLS-1$

    /** Window utilities of the shell (flash, on top); set when the shell is made. */
    public WindowUtils _winutil;

    private final String _callId;
    private final IncomingCallEvent _incomingEvent;
    private final CallWindowHelper _helper;
    /**
     * Null for an incoming window until getCall finds the id in the call manager; once set, it is
     * not looked up again.
     */
    private Call _call;
    /**
     * Starts as the incoming event's first endpoint or the outgoing call's endpoint; acceptCall
     * and setDeviceInUse replace it.
     */
    private EndpointDescriptor _deviceInUse;

    /**
     * Set by setConnected, and cleared by setConnected(false) and fireDisconnectedEvent; together
     * with the next two flags it decides whether the window is still ringing.
     */
    private boolean _connected;
    private boolean _accepted;
    private boolean _missedCall;
    /**
     * Read only in handleShellCloseEvent: when true, a close event from the shell skips
     * defaultClose. Only setNotDefaultClose sets it back to false.
     */
    private boolean _notDefaultClose;
    private boolean _errorDisplayedOnce;
    private boolean _hasVideo;
    private boolean _voiceChat;
    private boolean _requestingVideo;
    private boolean _externalVideoInUse;
    private boolean _chatMsgReceived;
    /**
     * Starts true, so participants are shown until displayParticipantArea(false) runs.
     */
    private boolean _showParticipants = true;
    private boolean _localVideoHidden;

    private CallTitleBar _titleBar;
    private CallParticipantsViewerEx _viewer;
    private CallActionBar _actionBar;
    private CallSystemTray _tray;
    private Canvas _remoteVideoCanvas;
    private Canvas _localVideoCanvas;
    /**
     * Holds at most one sound dialog per participant id; close() closes them all and empties the
     * map.
     */
    private final Map<String, AdjustSndDialog> _adjustSndDialogs = new HashMap<String, AdjustSndDialog>();

    /** An incoming call's window. */
    public CallWindow(Shell parent, IncomingCallEvent incomingCall) {
        super(parent);
        _incomingEvent = incomingCall;
        _callId = incomingCall.getCallId();
        _helper = new CallWindowHelper(this);
        _hasVideo = incomingCall.isVideoCall();
        // A voice chat is any incoming call that is not a telephone call.
        _voiceChat = !incomingCall.isTelephoneCall();
        _deviceInUse = EndpointManager.getFirstEndpoint(incomingCall);
        // Gives the helper the caller's id at once, before any call event for this window arrives.
        if (incomingCall.getParticipantId() != null) {
            _helper.addParticipantId(incomingCall.getParticipantId());
        }
        init();
    }

    /** An outgoing call's window. */
    public CallWindow(Shell parent, Call call) {
        super(parent);
        _incomingEvent = null;
        // The outgoing Call is known from the start, so getCall returns it without a lookup.
        _call = call;
        _callId = call.getId();
        _helper = new CallWindowHelper(this);
        _deviceInUse = call.getEndpoint();
        init();
    }

    private void init() {
        // A non-blocking open returns to the caller at once. SHELL_TRIM gives a resizable shell
        // with a title bar and window buttons.
        setBlockOnOpen(false);
        setShellStyle(SWT.SHELL_TRIM);
    }

    // ------------------------------------------------------------------ window

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(computeTitle());
        shell.setImage(TelephonyUIPlugin.getDefault().getImage("images/Call_16x16.png")); //$NON-NLS-1$
        // Made only here, so _winutil stays null until the shell exists.
        _winutil = WindowUtils.createInstance(shell);
    }

    protected Point getInitialSize() {
        Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The content's preferred size is raised to at least 420x300: content of 380x500 gives a
        // window of 420x500.
        return new Point(Math.max(size.x, 420), Math.max(size.y, 300));
    }

    protected Control createContents(Composite parent) {
        FontColorUtils.populateAllCaches();
        Composite main = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        main.setLayout(layout);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        main.setBackground(ColorCache.getCachedColor("CALL_UI_BACKGROUND")); //$NON-NLS-1$
        // Only incoming windows get the caller title bar, at a fixed height of 56 pixels.
        if (_incomingEvent != null) {
            _titleBar = new CallTitleBar(main, SWT.NONE, getCallerName(), _incomingEvent);
            GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
            gd.heightHint = 56;
            _titleBar.setLayoutData(gd);
        }
        _viewer = new CallParticipantsViewerEx(main, this);
        _viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _actionBar = new CallActionBar(main);
        _actionBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        // Applies the stored participant flag now that the viewer exists; before this,
        // displayParticipantArea only records the flag.
        displayParticipantArea(_showParticipants);
        createTray();
        return main;
    }

    /** One tray icon per call, where the display has a tray and the call exists. */
    private void createTray() {
        Shell shell = getShell();
        // The guard makes this repeatable. setConnected and callAccepted call it again because an
        // incoming window's Call may not exist yet when the contents are created.
        if (_tray != null || shell == null || getCall() == null) {
            return;
        }
        if (shell.getDisplay().getSystemTray() == null) {
            logger.fine("no system tray; the call has no tray icon"); //$NON-NLS-1$
            return;
        }
        _tray = new CallSystemTray(shell, this, getCall());
    }

    protected void handleShellCloseEvent() {
        if (!_notDefaultClose) {
            defaultClose();
        }
        // defaultClose runs first, while the call state can still be read, and then the superclass
        // closes the window.
        super.handleShellCloseEvent();
    }

    /** Closing the window the default way declines an incoming call or leaves an active one. */
    private void defaultClose() {
        try {
            // An incoming call that was not connected, accepted or missed is rejected; otherwise
            // an active call is left without waiting for a response. A missed or ended call gets
            // neither.
            if (isIncomingCall() && !_connected && !_accepted && !_missedCall) {
                TelephonyCallHandler.rejectCall(_callId);
            } else if (CallHandler.isCallActive(_callId)) {
                TelephonyCallHandler.endCall(_callId, true);
            }
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        // The ring is stopped in every case, even when the reject or end call threw.
        TelephonyUIPlugin.getDefault().stopIncomingRing(_callId);
    }

    public boolean close() {
        Call call = _call;
        if (call != null) {
            call.removePropertyChangeListener(this);
        }
        // The sound dialogs are closed before super.close disposes the shell they were opened on.
        for (AdjustSndDialog d : _adjustSndDialogs.values()) {
            d.close();
        }
        _adjustSndDialogs.clear();
        return super.close();
    }

    public String computeTitle() {
        String name = getCallerName();
        String title = _hasVideo ? Messages.video_call : Messages.voice_call;
        // With a caller name the text is the video or voice title + " - " + name; without a name
        // it is the title alone.
        String text = name == null ? title : title + " - " + name; //$NON-NLS-1$
        // Also updates the shell's text, so every caller refreshes the title. Before the shell
        // exists, the text is only returned.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(text);
        }
        return text;
    }

    public String getTitle() {
        return computeTitle();
    }

    /** Name of the caller (incoming) or of the other participant. */
    private String getCallerName() {
        // Prefers the name on the incoming event, then the other participant's person display
        // name, then that participant's own display name.
        if (_incomingEvent != null && _incomingEvent.getCallerName() != null) {
            return _incomingEvent.getCallerName();
        }
        ParticipantInternal other = _helper.getOtherParticipant();
        if (other != null) {
            Person person = other.getPerson();
            return person != null && person.getDisplayName() != null ? person.getDisplayName() : other.getDisplayName();
        }
        return null;
    }

    public String getName() {
        return getCallerName();
    }

    // ------------------------------------------------------------------ call

    public Call getCall() {
        // While the manager does not know the id, every call repeats the lookup. Once the call is
        // found it is cached and the window registers as a property listener that one time.
        if (_call == null) {
            _call = CallHandler.getCall(_callId);
            if (_call != null) {
                _call.addPropertyChangeListener(this);
            }
        }
        return _call;
    }

    public String getCallID() {
        return _callId;
    }

    public CallWindowHelper getHelper() {
        return _helper;
    }

    public String getPluginId() {
        return TelephonyUIPlugin.PLUGIN_ID;
    }

    public ParticipantInternal getLocalParticipant() {
        return _helper.getLocalParticipant();
    }

    public ParticipantInternal[] getParticipants() {
        return _helper.getParticipants();
    }

    public boolean isConference() {
        return isConferenceCall();
    }

    public boolean isConferenceCall() {
        Call call = getCall();
        if (call != null && call.isConferenceCall()) {
            return true;
        }
        // Three sources count as a conference: the call says so, the incoming event said so, or
        // the helper holds more than two participants (3 gives true).
        if (_incomingEvent != null && _incomingEvent.isConferenceCall()) {
            return true;
        }
        return _helper.getParticipantCount() > 2;
    }

    public boolean isIncomingCall() {
        return _incomingEvent != null;
    }

    public boolean isVideoCall() {
        Call call = getCall();
        // True when either the window's flag or the call reports video, so a window set to video
        // stays a video window while its Call is still unknown.
        return _hasVideo || (call != null && call.isVideoCall());
    }

    public boolean isCallPaused() {
        Call call = getCall();
        return call != null && call.isPaused();
    }

    public boolean isConnected() {
        return _connected;
    }

    public void setConnected(boolean connected) {
        _connected = connected;
        // Connecting clears the missed flag; disconnecting leaves it, so a missed call stays
        // missed.
        if (connected) {
            _missedCall = false;
        }
        runOnDisplay(new Runnable() {
            public void run() {
                createTray();
                updateCallWindowUI();
                recreateButtonArea();
                if (_titleBar != null && !_titleBar.isDisposed()) {
                    _titleBar.redraw();
                }
            }
        });
    }

    /** The incoming call was accepted (here or on another device). */
    public void callAccepted() {
        // After this, createButtons no longer treats the call as ringing, so accept and decline
        // give way to end call or close.
        _accepted = true;
        TelephonyUIPlugin.getDefault().stopIncomingRing(_callId);
        runOnDisplay(new Runnable() {
            public void run() {
                createTray();
                recreateButtonArea();
                updateCallWindowUI();
            }
        });
    }

    /** Accepts the incoming call on the device (the device in use when null). */
    public void acceptCall(EndpointDescriptor device) {
        // Outgoing windows have no event and ignore this.
        if (_incomingEvent == null) {
            return;
        }
        if (device != null) {
            _deviceInUse = device;
        }
        String communityId = _incomingEvent.getCommunityId();
        Person local = PeopleUtil.getLocalPerson(communityId);
        // The local address comes from the local person's contact id, or from the community user
        // id when that person is unknown.
        Address localAddress = TelephonyUtil.createAddressForParticipant(local == null ? CommunityAdapter.getMyUserID(communityId)
                : local.getContactId(), communityId);
        // The device's URI wins over the event's called address; when neither exists, the address
        // keeps whatever createAddressForParticipant gave it.
        String uri = _deviceInUse != null ? _deviceInUse.getAddressUri() : _incomingEvent.getCalledAddressUri();
        if (uri != null) {
            localAddress.setAddressUri(uri);
        }
        try {
            TelephonyCallHandler.acceptIncomingCall(_callId, _incomingEvent, localAddress, null);
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        // Runs even when acceptIncomingCall threw, so the window leaves its ringing state after a
        // failed accept as well.
        callAccepted();
    }

    /** Declines the incoming call and closes the window. */
    public void declineCall() {
        try {
            TelephonyCallHandler.rejectCall(_callId);
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        // Recorded before close() so that a later close event from the shell does not make
        // defaultClose reject the call a second time.
        _notDefaultClose = true;
        close();
    }

    /** Sends the incoming call on to the number. */
    public void forwardCall(String dialString) {
        try {
            TelephonyCallHandler.forwardIncomingCall(_callId, dialString, _incomingEvent);
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        // As with declining, the window is marked as closed deliberately before close(), so
        // defaultClose does not run for the forwarded call.
        _notDefaultClose = true;
        close();
    }

    public void stopCall(Call call, boolean waitForResponse) {
        try {
            if (call != null && call.isActive()) {
                // endCall gets !waitForResponse, so the end button's false becomes true. A null or
                // inactive call gets only the UI reset below.
                TelephonyCallHandler.endCall(call.getId(), !waitForResponse);
            }
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        setConnected(false);
    }

    /** The window's call ended. */
    public void fireDisconnectedEvent() {
        // Unlike setConnected(false), this neither recreates the tray nor redraws the title bar.
        _connected = false;
        runOnDisplay(new Runnable() {
            public void run() {
                recreateButtonArea();
                updateCallWindowUI();
            }
        });
    }

    public void processCallEvent(CallEvent event) {
        // Participant-added events are handled by participantAdded instead, and events with no
        // participant id are ignored; every other event adds its id to the helper.
        if (event instanceof ParticipantAddedEvent || event.getParticipantId() == null) {
            return;
        }
        _helper.addParticipantId(event.getParticipantId());
    }

    public void participantAdded(String participantId) {
        _helper.addParticipantId(participantId);
        if (_viewer != null) {
            runOnDisplay(new Runnable() {
                public void run() {
                    _viewer.refresh();
                }
            });
        }
    }

    public void participantAdded(final ParticipantAddedEvent event) {
        _helper.addParticipantId(event.getParticipantId());
        runOnDisplay(new Runnable() {
            public void run() {
                if (_viewer != null && !_viewer.isDisposed()) {
                    // The participant is fetched on the UI thread, after the id was added above,
                    // so the viewer gets the helper's entry for it.
                    ParticipantInternal p = _helper.getParticipantById(event.getParticipantId());
                    if (p != null) {
                        _viewer.participantAdded(p);
                    }
                }
                computeTitle();
            }
        });
    }

    public void removeParticipant(String participantId) {
        // The helper drops the id at once; the viewer catches up when the posted refresh runs.
        _helper.removeParticipantId(participantId);
        runOnDisplay(new Runnable() {
            public void run() {
                if (_viewer != null && !_viewer.isDisposed()) {
                    _viewer.refresh();
                }
            }
        });
    }

    // ------------------------------------------------------------------ flags

    public EndpointDescriptor getDeviceInUse() {
        return _deviceInUse;
    }

    public void setDeviceInUse(EndpointDescriptor device, boolean update) {
        _deviceInUse = device;
        // With update false the device is only stored, and the title bar keeps showing the old
        // device until a later redraw.
        if (update && _titleBar != null && !_titleBar.isDisposed()) {
            _titleBar.setDeviceInUse(device);
            _titleBar.redraw();
        }
    }

    public boolean isMissedCall() {
        return _missedCall;
    }

    public void setMissedCall(boolean missed) {
        _missedCall = missed;
    }

    public void setNotDefaultClose(boolean notDefaultClose) {
        _notDefaultClose = notDefaultClose;
    }

    /** Whether the window stays open when its call ends: it shows a missed call. */
    public boolean isDoNotClose() {
        // Reads the same flag as forceCloseOnServiceTerminated with the opposite sense, so exactly
        // one of the two is true at any time.
        return _missedCall;
    }

    /** A call its service terminated closes its window even when the preference keeps it open. */
    public boolean forceCloseOnServiceTerminated() {
        return !_missedCall;
    }

    public boolean isErrorDisplayedOnce() {
        return _errorDisplayedOnce;
    }

    public void setErrorDisplayedOnce(boolean displayed) {
        _errorDisplayedOnce = displayed;
    }

    public boolean hasVideo() {
        return _hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        _hasVideo = hasVideo;
    }

    public boolean isVoiceChat() {
        return _voiceChat;
    }

    public void setIsVoiceChat(boolean voiceChat) {
        _voiceChat = voiceChat;
    }

    public boolean isRequestingVideo() {
        return _requestingVideo;
    }

    public void setIsRequestingVideo(boolean requesting) {
        _requestingVideo = requesting;
    }

    public void setIsExternalVideoInUse(boolean inUse) {
        _externalVideoInUse = inUse;
    }

    public boolean isChatMsgReceived() {
        return _chatMsgReceived;
    }

    public void setChatMsgReceived(boolean received) {
        _chatMsgReceived = received;
    }

    /** Whether the participants are shown, from preference "participantView" being set. */
    public boolean getDisplayParticipantsPreference() {
        return _showParticipants;
    }

    /** Image view (0) or list view (1), from preference "participantView". */
    public boolean isImageView() {
        // Any value other than 0 counts as list view.
        return TelephonyUIPlugin.getDefault().getPreferenceStore().getInt("participantView") == 0; //$NON-NLS-1$
    }

    public void displayParticipantArea(boolean show) {
        // Hiding the viewer and excluding it from the grid lets the other rows take its space.
        // Before the contents exist, only the flag is stored.
        _showParticipants = show;
        if (_viewer != null && !_viewer.isDisposed()) {
            _viewer.setVisible(show);
            ((GridData) _viewer.getLayoutData()).exclude = !show;
            scheduleResize();
        }
    }

    // ------------------------------------------------------------------ UI updates

    public void updateCallWindowUI() {
        runOnDisplay(new Runnable() {
            public void run() {
                // Events can still arrive after the window closed, so the posted work stops when
                // the shell is gone.
                if (getShell() == null || getShell().isDisposed()) {
                    return;
                }
                computeTitle();
                if (_viewer != null && !_viewer.isDisposed()) {
                    _viewer.refresh();
                }
                updateControlUI();
            }
        });
    }

    public void updateControlUI() {
        CallActionToolBar toolBar = getCallActionToolBar();
        if (toolBar != null && !toolBar.isDisposed()) {
            // Tells every tool bar action to re-evaluate its "enabled" state after the call
            // changes.
            toolBar.updateAllCallActions("enabled"); //$NON-NLS-1$
        }
    }

    public void updateLeaveCallMenu() {
        recreateButtonArea();
    }

    public void redrawActionBar() {
        if (_actionBar != null && !_actionBar.isDisposed()) {
            _actionBar.getToolBar().loadCallActions();
        }
    }

    public void recreateButtonArea() {
        runOnDisplay(new Runnable() {
            public void run() {
                if (_actionBar != null && !_actionBar.isDisposed()) {
                    _actionBar.createButtons();
                }
            }
        });
    }

    public void scheduleResize() {
        runOnDisplay(new Runnable() {
            public void run() {
                doControlResize();
            }
        });
    }

    public void doControlResize() {
        Shell shell = getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // layout(true, true) flushes the cached sizes of every descendant. The window then grows
        // but never shrinks: a size of 500x300 that needs 420x420 becomes 500x420. A maximized
        // shell is left as it is.
        shell.layout(true, true);
        if (!shell.getMaximized()) {
            Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            Point now = shell.getSize();
            shell.setSize(Math.max(now.x, size.x), Math.max(now.y, size.y));
        }
    }

    public CallActionBar getCallActionBar() {
        return _actionBar;
    }

    public CallActionToolBar getCallActionToolBar() {
        // Null before createContents builds the bar and after it is disposed, so callers must
        // check.
        return _actionBar == null || _actionBar.isDisposed() ? null : _actionBar.getToolBar();
    }

    public Shell getControlShell() {
        return getShell();
    }

    public boolean isMaximized() {
        return isShellMaximized();
    }

    public boolean isShellMaximized() {
        return getShell() != null && !getShell().isDisposed() && getShell().getMaximized();
    }

    public void toggleFullScreenMode() {
        if (getShell() != null) {
            // Toggles between maximized and normal size.
            getShell().setMaximized(!getShell().getMaximized());
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change on the call redraws the whole window. The event may come from a
        // non-UI thread, which runOnDisplay handles.
        updateCallWindowUI();
    }

    private void runOnDisplay(Runnable r) {
        // Display.getCurrent is non-null only on a UI thread, where the work runs at once. Other
        // threads post it asynchronously to the shell's display, or to the default one, so it runs
        // after the caller returns.
        Display display = Display.getCurrent();
        if (display != null) {
            r.run();
        } else {
            Display d = getShell() != null && !getShell().isDisposed() ? getShell().getDisplay() : Display.getDefault();
            d.asyncExec(r);
        }
    }

    // ------------------------------------------------------------------ video

    public Canvas getRemoteVideoCanvas() {
        return _remoteVideoCanvas;
    }

    public void setRemoteVideoCanvas(Canvas canvas) {
        _remoteVideoCanvas = canvas;
    }

    public Canvas getLocalVideoCanvas() {
        return _localVideoCanvas;
    }

    public void setLocalVideoCanvas(Canvas canvas) {
        _localVideoCanvas = canvas;
    }

    public boolean isLocalVideoCanvasAvailable() {
        return _localVideoCanvas != null && !_localVideoCanvas.isDisposed();
    }

    public void disposeVideoCanvases() {
        if (_remoteVideoCanvas != null && !_remoteVideoCanvas.isDisposed()) {
            _remoteVideoCanvas.dispose();
        }
        if (_localVideoCanvas != null && !_localVideoCanvas.isDisposed()) {
            _localVideoCanvas.dispose();
        }
        // Clearing the references makes isLocalVideoCanvasAvailable false afterwards, even if the
        // canvases had already been disposed.
        _remoteVideoCanvas = null;
        _localVideoCanvas = null;
    }

    /** Whether a camera can show the local video: not while another program holds it. */
    public boolean isVideoCameraAvailable() {
        // Both external use and the user hiding the local video make this false.
        return !_externalVideoInUse && !_localVideoHidden;
    }

    public void hideShowLocalVideo() {
        // Each call flips the hidden flag, and the canvas then shows only when no other program
        // holds the camera as well.
        _localVideoHidden = !_localVideoHidden;
        if (isLocalVideoCanvasAvailable()) {
            _localVideoCanvas.setVisible(isVideoCameraAvailable());
        }
    }

    public void pauseResumeVideo() {
        Call call = getCall();
        if (call == null) {
            return;
        }
        try {
            // _hasVideo picks the direction. With video on, the call's video and the UI are
            // stopped. With it off, only the UI side starts through startVideoUI, which does not
            // ask the call to start video.
            if (_hasVideo) {
                call.stopVideo();
                stopVideoUI();
            } else {
                startVideoUI(call);
            }
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public void startVideo(Call call) {
        // The flag is set at once; the viewer refresh and resize follow on the UI thread.
        _hasVideo = true;
        runOnDisplay(new Runnable() {
            public void run() {
                if (_viewer != null && !_viewer.isDisposed()) {
                    _viewer.refresh();
                }
                scheduleResize();
            }
        });
    }

    public void stopVideo(Call call) {
        try {
            if (call != null) {
                call.stopVideo();
            }
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
        // The UI is reset even when the call's stopVideo threw.
        stopVideoUI();
    }

    public void startVideoUI() {
        startVideo(getCall());
    }

    public void startVideoUI(Call call) throws TelephonyServiceException {
        startVideo(call);
    }

    public void stopVideoUI() {
        _hasVideo = false;
        runOnDisplay(new Runnable() {
            public void run() {
                disposeVideoCanvases();
                if (_viewer != null && !_viewer.isDisposed()) {
                    _viewer.refresh();
                }
                scheduleResize();
            }
        });
    }

    // ------------------------------------------------------------------ dialogs

    public AdjustSndDialog getAdjustSndDialogForParticipant(String participantId) {
        AdjustSndDialog d = _adjustSndDialogs.get(participantId);
        // A dialog whose shell is gone counts as absent, so the next open creates a new one and
        // replaces the map entry.
        return d != null && d.getShell() != null && !d.getShell().isDisposed() ? d : null;
    }

    public void openAdjustSoundDialog() {
        ParticipantInternal local = _helper.getLocalParticipant();
        Call call = getCall();
        if (local == null || call == null) {
            return;
        }
        AdjustSndDialog d = getAdjustSndDialogForParticipant(local.getId());
        if (d == null) {
            d = new AdjustSndDialog(getShell(), local);
            _adjustSndDialogs.put(local.getId(), d);
        }
        d.open();
    }

    public void openAVHardwareSettingsDialog() {
        CallWindowHandler.showTelephonyPreferences();
    }

    public void openInviteDialog() {
        // The invite dialog starts with no people and follows the window's current video flag.
        TelephonyUtil.openTelephonyInviteDialog(new Person[0], _hasVideo);
    }

    public void openVideoStatisticsDialog() {
        if (getCall() != null) {
            new PerformanceStatusDialog(getShell(), getCall()).open();
        }
    }

    /** Support summary: the call and its participants. */
    public void write(PrintWriter out) {
        out.println("Call window " + _callId + (isIncomingCall() ? " (incoming)" : " (outgoing)") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + " connected=" + _connected + " video=" + _hasVideo + " missed=" + _missedCall); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (ParticipantInternal p : _helper.getParticipants()) {
            // A participant with no status prints an empty status.
            out.println("  participant " + p.getId() + " " + (p.getStatus() == null ? "" : p.getStatus().getStatus())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /** The menu items an extension point contributes to the accept or decline button. */
    private static List<IConfigurationElement> menuActionElements(String point) {
        List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
        // Without a running extension registry the list is empty, and the button menus get no
        // contributed items.
        if (Platform.getExtensionRegistry() != null) {
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The bottom of the window: the call action tool bar and the buttons of the call's state.
     */
    public class CallActionBar extends Composite {
        private final CallActionToolBar _toolBar;
        private final Composite _buttons;

        CallActionBar(Composite parent) {
            super(parent, SWT.NONE);
            // Two columns: the tool bar fills the free width and the state buttons sit at the end.
            GridLayout gl = new GridLayout(2, false);
            gl.marginHeight = 4;
            setLayout(gl);
            setBackground(ColorCache.getCachedColor("ACTION_BAR_BACKGROUND")); //$NON-NLS-1$
            _toolBar = new CallActionToolBar(this, CallWindow.this);
            _toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            _buttons = new Composite(this, SWT.NONE);
            _buttons.setBackground(getBackground());
            _buttons.setLayout(new RowLayout(SWT.HORIZONTAL));
            _buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
            createButtons();
        }

        public CallActionToolBar getToolBar() {
            return _toolBar;
        }

        public void setCollapseButtonAreaVisible(boolean visible) {
            _buttons.setVisible(visible);
            ((GridData) _buttons.getLayoutData()).exclude = !visible;
            layout(true);
        }

        void createButtons() {
            // The old buttons are disposed first, so repeated rebuilds from the state setters do
            // not stack new buttons next to them.
            for (Control c : _buttons.getChildren()) {
                c.dispose();
            }
            // Ringing means an incoming window that is not connected, accepted or missed, whose
            // call is unknown or not yet ended. Otherwise an active call gets End call and
            // anything else gets Close.
            boolean ringing = isIncomingCall() && !_connected && !_accepted && !_missedCall
                    && (getCall() == null || !getCall().isEnded());
            if (ringing) {
                Button accept = button(Messages.accept, true);
                accept.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        acceptCall(null);
                    }
                });
                menu(accept, CALL_MENU_ACTIONS_EXTENSION_POINT, false);
                Button decline = button(Messages.decline, false);
                decline.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        declineCall();
                    }
                });
                menu(decline, DECLINE_MENU_ACTIONS_EXTENSION_POINT, true);
            } else if (CallHandler.isCallActive(_callId)) {
                Button end = button(Messages.end_call, true);
                end.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        stopCall(getCall(), false);
                    }
                });
            } else {
                Button closeButton = button(Messages.close, true);
                closeButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // The flag is set before close() so that a later close event from the
                        // shell does not run defaultClose again.
                        _notDefaultClose = true;
                        close();
                    }
                });
            }
            // The row is laid out first, then the bar, so the bar measures the new buttons.
            _buttons.layout(true);
            layout(true);
        }

        private Button button(String text, boolean isDefault) {
            Button b = new Button(_buttons, SWT.PUSH);
            b.setText(text);
            // The last default button set wins. Accept and End call become the default button;
            // Decline never does.
            if (isDefault && getShell() != null) {
                getShell().setDefaultButton(b);
            }
            return b;
        }

        /** A right-click (and arrow-key) menu of the button with the extension's items. */
        private void menu(Button button, String point, boolean decline) {
            Menu menu = new Menu(button);
            for (IConfigurationElement element : menuActionElements(point)) {
                String pluginId = element.getContributor().getName();
                final Runnable runnable;
                String label;
                boolean enabled;
                if (decline) {
                    DeclineMenuAction action = new DeclineMenuAction(pluginId, element);
                    runnable = action.getRunnable();
                    label = action.getLabel();
                    enabled = action.isEnabled();
                } else {
                    CallMenuAction action = new CallMenuAction(pluginId, element);
                    runnable = action.getRunnable();
                    label = action.getLabel();
                    enabled = action.isEnabled();
                }
                MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(label == null ? "" : label); //$NON-NLS-1$
                // A disabled item can't be selected, so runnable.run is reached only when the
                // action is enabled and has a runnable.
                item.setEnabled(enabled && runnable != null);
                item.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        runnable.run();
                    }
                });
            }
            // The decline menu ends with a Forward item after the contributed items; the accept
            // menu has no such item.
            if (decline) {
                MenuItem forward = new MenuItem(menu, SWT.PUSH);
                forward.setText(Messages.forward);
                forward.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        InputDialog dialog = new InputDialog(getShell(), Messages.forward, Messages.phone_number, "", null); //$NON-NLS-1$
                        // Cancelling or entering only blanks does nothing. Otherwise the trimmed
                        // number is forwarded and the window closes.
                        if (dialog.open() == Window.OK && dialog.getValue().trim().length() > 0) {
                            forwardCall(dialog.getValue().trim());
                        }
                    }
                });
            }
            // The menu is attached only after all items are added; building the buttons again
            // disposes each button together with its menu.
            button.setMenu(menu);
        }
    }
}
