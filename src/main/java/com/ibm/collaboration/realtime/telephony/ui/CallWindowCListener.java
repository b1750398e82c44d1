/*
 * Turns telephony device events, global call events and per-call local events into call-window UI
 * changes. Each event is matched to a CallWindow by call id and becomes window updates, dialogs,
 * sounds, posted message events or call teardown. Most UI work is queued with DisplayLoop's
 * asyncExec, so a handler returns before the window changes, and many queued Runnables look the
 * window up again by call id. Incoming calls go from handleIncomingCallWithCheck to
 * handleIncomingCall, which auto-accepts on a phone device, diverts to voicemail or opens a
 * window. Outgoing calls record their id through generateCallId or startCall, and
 * initializeCallOptions fills provider properties. Handlers share the hang-up sound flag and the
 * lastIncomingCall field.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.privacy.PrivacyHelper;
import com.ibm.collaboration.realtime.privacy.StatusList;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TeleLogger;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.ErrorDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallEventListenerActionRunnable;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantVideoCanvas;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.VideoPreferences;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Listener whose getType string is "callWindow". The private getCommunityId reads only the _callId
 * field set by the String constructor, not the id later passed to setCallId, so an instance built
 * with the no-argument constructor reports a null community to doCallChecks.
 */
public class CallWindowCListener extends CListener implements CallEventListenerActionRunnable {

    /**
     * Source-class name passed to every TLOGGER.logp call, so FINER traces from the instance and
     * static handlers carry the same class name.
     */
    private static String CNAME = CallWindowCListener.class.getName();
    
    /**
     * FINER trace logger. Every use is guarded by isLoggable, so the StringBuilder messages below
     * are only built when FINER tracing is on.
     */
    private static TeleLogger TLOGGER = TeleLogger.getLogger(CNAME);

    private static final long serialVersionUID = 1L;

    /**
     * Indicates that disconnect has been processed. Will be reset to false when a call succeeded/connected event is
     * received.
     */
    private boolean _disconnectSoundPlayed = false;

    /**
     * Passes a null call id to the superclass and leaves _callId null, so getCommunityId returns
     * null for this instance.
     */
    public CallWindowCListener() {
        super(null);

    }

    /**
     * Stores the id both in the superclass and in the private _callId field; only the private copy
     * is read by getCommunityId for the participant-limit lookup in doCallChecks.
     */
    public CallWindowCListener(String callId) {
        super(callId);
        this._callId = callId;
    }

    /**
     * Declared after the constructors, but its null initializer runs right after super(...)
     * returns and before the constructor body, so the assignment in the String constructor is
     * kept.
     */
    private String _callId = null;

    /**
     * Package-level java.util.logging logger; it is static so the static handlers below can log
     * warnings and FINE messages without an instance.
     */
    static final Logger logger = Logger.getLogger(CallWindowCListener.class
            .getPackage().getName());

    /**
     * Redraws every open call window, but only when more than one is open. With zero or one window
     * nothing happens here, and the event's own window is handled by the caller's later per-window
     * steps.
     */
    private void updateAllCallWindowUI() {
        Hashtable<String, CallWindow> callWindowList = CallWindowHandler
                .getAllOpenCallWindows();
        // Example: with two windows open, both are refreshed through CallWindowHandler; with only
        // the window of the current call, the call is skipped.
        if (callWindowList != null && callWindowList.size() > 1) {
            CallWindowHandler.updateAllCallWindows();
        }
    }

    /**
     * Device events are not tied to a call id: every branch acts on CallHandler's active call and
     * its window. Unknown event types are ignored.
     */
    public void processDeviceEvent(DeviceEvent deviceEvent)
            throws TelephonyServiceException {
        String type = deviceEvent.getEventType();

        // Mute and unmute changes for speaker or microphone only redraw the active call's window
        // so its controls match the device state.
        if (type.equals("speakerMuted") || type.equals("speakerUnmuted")
                || type.equals("microphoneMuted")
                || type.equals("microphoneUnmuted")) {
            Call c = CallHandler.getActiveCall();
            if (c != null) {
                CallWindow cw = CallWindowHandler.getCallWindow(c.getId());

                if (cw != null) {
                    cw.updateCallWindowUI();
                }
            }
        } else if (type.equals("speakerVolumeChanged")
                || type.equals("microphoneVolumeChanged")) {
            // Volume changes do not redraw the window; they only move the speaker scale of a sound
            // dialog that is open for the local participant, if there is one.
            Call c = CallHandler.getActiveCall();
            if (c != null) {
                CallWindow cw = CallWindowHandler.getCallWindow(c.getId());

                if (cw != null) {
                    // if the call volume dialog is open, update its speaker scale
                    AdjustSndDialog adjustSndDialog = cw.getAdjustSndDialogForParticipant(cw.getHelper().getLocalParticipant().getId());
                    if (adjustSndDialog != null)
                        adjustSndDialog.updateSpeakerScale();
                }
            }
        } else if (type.equals("endLocalVideoPreview")) {
            // Needs no active call: it only records that the local video preview is no longer
            // open.
            TelephonyCallHandler.setVideoPreviewOpen(false);
        }
    }

    /**
     * Events that are not tied to this listener's own calls. The order is: stop ringing, refresh
     * all windows, forward the event to its window if that window has a live shell, then run the
     * type-specific handling below.
     */
    public void processGlobalCallEvent(CallEvent callEvent)
            throws TelephonyServiceException {
        // Runs first so ringing stops even if a later step throws TelephonyServiceException.
        stopIncomingRing(callEvent);
        String type = callEvent.getEventType();

        // The talking events and callReady skip the all-window refresh; every other type triggers
        // it when two or more windows are open.
        if (!"participantBeginTalking".equals(type) &&
                !"participantEndTalking".equals(type) && 
                !"callReady".equals(type)) {
            updateAllCallWindowUI();
        }

        CallWindow cw = CallWindowHandler.getCallWindow(callEvent.getCallId());

        if (cw != null) {
            // A window that exists but has no shell yet, or whose shell is disposed, does not
            // receive the event.
            if (cw.getShell() != null && !cw.getShell().isDisposed()) {
                cw.processCallEvent(callEvent);
            }
        }

        if (type.equals("incomingCall")) {
            // Saved before handling so handleCallTransferred can later reopen a window for a call
            // taken back to the computer, and invalidateIncomingCall can clear it by id.
            lastIncomingCall = (IncomingCallEvent) callEvent;
            handleIncomingCallWithCheck((IncomingCallEvent) callEvent);
        } else if (type.equals("incomingCallAccepted")) {
            // The cast assumes every incomingCallAccepted event is an IncomingCallEvent; the
            // window, if any, is told the call was accepted after the handler has processed it.
            TelephonyCallHandler
                    .handleIncomingCallAccepted((IncomingCallEvent) callEvent);
            CallWindow callWin = CallWindowHandler.getCallWindow(callEvent
                    .getCallId());
            if (callWin != null) {
                callWin.callAccepted();
            }
        } else if (type.equals("incomingCallStale")
                || type.equals("callTerminated")) {
            // Both types go to the static handler, which does nothing when no window exists for
            // the call id.
            handleIncomingCallInvalid(callEvent);
        } else if (type.equals("callServiceError")
                || type.equals("participantServiceError")) {
            // Global service errors use the one-argument handleServiceError, which chooses the
            // dialog parent from the closeWindow2 preference rather than from a call window.
            handleServiceError(callEvent);
        } else if (type.equals("serviceUnavailable")) {
            // Close the call window for the corresponding community and provider id
            handleServiceUnavailable(null, (ServiceEvent) callEvent);
            
            // Show an error message to the user
            if ("typeTelephony".equals(((ServiceEvent) callEvent).getServiceType())
            		&& !"unavailableLogout".equals(callEvent.getReason())) {
            	// Service not available
            	CommunityAdapter.telephonyServiceUnavailable(((ServiceEvent) callEvent).getProviderId(), ((ServiceEvent) callEvent).getCommunityId());
            }
        } else if (type.equals("serviceAvailable")) {
            // A telephony service reported down serves again, and the saved numbers can be read
            if ("typeTelephony".equals(((ServiceEvent) callEvent).getServiceType())) {
            	// Marks the telephony service for that provider and community as available again.
            	CommunityAdapter.telephonyServiceAvailable(((ServiceEvent) callEvent).getProviderId(), ((ServiceEvent) callEvent).getCommunityId());
            }
            // Runs for every serviceAvailable event whatever the service type, unlike the
            // typeTelephony-only call above.
            EndpointManager.loadSettingsIfNeeded();
        } else if (type.equals("callTransferred")) {
            // Only transfers with the take-back-to-device reason do anything; see
            // handleCallTransferred.
            handleCallTransferred(callEvent);
        }
    }

    /**
     * Ends calls whose service went away. With a given window, only that window is checked against
     * the provider id. With null, every open window is scanned and must match both the community
     * and the provider. Matching windows get a synthetic callTerminated event.
     */
    private void handleServiceUnavailable(CallWindow preferredCallWindow, ServiceEvent callEvent) {
        String communityId = callEvent.getCommunityId();
        String providerId = callEvent.getProviderId();
        logger.log(Level.FINE, "handleServiceUnavailable - provider id: " + providerId);

        if (preferredCallWindow != null) {
        	// A window that is neither active in CallHandler, connected nor showing an incoming
        	// call is left alone, so idle windows kept open for redial survive an outage.
        	if (!CallHandler.isCallActive(preferredCallWindow.getCallID()) 
        			&& !preferredCallWindow.isConnected() 
        			&& !preferredCallWindow.isIncomingCall()) {
        		return;
        	}
        	// Terminate the given call window if it belongs to the unavailable provider
    		String windowProviderId = preferredCallWindow.getCall().getCallOptions().getProperties().getProperty("ServiceProviderId");
            logger.log(Level.FINE, "handleServiceUnavailable - checking provider id from window: " + windowProviderId);
        	// The window's provider comes from the "ServiceProviderId" call option that
        	// initializeCallOptions sets before the call starts.
        	if (windowProviderId.equals(providerId)) {
        		fireCallTerminatedEvent(preferredCallWindow);
        	}
        	return;
        }

        // Scans every open window. Example: for an event with community A and provider P, a
        // connected window in community A on provider P is terminated, while one in community A on
        // provider Q stays open.
        Map<String, CallWindow> allOpenCallWindows = CallWindowHandler.getAllOpenCallWindows();
        Iterator<String> allWindowKeys = allOpenCallWindows.keySet().iterator();
        while (allWindowKeys.hasNext()) {
            String key = allWindowKeys.next();
            CallWindow callWindow = allOpenCallWindows.get(key);
            // Windows without a Call have no call options to read the provider from, so they are
            // skipped.
            if (callWindow == null || callWindow.getCall() == null) {
            	continue;
            }
            
            // Save the community of the active call
            String activeCallCommunity = CallHandler.getCommunityIdFromCallId(callWindow.getCallID());
            // Skipped when CallHandler cannot map the window's call id to a community, since
            // community matching is required below.
            if (activeCallCommunity == null) {
            	continue;
            }
            	
            String windowProviderId = callWindow.getCall().getCallOptions().getProperties().getProperty("ServiceProviderId");
            logger.log(Level.FINE, "handleServiceUnavailable - checking provider id from window: " + windowProviderId);

            // Here we want to match on the community and provider id
            if (communityId != null && activeCallCommunity.equals(communityId)
            		&& windowProviderId.equals(providerId)) {
            	// A service has become unavailable. Clean up all the call windows which are related to that community service
            	if (!(CallHandler.isCallActive(callWindow.getCallID()) || callWindow.isConnected() || callWindow.isIncomingCall())) {
            		// Inactive, unconnected, non-incoming windows are not terminated, as in the
            		// preferred-window case.
            		continue;
            	}
            	// A null community id in the event makes the community test above fail, so such an
            	// event terminates nothing in this scan.
            	fireCallTerminatedEvent(callWindow);
            }
        }
    }

	/**
	 * Sends a locally built callTerminated event through processLocalCallEvent, so the window is
	 * torn down on the same path as a real termination. Connected is cleared first because that
	 * path marks an incoming window as a missed call only when it is not connected.
	 */
	private void fireCallTerminatedEvent(CallWindow callWindow) {
		// Generate a call terminated event locally. This will close the call window.
		callWindow.setConnected(false);
		CallEvent event = CallEventFactory.getInstance().createCallEvent();
		event.setEventType("callTerminated");
		event.setCallId(callWindow.getCallID());
		String id = callWindow.getHelper().getLocalParticipant().getId();
		// The local participant id is copied only when present; the event is sent either way.
		if (id != null) {            				
			event.setParticipantId(id);            				
		}
		// A failure is logged at WARNING and swallowed, so a scan in handleServiceUnavailable goes
		// on to the next window.
		try {
			processLocalCallEvent(event);
		} 
		catch (TelephonyServiceException e) {
		    if (logger.isLoggable(Level.WARNING)) {
		        logger.log(Level.WARNING, e.getMessage(), e);
		    }
		}
	}

    /**
     * Per-call events for calls this listener handles. Common steps: stop ringing, refresh all
     * windows, trace, forward to the window, type-specific handling, and at the end redraw this
     * call's window. The callReady branch with no window and the callProperties branch with null
     * properties return early and skip the final redraw.
     */
    public void processLocalCallEvent(final CallEvent callEvent)
            throws TelephonyServiceException {
        stopIncomingRing(callEvent);
        String type = callEvent.getEventType();

        if (!"participantBeginTalking".equals(type) && 
                !"participantEndTalking".equals(type) &&
                !"callReady".equals(type)) {
           
            updateAllCallWindowUI();
        }

        // Bindings for the trace message; the third slot is left empty so event details never
        // reach the log.
        final String[] processEventBindings = {
                type,
                callEvent.getParticipantId(),
                "", // Don't show the details
                callEvent.getCallId() };
        
        // Talking events are left out of the FINER trace.
        if (!"participantBeginTalking".equals(type) && 
                !"participantEndTalking".equals(type)) {
            
            logger.log(Level.FINER,
                NLS.bind(LogMessages.local_call_listener,
                        processEventBindings));
        }

        // Looked up once and captured as final; several Runnables below use this window even if
        // the registry changes later, while others look the window up again when they run.
        final CallWindow cw = CallWindowHandler.getCallWindow(callEvent
                .getCallId());

        if (cw != null) {
            if (cw.getShell() != null && !cw.getShell().isDisposed()) {
                cw.processCallEvent(callEvent);
            }
        }

        // Only the local participant's own connection changes the UI. A remote participant
        // connecting leaves the window to processCallEvent and the final redraw.
        if (type.equals("participantConnected")) {

            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("participantConnected");
                buf.append(" callId=" + callEvent.getCallId());
                buf.append(",participantId=" + callEvent.getParticipantId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }

            // Handle connected UI updates for the local user
            Call call = CallHandler.getCall(callEvent.getCallId());
            if (call != null) {
	            Participant localParticipant = call.getLocalParticipant();
	            // With no local participant the id is null; equalsIgnoreCase(null) returns false,
	            // so nothing is done.
	            String localId = localParticipant == null ? null : localParticipant.getId();
	            if (callEvent.getParticipantId().equalsIgnoreCase(localId) &&
	            		callEvent.getCallId() != null) {
	            	if (CallWindowHandler.getCallWindow(callEvent.getCallId()) != null) {
		                // Re-enables the hang-up sound for the next disconnect of this connection.
		                _disconnectSoundPlayed = false;
		                // Queued to the UI thread; the Runnable looks the window up again, because
		                // it may have been closed or replaced before it runs.
		                DisplayLoop.getDisplay().asyncExec(new Runnable() {
		                    public void run() {
		        		        final CallWindow callWin = CallWindowHandler.getCallWindow(callEvent.getCallId());
		        		        if (callWin != null) {
		        		            // A window that is registered but has no shell yet is opened
		        		            // here, so the connection is what first makes it visible.
		        		            if (callWin.getShell() == null) {
		        		                CallWindowHandler.openCallWindow(callWin);
		        		            }
		        		            callWin.setConnected(true);
		        		            // The participant area is hidden when the window's
		        		            // display-participants preference is off.
		        		            if (!callWin.getDisplayParticipantsPreference()) {
		        		                callWin.displayParticipantArea(false);
		        		            }
		        		        }
		                    }
		                });
	            	}
	            }
            }
        } else if (type.equals("callResumed")) {
            // Resume and pause are published as message events carrying the call id under
            // "callID"; subscribers of the message processor react to them.
            MessageEvent msgEvent = new MessageEvent(MessageEventConstants.ImVoiceConnectionCallResumed);
            msgEvent.setProperty("callID", callEvent.getCallId());
            MessageProcessor.getInstance().postMessageEvent(msgEvent);
        } else if (type.equals("callPaused")) {
            MessageEvent msgEvent = new MessageEvent(MessageEventConstants.ImVoiceConnectionCallPaused);
            msgEvent.setProperty("callID", callEvent.getCallId());
            MessageProcessor.getInstance().postMessageEvent(msgEvent);
        }
        else if (type.equals("participantDisconnected")) {

            // Disconnect handling needs both a call id and a window; otherwise only the trace is
            // written.
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("participantDisconnected");
                buf.append(" callId=" + callEvent.getCallId());
                buf.append(",participantId=" + callEvent.getParticipantId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }

            if (callEvent.getCallId() != null) {
                if (cw != null) {
                    String pid = callEvent.getParticipantId();
                    // For a disconnect with this transfer reason in a three-person non-conference
                    // window, the departing participant is removed from the window's participant
                    // area.
                    if ("callTranferredActive".equals(callEvent.getReason())) {
                        int participantCount = cw.getHelper().getParticipantCount();
                        if (participantCount == 3 && !cw.isConferenceCall()) {
                            cw.removeParticipant(pid);
                        }
                    }

                    final Call call = cw.getCall();
                    if (call != null) {
                        try {
                            List participants = call.getParticipants();
                            // Once one or no participants remain, the call is marked not ready
                            // and, if still active, ended with false as the second argument, and
                            // window listeners are told it disconnected. Example: in a two-party
                            // call the remote side leaves, one participant remains, so the call
                            // ends.
                            if (participants.size() <= 1) {
                                CallHandler.setCallReady(callEvent.getCallId(), false);
                                if (call.isActive()) {
                                    TelephonyCallHandler.endCall(callEvent.getCallId(), false);
                                    fireEndCallPropertyChange(cw);
                                }
                            }
                        } catch (InactiveCallException ice) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, ice.getMessage());
                            }
                        }
                        // if the user has selected to play a sound on disconnect
                        // and a sound has not yet been played, play one now
                        if (Preferences.isEnableSoundAlerts() && !_disconnectSoundPlayed) {
                            TelephonyUIPlugin.getDefault().playSoundPath(Preferences.getSoundHangUp());
                            _disconnectSoundPlayed = true;
                        }
                        
                        Participant localParticipant = call.getLocalParticipant();
                        String localId = localParticipant == null ? null : localParticipant.getId();
                        // The local participant left, so the window either closes or stays open
                        // for redial.
                        if (pid.equalsIgnoreCase(localId) && cw != null) {
                            // The closeWindow2 preference is read now, on the event thread, and
                            // captured for the queued Runnable.
                            final boolean closeWindow = TelephonyUIPlugin.getDefault()
                                    .getPreferenceStore().getBoolean(
                                            "closeWindow2");
                            // A forced close needs the serviceTerminated reason and the window's
                            // own opt-in; it closes even when the window is marked do-not-close
                            // and then reports the network failure for the call.
                            final boolean forceClose = "serviceTerminated".equals(callEvent.getReason()) && cw.forceCloseOnServiceTerminated();
                            final Call finalCall = call;
                            // Evaluated as forceClose || (closeWindow && !doNotClose). Example:
                            // preference on but window marked do-not-close, with no forced close,
                            // so the window stays open.
                            if (forceClose || closeWindow && !cw.isDoNotClose()) {
                                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        cw.close();
                                        if (forceClose) {
                                            TelephonyUtil.displayNetworkConnectionFailed(finalCall);                                            
                                        }
                                    }
                                });
                            } else {
                                // window won't close, leave open and allow users to redial if desired
                                if (callEvent.getDetails() != null
                                        && !callEvent.getDetails().equals("")
                                        && !cw.isErrorDisplayedOnce()) {
                                    // Error details appear in a dialog at most once per window;
                                    // the flag stops repeated disconnect events from showing the
                                    // same error again.
                                    handleCallError(callEvent, cw);
                                    cw.setErrorDisplayedOnce(true);
                                }

                                // The kept window is marked disconnected and its buttons rebuilt
                                // on the UI thread, so redial controls replace the in-call ones.
                                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        cw.setConnected(false);
                                        cw.recreateButtonArea();
                                    }
                                });
                            }

                            // Runs whether the window closes or stays open; it ends a call that is
                            // still active after the local participant left, this time with true
                            // as the second argument.
                            if (call.isActive()) {
                                TelephonyCallHandler.endCall(callEvent
                                        .getCallId(), true);
                                fireEndCallPropertyChange(cw);
                            }
                        } else if (cw != null) {
                            if (callEvent.getDetails() != null
                                    && !callEvent.getDetails().equals("")
                                    && !cw.isErrorDisplayedOnce()) {
                                // A remote departure with details shows an error only while the
                                // call lists two or fewer participants, so one person leaving a
                                // larger conference does not raise a dialog.
                                List plist = call.getParticipants();
                                if (plist != null && plist.size() <= 2) {
                                    handleCallError(callEvent, cw);
                                    cw.setErrorDisplayedOnce(true);
                                }
                            }
                        }
                    } else if (logger.isLoggable(Level.FINE)) {
                        // A window without a Call cannot be checked for participants, so the event
                        // is only logged.
                        logger.fine("participantDisconnected event received, but Call is null");
                    }
                }
            }
        } else if (type.equals("callTransferred")) {
            // Same handling as the global transfer event.
            handleCallTransferred(callEvent);
        } else if (type.equals("participantBeginTalking")) {
            // send signal to video canvas to indicate participant has started talking
            if (cw != null && cw.hasVideo()) {
                // The speaker hint is given only to a remote canvas of the
                // CallParticipantVideoCanvas type, looked up by the event's participant id.
                Canvas remoteCanvas = cw.getRemoteVideoCanvas();
                if (remoteCanvas instanceof CallParticipantVideoCanvas) {
                    ((CallParticipantVideoCanvas)remoteCanvas).setLastKnownSpeaker(cw.getHelper().getParticipantById(callEvent.getParticipantId()));
                }
            }
        } else if (type.equals("participantEndTalking")) {
        } else if (type.equals("participantPropertyChange")) {
        } else if (type.equals("participantModeratorAdded")
                || type.equals("participantModeratorRemoved")) {
        } else if (type.equals("participantInvited")) {
        } else if (type.equals("participantInviteAccepted") && cw != null) {
            // If the local user converted the call to a conference but is not a moderator,
            // replace the old moderators with the local user.
            ParticipantInternal local = cw.getHelper().getLocalParticipant();
            // Only when the local user turned the call into a multi-party call: if the window
            // shows a conference where the local user is not a moderator, every current moderator
            // is removed and the local user is added as the only one.
            if (CallHandler.localUserConvertedCallToNWay()) {
            	if (cw.isConferenceCall() && !local.isModerator()) {
            		// We are connected to a conference and are no longer the moderator
            		Call c = cw.getCall();
            		if (c != null && c.isActive()) {
            			List oldMods = c.getModerators();
            			Iterator modIter = oldMods.iterator();            		
		            	while (modIter.hasNext()) {
		            		Participant oldMod = (Participant)modIter.next();
		            		c.removeModerator(oldMod.getId());
		            	}
		            	c.addModerator(local.getId());
            		}
            	}
            }
        } else if (type.equals("participantInviteDeclined")) {
            // Declines, missing responses and invite errors are all only logged by
            // handleInvitationDeclined.
            handleInvitationDeclined(callEvent);
        } else if (type.equals("participantInviteNoResponse")
                || type.equals("participantInviteError")) {
            // Shares the declined handler; no dialog is shown.
            handleInvitationDeclined(callEvent);
        } else if (type.equals("participantAdded")) {
            // Looked up again rather than reusing the captured window, though both use the same
            // call id.
            final CallWindow callWin = CallWindowHandler.getCallWindow(callEvent
                    .getCallId());
            if (callWin != null) {
            	// If a participant has been transferred (takeBack or a blind transfer by remote user),
            	// we will want to close the call window for the transferred user
            	ParticipantInternal[] participants = callWin.getHelper().getParticipants();
            	// With exactly two participants, any of them marked as transferred is removed from
            	// the window before the new participant is added, so a call transferred away
            	// leaves no stale entry.
            	if (participants != null && participants.length == 2) {
            		if (participants[0].isTransfered()) {
            			// Cleanup the call window participant area for participant that has been transferred
                		callWin.removeParticipant(participants[0].getId());
            		}
            		if (participants[1].isTransfered()) {
            			// Cleanup the call window participant area for participant that has been transferred
                		callWin.removeParticipant(participants[1].getId());
            		}
            	}
            	// The window is told about the addition right away on the event thread, while the
            	// menu and UI refresh are queued.
            	callWin.participantAdded((ParticipantAddedEvent) callEvent);
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        final CallWindow win = CallWindowHandler
                                .getCallWindow(callEvent.getCallId());
                        if (win != null) {
                        	win.updateLeaveCallMenu();
                            win.updateCallWindowUI();
                        }
                    }
                });
                // Schedules a resize so the window fits its new participant area.
                CallWindowHandler.getCallWindow(callEvent.getCallId()).scheduleResize();
            }
        } else if (type.equals("callReady")) {

            // The call window may already be gone if the call is being torn down.
            if (cw == null) {
                // Returns before the ready flag is set and before the final redraw.
                logger.log(Level.FINE, "callReady - call window is null");
                return;
            }
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callReady");
                buf.append(" callId=" + callEvent.getCallId());
                buf.append(",hasVideo=" + Boolean.toString(cw.hasVideo()));
                buf.append(",canStartVideo=" + Boolean.toString(CallHandler.canStartVideo(callEvent.getCallId())));
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }

            Call call = CallHandler.getCall(callEvent.getCallId());

            // Start video only after the call is ready.
            if (call != null && call.canStartVideo() && cw.hasVideo()) {
                // Video starts only once the call is ready, the call reports it can start video,
                // and the window was set up for video.
                logger.log(Level.FINE, "callReady - starting video");
                cw.startVideo(call);
            }
            // Marked ready after the video attempt; the disconnect and termination branches set it
            // back to false.
            CallHandler.setCallReady(callEvent.getCallId(), true);
        } else if (type.equals("callServiceError")) {
            // The local form parents the error dialog on this call's window shell when the window
            // exists.
            handleServiceError(callEvent, cw);
        } else if (type.equals("callProperties")) {
            if (logger.isLoggable(Level.FINE)) {
                // Only the "VideoInUse" property is read; any case of "true" marks external video
                // in use, and every other value clears it.
                logger.fine(LogMessages.CListener_9);
            }
            Properties properties = ((CallPropertiesEvent) callEvent)
                    .getProperties();
            if (properties == null) {
                // Returns before the final redraw of the window.
                return;
            } else {
                String videoIsInUse = properties
                        .getProperty("VideoInUse");
                if (videoIsInUse != null && cw != null) {
                    cw.setIsExternalVideoInUse(videoIsInUse
                            .equalsIgnoreCase("true"));
                }
            }
        } else if (type.equals("callEnding")) {
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callEnding");
                buf.append(" callId=" + callEvent.getCallId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }
            // Ending only rebuilds the window's buttons on the UI thread; closing waits for
            // callTerminated.
            final String callId = callEvent.getCallId();
            if (callId != null) {
                final CallWindow callWin = CallWindowHandler.getCallWindow(callId);
                if (callWin != null) {
                	if (cw != null) {
	                    DisplayLoop.getDisplay().asyncExec(new Runnable() {
	                        public void run() {
	                            cw.recreateButtonArea();
	                        }
	                    });
                    }
                }
            }
        } else if (type.equals("callTerminated")) {
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callTerminated");
                buf.append(" callId=" + callEvent.getCallId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }
            // Terminated calls are marked not ready and their id removed from this listener at
            // once; the window work is queued.
            final String callId = callEvent.getCallId();
            if (callId != null) {
                final CallWindow callWin = CallWindowHandler.getCallWindow(callId);
                if (callWin != null) {
                    CallHandler.setCallReady(callEvent.getCallId(), false);
                    removeCallId(callEvent.getCallId());
                    // The close preference is captured before queuing, so the value at event time
                    // decides.
                    final boolean closeWindow = TelephonyUIPlugin.getDefault()
                            .getPreferenceStore().getBoolean(
                                    "closeWindow2");
                    DisplayLoop.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // First, verify that we can do UI work
                            if (cw == null || cw.getShell() == null || cw.getShell().isDisposed()) {
                            	return;
                            }
                            
                            // Closes unless marked do-not-close, when the preference is on or the
                            // window is hidden. Example: preference off but the window was never
                            // shown, so it still closes.
                            if (!cw.isDoNotClose() && (closeWindow || !(cw.getShell().isVisible()))) {
                                cw.setNotDefaultClose(true);
                                cw.close();
                            } else {
                                // An incoming call that ends before connecting is shown as missed
                                // in the window that stays open.
                                if (!cw.isConnected()
                                        && cw.isIncomingCall()) {
                                    cw.setMissedCall(true);
                                }
                                cw.recreateButtonArea();
                                // After a video call the local person's status is refreshed.
                                if (cw.isVideoCall()) {
                                    ParticipantInternal local = cw.getHelper().getLocalParticipant();
                                    if (local != null) {
                                        if (local.getPerson() != null) {
                                            local.getPerson().refreshStatus();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else if (type.equals("incomingCallStale")) {
            // Same handling as a stale call received through the global path.
            handleIncomingCallInvalid(callEvent);
        } else if (type.equals("callRequestVideo")) {
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callRequestVideo");
                buf.append(" callId=" + callEvent.getCallId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }
            logger.log(Level.FINE, LogMessages.got_start_video);
            // The Call is looked up now and captured for the queued dialog, which may start video
            // later.
            final Call c = CallHandler.getCall(callEvent.getCallId());
            // Reads as no window, or a shell that exists and is disposed; a window without a shell
            // yet still goes on to the checks below.
            if (CallWindowHandler.getCallWindow(callEvent.getCallId()) == null
                    || CallWindowHandler.getCallWindow(callEvent.getCallId()).getShell() != null
                    && CallWindowHandler.getCallWindow(callEvent.getCallId())
                            .getShell().isDisposed()) {
                return;
            }
            // A window that already has video ignores the request.
            if (CallWindowHandler.getCallWindow(callEvent.getCallId())
                    .hasVideo()) {
                return;
            }

            // The request is dropped only if both video chat and the second video check are
            // unavailable, per community when the call has one, otherwise through the
            // community-less overloads.
            String communityId = TelephonyCoreUtil.getCallCommunityId(callEvent.getCallId());
            if (communityId != null) {
                if (!CommunityAdapter.isAllowVideoChat(communityId)
                        && !CommunityAdapter.isSUTVideoAvailable(communityId)) {
                    return;
                }
            } else {
                if (!CommunityAdapter.isAllowVideoChat() && !CommunityAdapter.isSUTVideoAvailable()) {
                    return;
                }
            }

            // The window is looked up again on the UI thread for use in the dialog callbacks.
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    final CallWindow cw = CallWindowHandler.getCallWindow(callEvent.getCallId());

                    // With the always-show-my-video preference, video starts without asking;
                    // failures are logged at WARNING.
                    if (VideoPreferences.isAlwaysShowMyVideo()) {
                        try {
                            logger.log(Level.FINE, "Preference always show video - starting video");
                            cw.startVideoUI(c);
                        } catch (TelephonyServiceException tse) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.log(Level.WARNING, tse.getMessage(), tse);
                            }
                        }
                    } else {
                        // The requesting flag stops a second prompt while one is already showing
                        // for this window.
                        if (!cw.isRequestingVideo()) {
                            // Button index 0 is Yes and is also the default button, matching the
                            // buttonId == 0 test below.
                            final MessageDialog md = new MessageDialog(
                                    null, Messages.start_my_video_title, null, Messages.start_video_msg,
                                    192, new String[] { Messages.yes, Messages.no }, 0) {

                                @Override
                                protected void setShellStyle(int newShellStyle) {
                                    super.setShellStyle(newShellStyle);
                                }

                                // Closes the dialog before acting on the answer; a failure to
                                // close is logged and the answer is still handled.
                                protected void buttonPressed(int buttonId) {
                                    // Close the dialog before handling the response
                                    try {
                                        this.getShell().close();
                                    }
                                    catch (Throwable t) {
                                        if (logger.isLoggable(Level.WARNING)) {
                                            logger.log(Level.WARNING, t.getMessage(), t);
                                        }
                                    }
                                    // Cleared on every answer, so a later request can prompt
                                    // again.
                                    cw.setIsRequestingVideo(false);
                                    logger.log(Level.FINE, "User responded to video request (value = "
                                        + buttonId + "). Note: 0 means yes");

                                    // Yes starts the video UI on the captured Call.
                                    if (buttonId == 0) {
                                        try {
                                            logger.log(Level.FINE, "User accepted video request - starting video");
                                            cw.startVideoUI(c);
                                        } catch (TelephonyServiceException tse) {
                                            if (logger.isLoggable(Level.WARNING)) {
                                                logger.log(Level.WARNING, tse.getMessage(), tse);
                                            }
                                        }
                                    } else {
                                        // If the user declined, stop the video
                                        Call call = cw.getCall();
                                        // A decline stops video on the window's current Call,
                                        // which may differ from the Call captured when the request
                                        // arrived.
                                        if (call != null) {
                                            try {
                                                call.stopVideo();
                                            } catch (TelephonyServiceException tse) {
                                                if (logger.isLoggable(Level.WARNING)) {
                                                    logger.log(Level.WARNING, tse.getMessage(), tse);
                                                }
                                            }
                                        } else {
                                            logger.log(Level.FINE, "User declined video, but not able to stop video due to null Call");
                                        }
                                    }
                                }

                                @Override
                                protected void configureShell(Shell shell) {
                                    super.configureShell(shell);
                                    // Passes the new dialog shell to the alert manager's
                                    // notification handling.
                                    AlertManagerPlugin.getDefault().handleNotification(
                                        shell, 9);
                                }
                            };

                            // Set before opening so the prompt counts as shown as soon as it is
                            // up.
                            cw.setIsRequestingVideo(true);
                            
                            // Open the dialog without blocking
                            md.setBlockOnOpen(false);
                            // With blocking off, open returns at once and the answer arrives
                            // through buttonPressed.
                            md.open();
                            // Clears the requesting flag however the dialog goes away, including
                            // being closed without a button press.
                            md.getShell().addDisposeListener(new DisposeListener() {
                                @Override
                                public void widgetDisposed(DisposeEvent e) {
                                    cw.setIsRequestingVideo(false);
                                    md.getShell().dispose();
                                }
                            });
                        }
                    }
                }
            });
        } else if (type.equals("callEndVideo")) {
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callEndVideo");
                buf.append(" callId=" + callEvent.getCallId());
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "processLocalCallEvent", buf.toString());
            }
            // Video UI is stopped on the UI thread only if the window currently shows video.
            if (cw != null && cw.hasVideo()) {
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        cw.stopVideoUI();
                    }
                });
            }
        } else if (type.equals("participantDisplayed")) {
            // Not currently used
        } else if (type.equals("participantHidden")) {
            // Not currently used
        } else if (type.equals("providerVideoLayoutChange")) {
            // Not currently used
        } else if (type.equals("incomingCallAccepted")) {
            // The local accept path only tells the window; the global path also calls the call
            // handler.
            if (cw != null) {
                cw.callAccepted();
            }
        }

        // Final redraw of this call's window for all types except the talking events and
        // callReady.
        if (cw != null) {
            if (!"participantBeginTalking".equals(type) && 
                    !"participantEndTalking".equals(type) &&
                    !"participantBeginTalking".equals(type) && 
                    !"participantEndTalking".equals(type) && 
                    !"callReady".equals(type)){
                cw.updateCallWindowUI();
            }
        }
    }

    /**
     * Notify that the call window has been disconnected.
     * 
     * @param cw
     *            call window
     */
    private void fireEndCallPropertyChange(CallWindow cw) {
        // Tells the window's listeners it has been disconnected after a call is ended here.
        cw.fireDisconnectedEvent();
    }

    /**
     * Shows a dialog only for severity "severe" or "info", and only when details exist; other
     * severities and events that are not ServiceErrorEvent are ignored. The parent is the window's
     * shell, or null without a window.
     */
    private void handleServiceError(final CallEvent callEvent,
            final CallWindow cw) {
        if (callEvent instanceof ServiceErrorEvent
                && (((ServiceErrorEvent) callEvent).getSeverity().equals(
                        "severe") || ((ServiceErrorEvent) callEvent)
                        .getSeverity().equals("info"))) {
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (callEvent.getDetails() != null) {
                        new ErrorDialog(cw != null ? cw.getShell() : null,
                                Messages.service_error, null, callEvent
                                        .getDetails(), callEvent.getReason())
                                .open();
                    }
                }
            });
        }
    }

    /**
     * Queues a generic error dialog with the event's details and reason; the null-details check
     * happens inside the Runnable.
     */
    private void handleCallError(final CallEvent callEvent, final CallWindow cw) {
        if (callEvent != null) {
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (callEvent.getDetails() != null) {
                        new ErrorDialog(cw != null ? cw.getShell() : null,
                                Messages.error, null, callEvent.getDetails(),
                                callEvent.getReason()).open();
                    }
                }
            });
        }
    }

    /**
     * Handle the call transferred event.
     * @param callEvent
     */
    protected void handleCallTransferred(CallEvent callEvent) {
        // Only a transfer back to a device is handled; any other reason returns at once.
        if (!"callTransferredToDevice".equals(callEvent.getReason())) {
            return;
        }

        String callId = callEvent.getCallId();
        final CallWindow cw = CallWindowHandler.getCallWindow(callId);
        String addressUri = callEvent.getAddressUri();
        final EndpointDescriptor descriptor;
        // With no usable window, only one case is handled: a take-back to the computer for the
        // last incoming call.
        if (cw == null || cw.getShell() == null || cw.getShell().isDisposed()) {
            // Endpoint window is not opened
            EndpointDescriptor endpointDescriptor = EndpointManager.getEndpointForAddressUri(addressUri);
            // Needs a known endpoint that is the computer and the saved incoming event for the
            // same call id, compared ignoring case.
            if (endpointDescriptor != null && endpointDescriptor.isComputer() && lastIncomingCall != null &&
                    lastIncomingCall.getCallId().equalsIgnoreCase(callEvent.getCallId())) {

                // Call taken back to the computer: update the address in the incoming call
                // event and launch the call window.
                lastIncomingCall.setAddressUri(callEvent.getAddressUri());
                // Both the address and the called address of the saved event are replaced by the
                // transfer address before the window opens from it.
                lastIncomingCall.setCalledAddressUri(callEvent.getAddressUri());
                // The window opens on the UI thread over the active shell, using the updated saved
                // event.
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        CallWindowHandler.openCallWindow(DisplayLoop.getDisplay().getActiveShell(), lastIncomingCall);
                    }
                });
            }
            // Nothing is marked in use when no window is open.
            return;
        }

        // An address not in the endpoint list still gets a descriptor built from the address; a
        // null address with no endpoint leaves nothing to mark.
        EndpointDescriptor endpointDescriptor = EndpointManager.getEndpointForAddressUri(addressUri);
        if (endpointDescriptor == null && addressUri != null) {
            // Not in our list of endpoints, but we would use it for this call
            // Create an endpoint descriptor for an unknown one
            endpointDescriptor = CallFactory.getInstance().createEndpointDescriptor();
            endpointDescriptor.setAddressUri(addressUri);
        }
        descriptor = endpointDescriptor;
        if (descriptor != null) {
            // Marks the device the call moved to as in use and redraws the window to show it.
            cw.setDeviceInUse(descriptor, true);
            cw.updateCallWindowUI();
        }

    }

    /**
     * Cleans up after an incoming call that went stale or ended. With no window nothing happens;
     * otherwise audio clips are closed, a video failure may be reported, and missed-call UI
     * updates run on the UI thread.
     */
    public static void handleIncomingCallInvalid(CallEvent callEvent) {
        final CallWindow callWin = CallWindowHandler.getCallWindow(callEvent
                .getCallId());

        // There may be no call window open yet.
        if (callWin != null) {
            if (TLOGGER.isLoggable(Level.FINER)) {
                StringBuilder buf = new StringBuilder();
                buf.append("callId=" + callEvent.getCallId());
                buf.append(",participantId=" + callEvent.getParticipantId());
                buf.append(",isVideoCall=" + Boolean.toString(callWin.isVideoCall()));
                TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "handleIncomingCallInvalid", buf.toString());
            }
            final CallEvent callEventF = callEvent;
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // Closes every audio clip in the plugin's audio manager, not only this call's
                    // ringing.
                    TelephonyUIPlugin.getDefault().getAudioManager().closeAllClips();

                    // A video call is reported as failed when its device in use is not the
                    // computer, or when the initiating participant was transferred.
                    if (callWin.isVideoCall()
                            && ((callWin.getDeviceInUse() != null && !callWin
                                    .getDeviceInUse().isComputer())
                                    || (callWin.getHelper() != null
                                            && callWin.getHelper().getInitiatorParticipant() != null
                                            && callWin.getHelper().getInitiatorParticipant().isTransfered()))) {
                        callWin.stopVideoUI();
                        Call localCall = CallHandler.getCall(callEventF.getCallId());
                        // The message wording depends on whether the call supports the
                        // transferCall capability.
                        if (localCall != null && localCall.isCapabilitySupported("transferCall")) {
                            MessageDialog.openInformation(null,
                                Messages.service_error,
                                Errors.video_failed_to_initialize_transfer);
                        } else {
                        MessageDialog.openInformation(null,
                                Messages.service_error,
                                Errors.video_failed_to_initialize);
                        }
                    }
                    // Missed-call updates run in every case, after any video message closes, since
                    // openInformation blocks until dismissed.
                    CallWindowHandler.handleMissedCallUIUpdates(callWin, false);
                }
            });
        }

    }

    /**
     * Global variant: same severity filter as the local form. With the closeWindow2 preference on,
     * the dialog gets a new Shell on the default display; otherwise it uses the active shell.
     * Without details, a generic unknown-service-error dialog is shown.
     */
    protected void handleServiceError(final CallEvent callEvent) {
        if (callEvent instanceof ServiceErrorEvent
                && (((ServiceErrorEvent) callEvent).getSeverity().equals(
                        "severe") || ((ServiceErrorEvent) callEvent)
                        .getSeverity().equals("info"))) {
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (callEvent.getDetails() != null) {
                        Shell s;
                        if (TelephonyUIPlugin
                                .getDefault()
                                .getPreferenceStore()
                                .getBoolean("closeWindow2")) {
                            s = new Shell(Display.getDefault());
                        } else {
                            s = DisplayLoop.getDisplay().getActiveShell();
                        }
                        new ErrorDialog(s, Messages.error, null, callEvent
                                .getDetails(), callEvent.getReason()).open();
                    } else {
                        MessageDialog.openError(null, Messages.error,
                                Errors.unknown_service_error);
                    }
                }
            });
        }
    }

    /**
     * handle incoming call notification
     * 
     * @param incomingCallEvent
     */
    public static void handleIncomingCallWithCheck(
            final IncomingCallEvent incomingCallEvent) {
        // Removes duplicate incoming notifications for the same call id, for example one per
        // ringing endpoint.
        CallWindow cw = CallWindowHandler.getCallWindow(incomingCallEvent
                .getCallId());

        // New call: no Call registered and no window. A failure in handleIncomingCall is logged at
        // WARNING.
        if (CallHandler.getCall(incomingCallEvent.getCallId()) == null
                && cw == null) {

            // This incoming call is unique, handle it
            final IncomingCallEvent event = incomingCallEvent;
            try {
                handleIncomingCall(event);
            } catch (TelephonyServiceException t) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, t.getMessage(), t);
                }
            }
        } else {

            // Handle multiple incoming events for the same call
            if (cw != null) {
                // A window that is still ringing is closed and the event handled again; a
                // connected window, or a known call with no window, is left unchanged.
                if (!cw.isConnected()) {

                    // Close the ringing happening on this endpoint
                    final CallWindow callWin = cw;

                    DisplayLoop.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // Unlike the callTerminated path, the not-default-close flag is
                            // cleared before closing.
                            callWin.setNotDefaultClose(false);
                            callWin.close();
                            try {
                                // handleIncomingCall returns early if a window for the id is still
                                // registered after the close.
                                CallWindowCListener
                                        .handleIncomingCall(incomingCallEvent);
                            } catch (TelephonyServiceException t) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.WARNING, t.getMessage(), t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Handle an incoming call notification
     * @param incomingCallEvent
     */
    public static void handleIncomingCall(final IncomingCallEvent incomingCallEvent) 
        throws TelephonyServiceException {

        // FINER trace of the incoming call's kind and addresses.
        if (TLOGGER.isLoggable(Level.FINER)) {
            StringBuilder buf = new StringBuilder();
            buf.append("placeId=" + incomingCallEvent.getPlaceId());
            buf.append(",callId=" + incomingCallEvent.getCallId());
            buf.append(",isAudioCall=" + Boolean.toString(incomingCallEvent.isAudioCall()));
            buf.append(",isVideoCall=" + Boolean.toString(incomingCallEvent.isVideoCall()));
            buf.append(",isTelephoneCall=" + Boolean.toString(incomingCallEvent.isTelephoneCall()));
            buf.append(",isConferenceCall=" + Boolean.toString(incomingCallEvent.isConferenceCall()));
            buf.append(",calledAddressUri=" + incomingCallEvent.getCalledAddressUri());

            List conferenceParticipantIds = incomingCallEvent.getConferenceParticipantIds();

            // Conference participant ids are listed comma-separated in brackets, for example
            // "[a,b]".
            if (conferenceParticipantIds != null) {
                buf.append(",conferenceParticipantIds[");
                Iterator i = conferenceParticipantIds.iterator();
                while (i.hasNext()) {
                    buf.append(i.next().toString());
                    if (i.hasNext()) {
                        buf.append(",");
                    } else {
                        buf.append("]");
                    }
                }
            }

            TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "handleIncomingCall", buf.toString());
        }

        // Returns early so a second event for the same call never creates a second window.
        if (CallWindowHandler.getCallWindow(incomingCallEvent.getCallId()) != null) {
            // Call window for this call already exists
            return;
        }
        // True when the caller is on the combined selective status list; such callers get through
        // even when the local status is do-not-disturb.
        boolean selected = false;
        PersonInternal p = PeopleUtil.getPerson(incomingCallEvent
                .getParticipantId(), incomingCallEvent.getCommunityId());
        PrivacyHelper ph = PrivacyHelper.getInstance();
        StatusList sl = ph.getCombinedSelectiveStatusList();
        if (p != null && sl != null) {
            selected = sl.contains(p);
        }
        // Telephone calls are routed by endpoint; other calls always open a voice call window.
        if (incomingCallEvent.isTelephoneCall()) {
            final EndpointDescriptor endpoint = EndpointManager
                    .getFirstEndpoint(incomingCallEvent);
            // Device routing happens only when showIncomingCallNotification returns false and an
            // endpoint exists; otherwise the window path in the else branch runs.
            if (!CallWindowHandler
                    .showIncomingCallNotification(incomingCallEvent)
                    && endpoint != null) {
                // Phone device: unless do-not-disturb blocks an unselected caller, a window is
                // created, the local user's address is pointed at the device, and the call is
                // accepted there. When blocked, nothing is done here.
                if (!endpoint.isComputer()) {
                    if (!CallWindowHandler.isMyStatusDND(incomingCallEvent
                            .getCommunityId())
                            || selected) {
                        CallWindowHandler
                                .createCallWindow(incomingCallEvent);
                        String communityID = incomingCallEvent.getCommunityId();
                        Person local = PeopleUtil.getLocalPerson(communityID);
                        // The accept target is the local person's contact in the call's community,
                        // with its address replaced below by a device address.
                        Address toAddress = TelephonyUtil
                                .createAddressForParticipant(local.getContactId(), communityID);
                        EndpointDescriptor descriptor = endpoint;
                        // Uses the endpoint's own address, or falls back to the first telephone
                        // endpoint; with neither, the address is left as created and no device is
                        // marked in use.
                        if (endpoint.getAddressUri() != null) {
                            toAddress.setAddressUri(endpoint.getAddressUri());
                            if (CallWindowHandler
                                    .getCallWindow(incomingCallEvent
                                            .getCallId()) != null) {
                                CallWindowHandler
                                        .getCallWindow(
                                                incomingCallEvent.getCallId())
                                        .setDeviceInUse(endpoint, true);
                            }
                        } else {
                            EndpointDescriptor networkEndpoint = EndpointManager
                                    .getFirstTelephoneEndpoint();
                            if (networkEndpoint != null) {
                                toAddress.setAddressUri(networkEndpoint
                                        .getAddressUri());
                                if (CallWindowHandler
                                        .getCallWindow(incomingCallEvent
                                                .getCallId()) != null) {
                                    CallWindowHandler
                                            .getCallWindow(
                                                    incomingCallEvent
                                                            .getCallId())
                                            .setDeviceInUse(
                                                    networkEndpoint, true);
                                }
                            }
                        }
                        if (CallWindowHandler
                                .getCallWindow(incomingCallEvent.getCallId()) != null) {
                            // Acceptance runs on the UI thread because it needs the window's
                            // computed title; failures are logged at FINE.
                            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    CallWindow win = CallWindowHandler
                                            .getCallWindow(incomingCallEvent
                                                    .getCallId());
                                    try {
                                        TelephonyCallHandler
                                                .acceptIncomingCall(
                                                        incomingCallEvent
                                                                .getCallId(),
                                                        incomingCallEvent,
                                                        toAddress, win.computeTitle());
                                    } catch (TelephonyServiceException t) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.log(Level.FINE, t.getMessage(), t);
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Computer endpoint: do-not-disturb with an unselected caller goes to
                    // voicemail; otherwise a window opens over the current active shell.
                    if (CallWindowHandler.isMyStatusDND(
                            incomingCallEvent.getCommunityId()) && !selected) {
                        TelephonyUtil.divertToVoicemail(
                                incomingCallEvent.getCallId(),
                                incomingCallEvent, null);
                    } else {
                        // Open a call window for the virtual phone
                        DisplayLoop.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                CallWindowHandler.openCallWindow(Display
                                        .getCurrent().getActiveShell(),
                                        incomingCallEvent);
                            }
                        });
                    }
                }
            } else {
                // Window path on the UI thread; the alert preference is read when the Runnable
                // runs.
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // With this preference set, a window is opened only for a computer
                        // endpoint or when there is no endpoint.
                        if (AlertManagerPlugin
                                .getDefault()
                                .getPreferenceStore()
                                .getBoolean("pref_event_9_not_alert_phone") == true) { //$NON-NLS-1$
                            // With the preference on, a phone endpoint gets no window here;
                            // without it, a window always opens.
                            if (endpoint == null || endpoint.isComputer()) {
                                CallWindowHandler
                                        .openCallWindow(Display
                                                .getCurrent()
                                                .getActiveShell(),
                                                incomingCallEvent);
                            }
                        } else {
                            CallWindowHandler.openCallWindow(Display
                                    .getCurrent().getActiveShell(),
                                    incomingCallEvent);
                        }
                    }
                });
            }
        } else {
            // Non-telephone incoming calls open the voice call window.
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {					
                    CallWindowHandler.openVoiceCallWindow(
                            Display.getCurrent().getActiveShell(),
                            incomingCallEvent);
                }
            });
        }
    }

    /**
     * Handle invitation to conference declined.
     * @param callEvent
     */
    public static void handleInvitationDeclined(CallEvent callEvent)
            throws TelephonyServiceException {
        // Only logs the invitee and call; the window is not changed here.
        if (logger.isLoggable(Level.INFO)) {
            String invitee = callEvent.getParticipantId();
            String msg = NLS.bind(Messages.declined_the_invitation, invitee);
            logger.log(Level.INFO, msg);
        }

        if (TLOGGER.isLoggable(Level.FINER)) {
            StringBuilder buf = new StringBuilder();
            buf.append("callId=" + callEvent.getCallId());
            buf.append(",participantId=" + callEvent.getParticipantId());
            TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "handleInvitationDeclined", buf.toString());
        }
    }

    /**
     * Listener type string, the value of TYPE.
     */
    public String getType() {
        return TYPE;
    }

    public static final String TYPE = "callWindow";

    /**
     * Resolves the community's service provider id and returns that provider's first endpoint.
     */
    public EndpointDescriptor getPreferredEndpoint(String communityId) {
        String providerId = TelephonyUtil.getServiceProviderId(null, communityId);
        return EndpointManager.getFirstEndpoint(providerId);
    }

    /**
     * Closes the call's window on the UI thread, forgets the saved incoming event when it has this
     * id, and removes the id from the listener.
     */
    public void invalidateIncomingCall(String callId) {
        final CallWindow cw = CallWindowHandler.getCallWindow(callId);
        if (cw != null) {
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    cw.close();
                }
            });
        }
        if (lastIncomingCall != null
                && lastIncomingCall.getCallId().equals(callId)) {
            lastIncomingCall = null;
        }
        if (callId != null) {
            removeCallId(callId);
        }
    }

    /**
     * Fills call options before a call starts. The conferencing-service provider named below only
     * gets its provider id and, for video calls from a phone device, a rewritten local address.
     * Every other provider gets client credentials and conference options read from Preferences by
     * provider id. Shared settings follow.
     */
    public void initializeCallOptions(CallOptions callOptions,
            final String communityId) {
        String providerId = TelephonyUtil
                .getServiceProviderId(null, communityId);
        Properties props = callOptions.getProperties();

        String cisco = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
        // For that provider, only video calls whose preferred endpoint is a telephone rewrite the
        // expected conference addresses.
        if (cisco.equals(providerId)) {
            EndpointDescriptor ed = EndpointManager.getPreferredEndpoint();
            if (ed != null && ed.isTelephone()
                    && callOptions.isVideoCall()) {

                // If local audio endpoint is telephone, the local address
                // should be the local user's computer address
                // specified in the call options
                List addresses = (List) props
                        .get("ExpectedConferenceAddresses");
                // Only the first address whose participant id equals the local person's contact id
                // is changed; the loop then stops.
                for (int i = 0; i < addresses.size(); i++) {
                    Address a = (Address) addresses.get(i);
                    String parId = a.getParticipantId();
                    Person local = PeopleUtil.getLocalPerson(a.getCommunityId());
                    Person p = local;
                    if (p.getContactId().equals(parId)) {
                        EndpointDescriptor computer = EndpointManager
                                .getComputerEndpoint();
                        String addressUri = null;
                        if (computer != null) {
                            addressUri = computer.getAddressUri();
                        }
                        // Without a computer endpoint address, an address is derived from the
                        // local person; a creation failure is logged at WARNING.
                        if (addressUri == null) {
                            try {
                                addressUri = TelephonyCoreUtil
                                        .createAddressUri(p);
                            } catch (URISyntaxException e) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.WARNING, e.getMessage(), e);
                                }
                            }
                        }
                        a.setAddressUri(addressUri);
                        break;
                    }
                }
            }
            // The provider id is set in both branches; the handleServiceUnavailable scan later
            // matches windows against this value.
            props.setProperty("ServiceProviderId", providerId);
        } else {
            props.setProperty("ServiceProviderId", providerId);
            props.setProperty("ClientId", Preferences.getClientID(providerId));
            props.setProperty("ClientPassword", Preferences.getClientPassword(providerId));
            props.setProperty("Passcode", Preferences.getPasscode(providerId));
            // Stored as the string "true" or "false", since Properties values here are strings.
            props.setProperty("DynamicConference", String.valueOf(Preferences.isDynamicConferenceEnabled(providerId)));
            props.setProperty("ServiceLocations", Preferences.getServiceLocation(providerId));
            // Conference options 1 to 4 are copied by position.
            props.setProperty("ConferenceOption1", Preferences.getOption(1, providerId));
            props.setProperty("ConferenceOption2", Preferences.getOption(2, providerId));
            props.setProperty("ConferenceOption3", Preferences.getOption(3, providerId));
            props.setProperty("ConferenceOption4", Preferences.getOption(4, providerId));
        }

        // Preferences Page: "Always use conferencing service"
        IPreferenceStore pStore = TelephonyUIPlugin.getDefault()
                .getPreferenceStore();
        // When the always-use-conferencing preference is on, the meeting room id is set to "*".
        boolean useConferenceForAllCalls = pStore
                .getBoolean("useConferenceForAllCalls");
        if (useConferenceForAllCalls) {
            logger.fine("useConferenceForAllCalls is true");
            props.put("MeetingRoomId", "*");
        }

        // Pending provider data goes to this call only and is then cleared, so the next call does
        // not reuse it.
        Object elem = TelephonyUtil.getTcspiProviderData();
        if (elem != null) {
            props.put("ProviderData", elem);
            TelephonyUtil.setTcspiProviderData(null);
        }
    }

    /**
     * Creates a random id and records it in the superclass, but not in the private _callId field.
     */
    public String generateCallId() {
        String callId = TelephonyUIPlugin.getRandomId();
        setCallId(callId);
        return callId;
    }
    
    /**
     * Records the id, starts the call with this listener attached, opens a window for it, and for
     * "video" calls also starts the video UI. A null Call opens no window and is returned as is.
     */
    public Call startCall(String callId, Address[] participants, String callType) 
        throws TelephonyServiceException {

        if (TLOGGER.isLoggable(Level.FINER)) {
            StringBuilder buf = new StringBuilder();
            buf.append("callId=" + callId);
            buf.append(",callType=" + callType);
            TLOGGER.logp(java.util.logging.Level.FINER, CNAME, "startCall", buf.toString());
        }
        setCallId(callId);
        Call call = TelephonyCallHandler.startCall(callId, participants, callType, this);
        if (call != null) {
            CallWindowHandler.openCallWindow(null, call, participants);
            if ("video".equals(callType)) {
                CallWindow cw = CallWindowHandler.getCallWindow(call.getId());
                cw.startVideoUI();
            }
        }
        return call;
    }
    
    /**
     * Runs every check and shows every warning that applies, rather than stopping at the first
     * failure. Returns false for no persons, too many participants, mixed communities, or a single
     * person who cannot be called.
     */
    protected boolean doCallChecks(Person[] persons, String callType) {
        boolean retValue = true;
        if (persons.length < 1) {
            retValue = false;
        }
        int max = 0;
        // Comes from _callId, so it is null for listeners built without an id; the provider lookup
        // then gets a null community.
        String communityId = getCommunityId();
        EndpointDescriptor endpointDescriptor = EndpointManager.getPreferredEndpoint();
        if ("video".equals(callType)) {
            String videoServiceProviderId = ServiceProviderUtil.getVideoServiceProviderId(
                    endpointDescriptor);
            max = ServiceProviderUtil.getServiceProvider(videoServiceProviderId, communityId)
                    .getMaximumVideoParticipants();
        } else {
            String audioServiceProviderId = ServiceProviderUtil.getAudioServiceProviderId(
                    endpointDescriptor);
            max = ServiceProviderUtil.getServiceProvider(audioServiceProviderId, communityId)
                    .getMaximumAudioParticipants();
        }
        // The limit counts the local user. Example: limit 4, four persons excluding yourself gives
        // 5 > 4, a warning; four persons including yourself gives 4 > 4, no warning.
        boolean includeYourself = PeopleUtil.isIncludeYourself(persons);
        boolean exceedsMax = includeYourself ? (persons.length > max)
                : (persons.length + 1 > max);
        if (exceedsMax) {
            MessageDialog.openWarning(
                    null,
                    callType.equalsIgnoreCase("video") ? Messages.video_call
                            : Messages.voice_call, NLS.bind(
                            Messages.exceeded_num_participants, String
                                    .valueOf(max)));
            retValue = false;
        }
        if (!TelephonyUtil.isAllFromSameCommunity(persons)) {
            MessageDialog
                    .openInformation(
                            null,
                            callType
                                    .equalsIgnoreCase("video") ? Messages.video_call
                                    : Messages.voice_call,
                            Messages.diff_communities_participants_warning);
            retValue = false;
        }
        // Always warns, but only blocks a one-person call; with several persons the call goes
        // ahead.
        if (!TelephonyUtil.canCallParticipants(persons, callType)) {
            MessageDialog.openInformation(null, Messages.cannot_call_title,
                    Messages.cannot_participate_warning);
            if (persons.length == 1) {
                retValue = false;
            }           
        }
        
        return retValue;
    }

    protected String getCommunityId(Address[] participants, String callType) {
        // Click-to-call uses the telephony community; otherwise the first participant's community;
        // otherwise the superclass decides.
        if ("c2c".equals(callType)) {
            return CommunityAdapter.getTelephonyCommunity().getId();
        }
        if (participants != null && participants.length > 0) {
            return participants[0].getCommunityId();
        }
        return super.getCommunityId(participants, callType);
    }

    /**
     * Acts only while the plugin reports this call as ringing. Termination-type events always stop
     * the ring, a transfer stops it only when taken back to the device, and participant events
     * stop it only when they concern the local participant.
     */
    private void stopIncomingRing(CallEvent event) {
        if (event != null && event.getCallId() != null && TelephonyUIPlugin.getDefault().isRinging(event.getCallId())) {
            boolean stopRing = false;
            String type = event.getEventType();
            if ("callDisconnected".equals(type) ||
                "callTerminated".equals(type) ||
                "incomingCallStale".equals(type) ||
                "incomingCallRedirected".equals(type) ||
                "participantInviteCancelled".equals(type)) {

                // The call is locally terminated
                stopRing = true;
            } else if ("callTransferred".equals(type)) {
                if ("callTransferredToDevice".equals(event.getReason())) {

                    // This is take back to the physical device. Stop the ringing.
                    stopRing = true;
                }
            } else if ("incomingCallAccepted".endsWith(type) ||
                "participantConnected".equals(type) ||
                "participantConnecting".equals(type) ||
                "participantDisconnected".equals(type) ||
                "participantInviteAccepted".equals(type) ||
                "participantInviteDeclined".equals(type) ||
                "participantInviteError".equals(type) ||
                "participantInviteNoResponse".equals(type) ||
                "participantNoAnswer".equals(type) ||
                "participantRemoved".equals(type) ||
                "participantServiceError".equals(type)) {

                // One of these events was triggered by the local participant. Stop the ring
                Call call = CallHandler.getCall(event.getCallId());
                // Without a Call the local participant cannot be found, so the ring goes on.
                if (call != null) {
                    try {
                        Participant localParticipant = call.getLocalParticipant();
                        // Ids are compared ignoring case, as in the connected and disconnected
                        // branches.
                        if (localParticipant != null && localParticipant.getId().equalsIgnoreCase(event.getParticipantId())) {
                            stopRing = true;
                        }
                    }
                    catch (TelephonyServiceException ignore) {
                        // If the local participant cannot be determined, the ring is left running
                        // and only a FINE message is logged.
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Unable to determine the local call participant");
                        }
                    }
                }
            }
            if (stopRing) {
                TelephonyUIPlugin.getDefault().stopIncomingRing(event.getCallId());
            }
        }
    }

    /**
     * Community of the call whose id was given to the String constructor; null when that id is
     * null or no Call is registered for it.
     */
    private String getCommunityId() {
        if (this._callId != null) {
            CallInternal call = (CallInternal)CallHandler.getCall(_callId);
            if (call != null) {
                return call.getCommunityId();
            }
        }
        return null;
    }
}
