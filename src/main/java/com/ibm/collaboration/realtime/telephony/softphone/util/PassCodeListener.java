/*
 * Dials a conference passcode as DTMF tones once a softphone call is connected. Each listener
 * instance is bound to one call id and registers itself with the call manager. A
 * participantConnected event looks up the call and the participant's passcode, and either that
 * event or a later callReady sends it. The attempt flag, checked under a lock on the call id,
 * keeps it to one send, and callTerminated unregisters the listener. The static helpers find the
 * passcode in contact data and dial it, or show a dialog when it cannot be dialled.
 */
package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.storage.ContactMgr;
import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Messages;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class PassCodeListener implements CallListener {

	private static final String CNAME       = PassCodeListener.class.getName();
	private static final Logger LOGGER      = Activator.LOGGER;

	/**
	 * State shared between event callbacks. call and passcode are filled lazily on
	 * participantConnected. sipCallLegReady becomes true at construction for a non-computer
	 * endpoint, or when a callReady event carries a SIP ACK.
	 */
	String                      callId      = null;
	Call                        call        = null;
	String                      passcode    = null;
	boolean                     sipCallLegReady = false;

	/**
	 * Cleared after the passcode is sent, or when a participant arrives by call transfer, so no
	 * later event dials it again.
	 */
	boolean                     attempt     = true;

	/**
	 * Registration happens here, and only a callTerminated event for this call id removes the
	 * listener again.
	 */
	public PassCodeListener(String callId, CallOptions callOptions) throws TelephonyServiceException {
		this.callId = callId;
		EndpointDescriptor endpoint = ServiceUtil.findEndpoint(null, callId, callOptions);
		if (null != endpoint && !endpoint.isComputer()) {
			this.sipCallLegReady = true;
		}

		CallFactory.getInstance().createCallManager().addListener(this);
	}

	public void processCallEvent(CallEvent callEvent) throws TelephonyServiceException {
		final String callId = callEvent.getCallId();
		final String eventType = callEvent.getEventType();
		final String participantId = callEvent.getParticipantId();
		final String reason = callEvent.getReason();
		final Object providerData = callEvent.getProviderData();

		// Only events for this listener's call id are handled; a null id is skipped.
		if (null != callId && callId.equals(this.callId)) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "processCallEvent",
				        "callId=" + this.callId + " eventType=" + eventType + " participantId=" + participantId + " reason=" + reason + " providerData=" + providerData);
			}

			if ("callReady".equals(eventType)) {
				String _providerData = (providerData != null) ? providerData.toString() : "";
				// Provider data containing both "ACK " and "SIP/2.0" marks the SIP leg as ready
				// for tones.
				if (_providerData.contains("ACK ") && _providerData.contains("SIP/2.0")) {
					this.sipCallLegReady = true;
				}
				// Both branches lock the same callId string, so checking and clearing attempt is
				// atomic. The lock is held through sendPasscode, which sleeps at least two
				// seconds, so the other branch waits.
				synchronized (this.callId) {
					// Unlike participantConnected, this branch does not check sipCallLegReady. It
					// sends nothing until a participantConnected event has supplied both call and
					// passcode.
					if (attempt && call != null && passcode != null) {
						if (LOGGER.isLoggable(Level.FINE)) {
							StringBuffer buf = new StringBuffer();
							String passCode = (passcode != null) ? passcode.replaceAll(".", "*") : null;
							buf.append("sending passcode=").append(passCode);
							buf.append(" callId=").append(this.callId);
							buf.append(" eventType=").append(eventType);
							buf.append(" participantId=").append(participantId);
							buf.append(" reason=").append(reason);
							buf.append(" providerData=").append(providerData);
							LOGGER.logp(Level.FINE, CNAME, "processCallEvent", buf.toString());
						}
						sendPasscode(call, passcode);
						attempt = false;
					}
				}
			} else if ("participantConnected".equals(eventType)) {

				if (call == null) {
					call = CallFactory.getInstance().createCallManager().getCall(this.callId);
				}
				// A null passcode is looked up again on each later participantConnected event.
				if (passcode == null) {
					passcode = PassCodeListener.getPasscode(call, participantId);
				}

				synchronized (this.callId) {
					// A participant reached by transfer gets no passcode, and no later event will
					// send one.
					if (reason != null && reason.equalsIgnoreCase("callTransferred")) {
						attempt = false;
					}
					if (attempt && sipCallLegReady && call != null && passcode != null) {
						if (LOGGER.isLoggable(Level.FINE)) {
							StringBuffer buf = new StringBuffer();
							String passCode = (passcode != null) ? passcode.replaceAll(".", "*") : null;
							buf.append("sending passcode=").append(passCode);
							buf.append(" callId=").append(this.callId);
							buf.append(" eventType=").append(eventType);
							buf.append(" participantId=").append(participantId);
							buf.append(" reason=").append(reason);
							buf.append(" providerData=").append(callEvent.getProviderData());
							LOGGER.logp(Level.FINE, CNAME, "processCallEvent", buf.toString());
						}
						sendPasscode(call, passcode);
						attempt = false;
					}
				}
			} else if ("callTerminated".equals(eventType)) {
				CallFactory.getInstance().createCallManager().removeListener(this);
			}

		}
	}

	/**
	 * The community is the call's communityId property, or the default community when the call has
	 * no option properties; a property set without communityId gives a null community. For a
	 * telephone-number person, the result is the passcode of the first phone number, with an empty
	 * passcode treated as none. For any other person, it is the directory Extension attribute. Any
	 * failure, such as a null call or person, is logged at FINE and null is returned.
	 */
	public static String getPasscode(Call call, String participantId) {
		String passCode = null;
		try {
			Properties callProperties = (call.getCallOptions() != null) ? call.getCallOptions().getProperties() : null;
			final String defaultCommunity = (callProperties != null) ? callProperties.getProperty("communityId") : CommunityUtil.getDefaultCommunity().getId();
			PersonInternal person = PeopleUtil.getPerson(participantId, defaultCommunity);
			if (person.isTelephoneNumber()) {
				PhoneNumber[] phoneNumbers = ContactMgr.getInstance().getPhoneNumbers(person);
				if (phoneNumbers != null && phoneNumbers.length > 0) {
					PhoneNumber phoneNumber = phoneNumbers[0];
					String pc = phoneNumber.getPasscode();
					if (LOGGER.isLoggable(Level.FINE)) {
						String passCodeAsStr = (pc != null) ? pc.replaceAll(".", "*") : null;
						StringBuffer buf = new StringBuffer();
						buf.append("callId=").append(call.getId());
						buf.append(" participantId=").append(participantId);
						buf.append(" person=").append(person.getName());
						buf.append(" phoneNumber=").append(phoneNumber);
						buf.append(" passCode=").append(passCodeAsStr);
						LOGGER.logp(Level.FINE, CNAME, "getPasscode", buf.toString());
					}
					if (pc != null && pc.length() > 0) {
						passCode = pc;
					}
				}
			} else {
				DirectoryInfo info = person.getDirectoryInfo();
				if (info != null && info.hasAttributes()) {
					String ext = (String) info.get("Extension");
					passCode = ext;
					if (LOGGER.isLoggable(Level.FINE)) {
						StringBuffer buf = new StringBuffer();
						buf.append("callId=").append(call.getId());
						buf.append(" participantId=").append(participantId);
						buf.append(" person=").append(person.getName());
						buf.append(" extension=").append(ext);
						LOGGER.logp(Level.FINE, CNAME, "getPasscode", buf.toString());
					}
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "getPasscode", t.getMessage(), t);
		}
		return passCode;
	}

	/**
	 * Dials only when the call's endpoint is a computer. With no passcode, no call or any other
	 * endpoint, an information dialog is queued instead. Any error, including a character parseInt
	 * rejects, stops dialling and is logged at FINE; digits already sent stay sent.
	 */
	public static void sendPasscode(Call call, final String passCode) {
		try {
			EndpointDescriptor endpoint = (call != null) ? call.getEndpoint() : null;
			if (passCode != null && endpoint != null && endpoint.isComputer()) {
				if (LOGGER.isLoggable(Level.FINE)) {
					String passCodeAsStr = (passCode != null) ? passCode.replaceAll(".", "*") : null;
					StringBuffer buf = new StringBuffer();
					buf.append("callId=").append(call.getId());
					buf.append(" passCode=").append(passCodeAsStr);
					LOGGER.logp(Level.FINE, CNAME, "sendPasscode", buf.toString());
				}

				// ',' 'p' 'P' = pause of two seconds
				// '*' = DTMF event 10, '#' = DTMF event 11

				char[] dialString = passCode.toCharArray();
				// Waits two seconds before the first tone. Example: "12,#" sends 1 and 2 with 250
				// ms after each, pauses two seconds, then sends event 11 for '#'.
				Thread.sleep(2000);
				for (int i = 0; i < dialString.length; i++) {
					int b = -1;
					if (dialString[i] == '*')
						b = 10;
					else if (dialString[i] == '#')
						b = 11;
					else if (dialString[i] == ',' || dialString[i] == 'p' || dialString[i] == 'P')
						Thread.sleep(2000);
					else
						b = Integer.parseInt(String.valueOf(dialString[i]));
					if (b != -1) {
						call.sendDtmfEvent(b);
						Thread.sleep(250);
					}
				}
			} else {
				// SWT dialogs must open on the display thread, so the dialog is posted
				// asynchronously rather than shown from the event callback.
				final String msg = NLS.bind(Messages.dlg_passcode_problem_msg, passCode);
				DisplayLoop.getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.dlg_passcode_problem_title, msg);
					}
				});

			}
		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "sendPasscode", t.getMessage(), t);
		}
	}

}
