package com.ibm.collaboration.realtime.telephony.ui.headset;

import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceListener;
import com.ibm.collaboration.realtime.telephony.device.HeadsetNotifier;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.CListener;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.CallWindowHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Uses headset buttons when active to perform functions. Here's the mapping:
 * 
 * Mute Pressed: Toggle Mute Audio
 * 
 * Talk Pressed: Accept an incoming call otherwise End Call
 * 
 * Hold Pressed: Toggle Hold
 * 
 * Volume Up Pressed: Increases the Speaker volume incrementally (stops at 100%).
 * 
 * Volume Down Pressed: Decreases the Speaker volume incrementally.
 */
public class HeadsetAdapter implements DeviceListener {

	/**
	 * Looked up on the first startListening and kept afterwards. It stays null when no service is
	 * registered, and headset buttons then do nothing.
	 */
	private HeadsetNotifier _headsetNotifier = null;

	private static final Logger _logger = Logger
			.getLogger(HeadsetAdapter.class.getPackage().getName());

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.device.DeviceListener#processDeviceEvent(com.ibm.collaboration.realtime.telephony.device.DeviceEvent)
	 */
	public void processDeviceEvent(DeviceEvent event)
			throws TelephonyServiceException {

		final String eventType = event.getEventType();

		Display display = Display.getDefault();
		// The event is only queued on the SWT UI thread, so the active call is looked up when the
		// runnable runs, not when the button was pressed. Unknown event types are only logged at
		// FINE.
		display.asyncExec(new Runnable() {
			public void run() {

				if ("headsetHoldPressed".equals(eventType)) {
					holdPressed();
				}
				else if ("headsetMutePressed".equals(eventType)) {
					mutePressed();
				}
				else if ("headsetTalkPressed".equals(eventType)) {
					talkPressed();
				}
				else if ("headsetVolumeDownPressed"
						.equals(eventType)) {
					volumeDownPressed();
				}
				else if ("headsetVolumeUpPressed"
						.equals(eventType)) {
					volumeUpPressed();
				}
				else {
					if (_logger.isLoggable(Level.FINE)) {
						_logger.log(Level.FINE, NLS.bind(LogMessages.headsetUnknownEvent, eventType));
					}
				}
			}
		});
	}

	/**
	 * Starts listening for Headset events
	 */
	public void startListening() {

		// make sure we have a headset notifier
		if (_headsetNotifier == null) {
			try {
				// Any Throwable from the lookup is caught, so a missing headset service never
				// stops the caller.
				_headsetNotifier = (HeadsetNotifier) ServiceHub
						.getService(HeadsetNotifier.class.getName());
			}
			catch (Throwable e) {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.fine(LogMessages.headsetNotifierNotFound);
				}
			}

			if (_headsetNotifier == null) {
				return;
			}
		}

		try {
			_headsetNotifier.addListener(this);
		}
		catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Stops listening to headset events
	 */
	public void stopListening() {
		// Does nothing if startListening never obtained a notifier. The reference is kept, so a
		// later start reuses it.
		if (_headsetNotifier != null) {
			try {
				_headsetNotifier.removeListener(this);
			}
			catch (TelephonyServiceException e) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Finds the active call
	 * 
	 * @return the active call if one is found otherwise null
	 */
	private Call findActiveCall() {
		// A missing call is normal when no call is up, so it is logged at FINE only.
		Call call = CallHandler.getActiveCall();
		if (call == null && _logger.isLoggable(Level.FINE)) {
			_logger.fine(LogMessages.headsetNoActiveCall);
		}
		return call;
	}

	/**
	 * Pauses or resumes the active call. If there is a call which is paused
	 * then it will be resumed.
	 */
	private void holdPressed() {

		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(LogMessages.headsetHoldPressed);
		}

		Call call = findActiveCall();
		if (call == null) {
			return;
		}

		try {
			// Toggles based on the call's current paused state.
			if (call.isPaused()) {
				call.resumeCall();
			}
			else {
				call.pauseCall();
			}
		}
		catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Mutes or Un-mutes audio for the active call.
	 */
	private void mutePressed() {

		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(LogMessages.headsetMutePressed);
		}

		Call call = findActiveCall();
		if (call == null) {
			return;
		}

		try {
			Participant localParticipant = call.getLocalParticipant();
			if (localParticipant.isAudioMuted()) {
				localParticipant.unmuteAudio();
			}
			else {
				localParticipant.muteAudio();
			}
		}
		catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Ends the given call if it is still running, otherwise closes its window.
	 */
	protected void handleLeaveCall(String callId) {

		CallWindow callWindow = CallWindowHandler.getCallWindow(callId);

		// Only a call that is still known and not ended is ended. Any other case just closes the
		// window.
		if ((CallHandler.getCall(callId) != null)
				&& !CallHandler.getCall(callId).isEnded()) {

			// end the call
			boolean isModerator = TelephonyUtil.isModerator(callId);

			try {
				// Whether the user is moderator decides the flag passed to endCall.
				if (isModerator) {
					TelephonyCallHandler.endCall(callId, true);
				}
				else {
					TelephonyCallHandler.endCall(callId, false);
				}

				// If endCall throws, this line is skipped and the failure is ignored, but the
				// close check below still runs.
				callWindow.setConnected(false);

			}
			catch (TelephonyServiceException ex) {

			}

			final IPreferenceStore store = TelephonyUIPlugin.getDefault()
					.getPreferenceStore();
			// After ending the call, the window closes only when the "closeWindow2" preference is
			// set.
			if (store.getBoolean("closeWindow2")) {
				callWindow.close();
			}
		}
		else {

			// close window in case it's still open.
			callWindow.close();
		}
	}

	/**
	 * Accepts an incoming call or ends the active call on Talk pressed.
	 */
	private void talkPressed() {

		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(LogMessages.headsetTalkPressed);
		}

		// see if there is an incoming call active
		IncomingCallEvent incomingCallEvent = CListener.getInstance()
				.getLastIncomingCall();

		// see if there is an active call
		Call activeCall = CallHandler.getActiveCall();
		String activeCallId = (activeCall == null) ? null : activeCall.getId();
		String incomingCallId = (incomingCallEvent == null) ? null
				: incomingCallEvent.getCallId();

		// check for an incoming call
		if ((incomingCallId != null) && !incomingCallId.equals(activeCallId)) {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine(NLS.bind(LogMessages.headsetAcceptingCall, incomingCallId));
			}
			CallWindow callWindow = CallWindowHandler
					.getCallWindow(incomingCallId);
			// Accepts the call on the device the call window already reports as in use.
			callWindow.acceptCall(callWindow.getDeviceInUse());
		}

		// check for an active call
		else if (activeCallId != null) {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine(NLS.bind(LogMessages.headsetEndingCall, activeCallId));
			}
			handleLeaveCall(activeCallId);
		}

		else {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine(LogMessages.headsetNoActiveCall);
			}
		}

	}

	/**
	 * Decreases the volume incrementally
	 */
	private void volumeDownPressed() {

		Call call = findActiveCall();
		if (call == null) {
			return;
		}

		try {
			double spkVolume = TelephonyCallHandler
					.getAudioVideoDeviceController().getSpeakerVolume();
			// Each press multiplies by about 0.9, so the volume shrinks toward zero but has no
			// lower clamp: 0.5 → 0.45 → 0.405. The float literal widens to a value slightly under
			// 0.9.
			spkVolume *= 0.90f;

			TelephonyCallHandler.getAudioVideoDeviceController()
					.setSpeakerVolume(spkVolume);
		}
		catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Increases the volume incrementally
	 */
	private void volumeUpPressed() {

		Call call = findActiveCall();
		if (call == null) {
			return;
		}

		try {
			double spkVolume = TelephonyCallHandler
					.getAudioVideoDeviceController().getSpeakerVolume();
			spkVolume *= 1.10f;
			// Each press multiplies by about 1.1, capped at 1.0: 0.95 → 1.045 → 1.0. Because the
			// step is a multiplication, a volume of 0 stays at 0.
			spkVolume = Math.min(1.0, spkVolume);

			TelephonyCallHandler.getAudioVideoDeviceController()
					.setSpeakerVolume(spkVolume);
		}
		catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

}
