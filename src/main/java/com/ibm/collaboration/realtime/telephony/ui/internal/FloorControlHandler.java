/*
 * Decides which moderator actions may be offered for a participant, and performs them on the call
 * found by id through CallHandler. Each can-method requires the local user to be moderator of that
 * call, plus per-action participant and call state. The action methods do not check these
 * conditions themselves; they look the call and participant up again and log
 * TelephonyServiceException at WARNING rather than throwing. The only state held is a static
 * logger named after the package, so one instance can serve several calls.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Moderator actions on the participants of a call.
 */
public class FloorControlHandler {
	private static final Logger _logger = Logger.getLogger(FloorControlHandler.class.getPackage().getName());

	public boolean canDisconnectParticipant(ParticipantInternal participant, String callId) {
		// Only a connected, not disconnected, remote participant qualifies, and the moderator
		// check runs last.
		if (participant != null && !participant.isDisconnected() && participant.isConnected() && !participant.isLocalUser()) {
			if (TelephonyUtil.isModerator(callId))
				return true;
		}
		return false;
	}

	public boolean canReinviteParticipant(ParticipantInternal participant, String callId) {

		// The FINE trace evaluates each condition of the test below separately, so a log shows
		// which one blocked the reinvite; it has no effect on the result.
		if (_logger.isLoggable(Level.FINE)) {
			StringBuffer sb = new StringBuffer();
			boolean isParticipantNull = participant == null;
			boolean isCallNull = CallHandler.getCall(callId) == null;
			boolean isCallLocked = !isCallNull && CallHandler.getCall(callId).isLocked();
			boolean exceedsMaxParticipants = TelephonyUtil.exceedsMaxParticipants(callId, 1);
			boolean isCallPaused = !isCallNull && CallHandler.getCall(callId).isPaused();
			boolean isModerator = TelephonyUtil.isModerator(callId);
			sb.append("canReinviteParticipant: isParticipantNull=").append(isParticipantNull).append(",isCallNull=").append(isCallNull).append(
					",isCallLocked=").append(isCallLocked).append(",exceedsMaxParticipants=").append(exceedsMaxParticipants).append(
					",isPaused=").append(isCallPaused).append(",isModerator=").append(isModerator);
			if (participant != null) {
				boolean canCall = TelephonyUtil.canCall(participant.getPerson(), CallHandler.getCallType(callId));
				boolean isActive = participant.isActive();
				boolean isLocalUser = participant.isLocalUser();
				sb.append(",canCall=").append(canCall).append(",isActive=").append(isActive).append(",isLocalUser=").append(isLocalUser);
			}
			_logger.log(Level.FINE, sb.toString());
		}
		// Reinvite needs an inactive remote participant that the local user can call with this
		// call type. The call must exist, be neither locked nor paused, and have room for one more
		// participant.
		if (participant != null &&
				CallHandler.getCall(callId) != null && !CallHandler.getCall(callId).isLocked() && !TelephonyUtil.exceedsMaxParticipants(callId, 1)
				&& TelephonyUtil.canCall(participant.getPerson(), CallHandler.getCallType(callId)) && !participant.isActive() &&
				!participant.isLocalUser() && !CallHandler.getCall(callId).isPaused())
		{
			if (TelephonyUtil.isModerator(callId))
				return true;
		}
		return false;
	}

	public boolean canMuteParticipant(ParticipantInternal participant, String callId) {
		// Mute is offered only when the participant is neither self-muted nor moderator-muted and
		// the call advertises the muteParticipant capability.
		if (participant != null && !participant.isMutedByModerator() && !participant.isMuted() && participant.isConnected() && !participant.isDisconnected()
				&& CallHandler.getCall(callId) != null && CallHandler.getCall(callId).isCapabilitySupported("muteParticipant") && !participant.isLocalUser()) {
			if (TelephonyUtil.isModerator(callId))
				return true;
		}
		return false;
	}

	public boolean canUnmuteParticipant(ParticipantInternal participant, String callId) {
		if (participant == null) {
			return false;
		}
		if (CallHandler.getCall(callId) == null || !CallHandler.getCall(callId).isCapabilitySupported("muteParticipant")) {
			return false;
		}
		if (participant.isLocalUser()) {
			return false;
		}
		// Tracing the flags: moderator-muted yields true whatever isMuted says. Muted but not
		// moderator-muted yields false, because local users have already returned, and neither
		// flag yields false. So only moderator-muted participants can be unmuted here.
		boolean isMuteEnabled = false;
		if (participant.isMutedByModerator()) {
			isMuteEnabled = true;
		}
		if (participant.isMuted()) {
			if (!isMuteEnabled && !participant.isLocalUser()) {
				isMuteEnabled = false;
			} else
				isMuteEnabled = true;
		}

		if (isMuteEnabled && participant.isConnected() && !participant.isDisconnected()){
			if (TelephonyUtil.isModerator(callId)){
				return true;
			}
		}
		return false;
	}

	public boolean canAdjustParticipantVolume(ParticipantInternal participant, String callId) {
		// Needs the setParticipantVolume capability as well as a connected participant and
		// moderator rights.
		if (participant != null && participant.isConnected() && !participant.isDisconnected() && CallHandler.getCall(callId) != null && CallHandler.getCall(callId).isCapabilitySupported("setParticipantVolume")
				&& TelephonyUtil.isModerator(callId)){
			return true;
		}
		return false;
	}

	public void disconnectParticipant(ParticipantInternal participant, String callId) {
		try {
			// Removes by participant id; a failure from the service is logged, not reported to the
			// caller.
			CallHandler.getCall(callId).removeParticipant(participant.getId());
		} catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	public void reinviteParticipant(ParticipantInternal participant, String callId) {
		List<Address> addresses = new ArrayList<Address>();
		// Builds a fresh one-element address list from the participant's person and passes an
		// empty string as the third argument.
		addresses.add(TelephonyUtil.createAddressForPerson(participant.getPerson()));
		CallHandler.addParticipants(callId, addresses, "");
	}

	public void muteParticipant(ParticipantInternal participant, String callId) {
		// Mute the remote participant
		try {
			CallHandler.getCall(callId).getParticipant(participant.getId()).mute();
		} catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	public void unmuteParticipant(ParticipantInternal participant, String callId) {
		try {
			CallHandler.getCall(callId).getParticipant(participant.getId()).unmute();
		} catch (TelephonyServiceException e) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the dialog to keep: the one passed in when its shell is still open (it only gets
	 * focus), otherwise a newly created dialog. If looking up the participant throws, the argument
	 * is returned unchanged, and it may be null or disposed.
	 */
	public AdjustSndDialog adjustParticipantVolume(ParticipantInternal participant, String callId, Shell parent,
			AdjustSndDialog adjustSndDialog) {
		Shell shell;
		if (adjustSndDialog != null && adjustSndDialog.getShell() != null && !adjustSndDialog.getShell().isDisposed()) {
			// focus the already open volume control window
			adjustSndDialog.getShell().setFocus();
		}  else {
			try {
				// Without a parent, the active shell of the current thread's display is used, so
				// this branch depends on running on the UI thread.
				if (parent == null)
					shell = Display.getCurrent().getActiveShell();
				else
					shell = parent;
				adjustSndDialog = new AdjustSndDialog(shell,
						CallHandler.getCall(callId).getParticipant(participant.getId()));
			} catch (TelephonyServiceException e) {
				if (_logger.isLoggable(Level.WARNING)) {
					_logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
		return adjustSndDialog;
	}

}
