package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Creates a call window and closes a call window.
 * 
 *
 */
public class CallWindowHandler
{

    private static final Logger _logger = Logger.getLogger(CallWindowHandler.class.getName());

    /**
     * Holds one window per call id; put replaces any window already stored under the same id.
     * Entries are removed by s_listener when a window's shell is disposed. Hashtable rejects null
     * keys and values, so a null call id makes put throw NullPointerException.
     */
    private static Hashtable<String, CallWindow> s_callWindows = new Hashtable<String, CallWindow>();

    /**
     * One shared listener is added to every call window shell. It finds the window to remove by
     * comparing shells, so it needs no per-window state.
     */
    private static CallWindowDisposeListener s_listener = new CallWindowDisposeListener();

    // Telephony preferences page for all the preferences related to the calls.
    static final String TELEPHONY_PREFS_ID = "com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyAudioVideoPreferencePage";

        /**
     * Open an incoming call window.
     * <p>
     * 
     * @param parent A parent shell.
     * @param incomingCall An incoming call event.
     */
    public static void openCallWindow(Shell parent, IncomingCallEvent incomingCall) {

        // The window is created with no parent shell, so it is top-level whatever the parent
        // argument holds.
        CallWindow cw = new CallWindow(null, incomingCall);

        if (_logger.isLoggable(Level.FINE))
            _logger.fine("creating call window ");
        String callID = incomingCall.getCallId();
        s_callWindows.put(callID, cw);

        // Participants are added only for conference calls with a non-empty id list, and entries
        // that are not Strings are skipped.
        if (incomingCall.isConferenceCall() && incomingCall.getConferenceParticipantIds() != null
                && incomingCall.getConferenceParticipantIds().size() > 0) {
            String localParticipantId = incomingCall.getParticipantId();

            for (int i = 0; i < incomingCall.getConferenceParticipantIds().size(); i++) {
                if (incomingCall.getConferenceParticipantIds().get(i) instanceof String) {
                    String participantId = (String) incomingCall.getConferenceParticipantIds().get(i);

                    if (localParticipantId.equalsIgnoreCase(participantId)) {
                        String displayName = incomingCall.getCallerName();
                        String addressUri = incomingCall.getAddressUri();
                    }

                    String communityUri = incomingCall.getCommunityId();
                    cw.participantAdded(participantId);
                }
            }
        }

        // Centering reads the shell's bounds, so it runs after open.
        cw.open();
        centerCallWindow(cw);

        addShellListener(cw.getShell(), cw._winutil);

        if (isBringToFront()) {
            bringToFront(cw.getShell(), cw._winutil);
        }

        if (isFlashWindow()) {
            flashWindow(cw.getShell(), cw._winutil);
        }

        if (isAlwaysOnTop()) {
            setCallWindowAlwaysOnTop(cw.getShell(), cw._winutil);
        }

        cw.getShell().addDisposeListener(s_listener);

        // Play the ring tone
        if (Preferences.isEnableSoundAlerts()) {

            // With no device in use, the callee ring file plays. A computer device plays the
            // incoming ring keyed by call id, which stopIncomingRing can later stop with the same
            // id. Any other device plays the alert sound.
            if (cw.getDeviceInUse() == null) {
                TelephonyUIPlugin.getDefault().playSoundPath(Preferences.getSoundCalleeRing());
            } else {
                if (cw.getDeviceInUse().isComputer()) {
                    TelephonyUIPlugin.getDefault().playIncomingRing(callID);
                } else {
                    TelephonyUIPlugin.getDefault().playSoundPath(Preferences.getSoundAlert());
                }
            }
        }
    }

         /**
     * Open an incoming call window for a voice call.
     * <p>
     * 
     * @param parent A parent shell.
     * @param incomingCall An incoming call event.
     */
    public static void openVoiceCallWindow(Shell parent, IncomingCallEvent incomingCall) {
        String callID = incomingCall.getCallId();
        CallWindow cw;
        // A window already stored for this call id, for example by createCallWindow, is reused and
        // only has its action bar redrawn.
        if (s_callWindows.get(callID) == null) {
            cw = new CallWindow(null, incomingCall);
            if (_logger.isLoggable(Level.FINE))
                _logger.fine("new call window");
            s_callWindows.put(callID, cw);
        } else {
            cw = s_callWindows.get(callID);
            cw.redrawActionBar();
        }
        cw.open();
        centerCallWindow(cw);

        addShellListener(cw.getShell(), cw._winutil);

        if (isBringToFront()) {
            bringToFront(cw.getShell(), cw._winutil);
        }

        if (isFlashWindow()) {
            flashWindow(cw.getShell(), cw._winutil);
        }

        if (isAlwaysOnTop()) {
            setCallWindowAlwaysOnTop(cw.getShell(), cw._winutil);
        }

        cw.getShell().addDisposeListener(s_listener);
		
        // Play the ring tone when there is incoming call for voice call
       if (Preferences.isEnableSoundAlerts()) {
   			// Unlike openCallWindow(Shell, IncomingCallEvent), this always uses the id-keyed
   			// incoming ring, whatever device is in use.
   			TelephonyUIPlugin.getDefault().playIncomingRing(callID);
        }
    }

      /**
     * Create a call window for incoming call.
     * <p>
     * The window is created synchronously on the display thread.
     * 
     * @param incomingCall An incoming call event.
     */
    public static void createCallWindow(final IncomingCallEvent incomingCall) {

        Display display = DisplayLoop.getDisplay();
        // syncExec blocks the caller until the window has been built on the display thread. The
        // window is only registered here; opening it happens later, through
        // openCallWindow(CallWindow) or openVoiceCallWindow.
        display.syncExec(new Runnable()
        {
            public void run() {
                CallWindow cw = new CallWindow(null, incomingCall);
                String callID = incomingCall.getCallId();
                s_callWindows.put(callID, cw);

            }
        });
    }

     /**
     * Open the call window.
     * 
     * @param cw The call window to be opened.
     */
    public static void openCallWindow(CallWindow cw) {

        // This overload does not add the window to s_callWindows and never applies always-on-top.
        cw.open();
        cw.getShell().addDisposeListener(s_listener);

        centerCallWindow(cw);

        addShellListener(cw.getShell(), cw._winutil);

        if (isBringToFront()) {
            bringToFront(cw.getShell(), cw._winutil);
        }

        if (isFlashWindow()) {
            flashWindow(cw.getShell(), cw._winutil);
        }
    }

      /**
     * Centers the call window on the primary display.
     * 
     * @param callWindow The call window to be centered.
     */
    private static void centerCallWindow(CallWindow callWindow) {
        Rectangle displayRc = callWindow.getShell().getDisplay().getPrimaryMonitor().getBounds();
        Rectangle rc = callWindow.getShell().getBounds();

        // Offsetting by displayRc.x/y keeps the window on the primary monitor even when that
        // monitor is not at the origin. For example, a monitor at x=1920 with width 1920 and a
        // shell 400 wide gives x = 1920 + (1920 - 400) / 2 = 2680. A shell larger than the monitor
        // gets a negative offset, so it starts before the monitor's left or top edge.
        int x = displayRc.x + (displayRc.width - rc.width) / 2;
        int y = displayRc.y + (displayRc.height - rc.height) / 2;

        callWindow.getShell().setLocation(x, y);
    }

     /**
     * Open an outgoing call window.
     * <p>
     * @param parent Parent shell.
     * @param call Call.
     * @param expectedAddresses Array of expected_addresses to make a call.
     */
    public static void openCallWindow(Shell parent, Call call, Address[] expectedAddresses) {

        openCallWindow(call, expectedAddresses);
    }

    /**
     * Open an outgoing call window using the expected addresses of the call options.
     * <p>
     * @param call Call.
     */
    public static void openCallWindow(Call call) {
        // The call's options must be a CallOptionsInternal, or the cast throws ClassCastException.
        Address[] expectedAddresses = ((CallOptionsInternal) call.getCallOptions()).getExpectedAddresses();
        
        openCallWindow(call, expectedAddresses);
    }

    /**
     * Opens the call window.
     * <p>
     * 
     * @param call Call.
     * @param expectedAddresses Array of expected_addresses to make a call.
     */
    public static void openCallWindow(Call call, Address[] expectedAddresses) {

        // creates the shell for the CallWindow with no Parent
        CallWindow cw = new CallWindow(null, call);
        String callID = call.getId();
        s_callWindows.put(callID, cw);

        // expectedAddresses must not be null. Each entry adds one participant before the window
        // opens.
        for (int i = 0; i < expectedAddresses.length; i++) {
            String participantid = expectedAddresses[i].getParticipantId();

            cw.participantAdded(participantid);
        }

        // Video and voice-chat flags are set before open, so the window is first drawn with them.
        if (call.isVideoCall()) {
            cw.setHasVideo(true);
            cw.displayParticipantArea(true);
        }

        if (!call.isTelephoneCall()) {
            cw.setIsVoiceChat(true);
        }

        cw.open();

        centerCallWindow(cw);

        addShellListener(cw.getShell(), cw._winutil);

        if (isBringToFront()) {
            bringToFront(cw.getShell(), cw._winutil);
        }

        if (isFlashWindow()) {
            flashWindow(cw.getShell(), cw._winutil);
        }

        if (isAlwaysOnTop()) {
            setCallWindowAlwaysOnTop(cw.getShell(), cw._winutil);
        }

        cw.getShell().addDisposeListener(s_listener);
    }

        /**
     * Get a call window from a call Id.
     * 
     * @param callId The ID of a call.
     * @return The call window.
     */
    public static CallWindow getCallWindow(String callId) {
        // Checked first because Hashtable throws NullPointerException on a null key.
        if (callId == null) {
            return null;
        }
        if (s_callWindows.containsKey(callId)) {
            return s_callWindows.get(callId);
        }

        return null;
    }

     /**
     * Get all the open call windows.
     * <p>
     * @return Call windows.
     */
    public static Hashtable<String, CallWindow> getAllOpenCallWindows() {
        // This returns the live map itself, so changes made by callers change the registry.
        return s_callWindows;
    }

    /**
	 * Shows the telephony preferences page.
	 *
	 */
	public static void showTelephonyPreferences() {
		WorkbenchAdapter.showPreferences(TELEPHONY_PREFS_ID);
	}

        /*
     * Closes all open call windows and sets the calls associated with the window to 'leave' state if still active.
     * 
     */
    public static void handleShutdown() {

        if (s_callWindows == null || s_callWindows.size() == 0) {
            return;
        }

        List<String> keySet = new ArrayList<String>(s_callWindows.keySet());

        for (Object callID : keySet) {

            CallWindow cw = s_callWindows.get(callID);
            if ((cw != null) && (cw.getShell() != null) && (!cw.getShell().isDisposed())) {
                // Only calls that use the computer device are left. Windows for other devices are
                // closed without leaving the call.
                if ((cw.getDeviceInUse() != null) && (cw.getDeviceInUse().isComputer())) {
                    Call call = cw.getCall();

                    // false if leaveCall previously called
                    if ((call != null) && (call.isActive())) {
                        try {
                            call.leaveCall();
                        } catch (TelephonyServiceException e) {
                            if (_logger.isLoggable(Level.WARNING))
                                _logger.log(Level.WARNING, e.getMessage(), e);
                        }
                    }
                }
                // Flagged before close, as in handleMissedCallUIUpdates.
                cw.setNotDefaultClose(true);
                cw.close();
            }
        }
    }

        /*
     * Updates UI controls for all call windows.
     * 
     */
    public static void updateAllCallWindows() {
        if (s_callWindows == null || s_callWindows.size() == 0) {
            return;
        }

        Set<String> keySet = s_callWindows.keySet();

        for (Object callID : keySet) {
            CallWindow cw = s_callWindows.get(callID);

            if ((cw.getShell() != null) && (!cw.getShell().isDisposed())) {
                cw.updateCallWindowUI();
            }
        }
    }

    /**
     * This is the dispose listener installed on the Call Window.
     */
    static class CallWindowDisposeListener implements DisposeListener {
        /**
         * Handle the widgetDisposed event for when a Call Window is disposed.
         * 
         * @param e The incoming dispose event.
         */
        public void widgetDisposed(DisposeEvent e) {
            Object obj = e.getSource();

            // The event source is the shell, not the CallWindow, so the entry is found by shell
            // identity. The loop breaks right after remove, so iteration never continues over the
            // changed map.
            for (Object key : s_callWindows.keySet()) {
                CallWindow callWin = s_callWindows.get(key);
                if (obj == callWin.getShell()) {
                    s_callWindows.remove(key);
                    break;
                }
            }
        }
    }

    boolean broughtToWayFront = false;

    private static void bringToFront(Shell shell, WindowUtils winUtil) {

        Shell activeShell = shell.getDisplay().getActiveShell();

        // A minimized shell is restored first. On Win32 with window utilities, this is done
        // without activating the shell; otherwise SWT's setMinimized(false) is used.
        if (shell.getMinimized()) {
            if (winUtil != null && OSUtils.isWin32()) {
                winUtil.restoreWhenMinimizedWOActivating();
            } else {
                shell.setMinimized(false);
            }
        }
        // On Mac the shell is forced active. Elsewhere it is raised above the active shell. When
        // no shell of this display is active, turning on-top on and straight off raises the window
        // without activating it.
        if (OSUtils.isMac()) {
            shell.forceActive();
        } else {
            shell.moveAbove(activeShell);

            if (activeShell == null && winUtil != null) {
                winUtil.setOnTopWOActivating(true);
                winUtil.setOnTopWOActivating(false);
            }
        }
    }

    private static void flashWindow(Shell shell, WindowUtils winUtil) {
        if (winUtil == null) {
            return;
        }

        // Flashing is skipped on Mac, and on Linux when the window is already visible and active.
        // On Linux, flashing stops once the window is activated, by the listener in
        // addShellListener.
        boolean isVisible = !shell.getMinimized();
        if (OSUtils.isMac() || (OSUtils.isLinux() && isVisible && shell == shell.getDisplay().getActiveShell())) {
            // no flashing needed
        } else {
            winUtil.notifyUser(true);
        }
    }

    private static void setCallWindowAlwaysOnTop(Shell shell, WindowUtils winUtil) 
    {      
        // Unlike flashWindow, this does not check winUtil for null.
        winUtil.setOnTop(true);
    }

    /**
     * Returns whether windows should flash in the tool bar.
     * <p>
     * 
     * @return boolean Whether to flash windows.
     */
    private static boolean isFlashWindow() {
        return AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_option_2");
    }

    /**
     * Returns whether windows should be brought to the front when an incoming call arrives.
     * <p>
     * 
     * @return boolean Whether to bring windows to the front.
     */
    private static boolean isBringToFront() {
        return AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_option_1");
    }
    
    /**
     * Returns whether the window will always be on the top.
     * 
     * @return Whether the window will always be on the top.
     */
    private static boolean isAlwaysOnTop()
    {
        return TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("callwindowAlwaysOnTop");
    }

      /**
     * Check whether my status is DND. Returns true if my status is DND otherwise false.
     * <p>
     * 
     * @param participantId The ID of the participant.
     * @return Whether my status is DND.
     */
    public static boolean isMyStatusDND(String participantId) {
        boolean isDND = false;
        Person person = PeopleUtil.getLocalPerson(participantId);

        if (person != null) {
            // status codes 3 and 8 are treated as do-not-disturb
            if ((person.getStatus() == 3) || (person.getStatus() == 8)) {
                isDND = true;
            }
        }
        return isDND;
    }

    /**
     * Check whether a notification should occur for an incoming call event.
     * <p>
     * 
     * @param incomingCall The incoming call.
     * @return Whether to notify of an incoming call.
     */
    public static boolean showIncomingCallNotification(IncomingCallEvent incomingCall) {

        // Either preference enables the notification. The DND check runs only when SUT is enabled
        // and a notification would otherwise be shown; the DND preference can then suppress it.
        boolean showNoti = AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_alert_incoming")
                || (AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_not_alert_phone"));

        // In DND status the notification depends on the do-not-disturb alert preference
        if (CommunityAdapter.isSUTEnabled() && (showNoti) && isMyStatusDND(incomingCall.getCommunityId())) {
            showNoti = !(AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_not_alert_dnd"));
        }

        return showNoti;
    }

    /**
     * Adds a shell listener for the call window.
     * <p>
     * 
     * @param shell The shell for the window.
     * @param winUtil The window utilities of the call window.
     */
    private static void addShellListener(Shell shell, final WindowUtils winUtil) {
        shell.addShellListener(new ShellAdapter()
        {
            public void shellClosed(ShellEvent e) {
            }

            public void shellActivated(ShellEvent e) {
                // Stop the flashing of the window once it is activated on Linux.
                if (isFlashWindow() && OSUtils.isLinux() && winUtil != null) {
                    winUtil.notifyUser(false);
                }
            }

            public void shellDeactivated(ShellEvent e) {
            }
        });

    }

     /**
     * Retrieves all video call and voice chat windows.
     * 
     * @return List of the video call and voice chat windows.
     */
    public static List<CallWindow> getActiveVideoCallWindows() {
        List<CallWindow> callWindowsList = new ArrayList<CallWindow>();

        Set<String> set = s_callWindows.keySet();
        for (String callID : set) {

            CallWindow cw = s_callWindows.get(callID);
            // Every stored window with video or voice chat is included, with no check on whether
            // its shell is disposed. Order follows Hashtable iteration and is unspecified.
            if ((cw.isVideoCall()) || (cw.isVoiceChat())) {

                callWindowsList.add(cw);
            }
        }
        return callWindowsList;
    }
    
    static public void handleMissedCallUIUpdates(CallWindow cw, boolean stopRing)
    {
        // This stops the ring that playIncomingRing started for the same call id.
        if (stopRing)
            TelephonyUIPlugin.getDefault().stopIncomingRing(cw.getCallID());

        boolean closeWin = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("closeWindow2");

        // Only incoming windows with a live shell are closed, and only when the preference is set.
        // Otherwise an unconnected incoming call is marked missed, and the window is refreshed and
        // its buttons rebuilt.
        if (cw.isIncomingCall() && cw.getShell() != null && !cw.getShell().isDisposed() && closeWin)
        {
            cw.setNotDefaultClose(true);
            cw.close();
        } else {
            if (!(cw.isConnected()) && cw.isIncomingCall())
                cw.setMissedCall(true);
            cw.updateCallWindowUI();
            cw.recreateButtonArea();
        }
    }
}
