/*
 * Gives call service providers a common base. Listener registration goes to a ListenerManager.
 * Subclasses can queue tasks onto one daemon thread per provider instance. Each optional operation
 * throws UnsupportedCapabilityException naming the operation, so a subclass overrides only what it
 * supports. The core methods of the interface (initialize, destroy, startCall, endCall,
 * isCapabilitySupported, isServiceAvailable) are left to subclasses.
 */
package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the call service providers: keeps the listeners, dispatches events on a thread of its
 * own, and answers the operations a provider does not offer with UnsupportedCapabilityException.
 */
public abstract class AbstractCallServiceProvider implements CallServiceProvider {

	/**
	 * Protected, so subclasses can reach the registered listeners when they fire events.
	 */
	protected ListenerManager _listenerManager = new ListenerManager();

	/**
	 * A single-thread executor runs tasks one at a time in the order they were submitted, so
	 * listeners see events in dispatch order. The thread is a daemon so that an idle dispatcher
	 * does not keep the JVM alive. getClass() gives the runtime subclass, so a subclass named
	 * SipProvider gets the thread "SipProvider dispatcher".
	 */
	private final ExecutorService _dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, getClass().getSimpleName() + " dispatcher"); //$NON-NLS-1$
		t.setDaemon(true);
		return t;
	});

	public void addListener(CallListener listener) throws TelephonyServiceException {
		_listenerManager.addListener(listener);
	}

	public void removeListener(CallListener listener) throws TelephonyServiceException {
		_listenerManager.removeListener(listener);
	}

	/** Runs the task on the provider's dispatch thread, in the order the tasks were given. */
	protected void dispatch(Runnable task) {
		// Returns at once without waiting for the task. A task that throws does not stop later
		// tasks, because the executor replaces its worker thread.
		_dispatcher.execute(task);
	}

	/** The base provider has no capabilities of a call to tell its listeners of. */
	public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException {
	}

	/** Commands a provider does not know are unsupported. */
	public Object executeCommand(String command, Object option, CallId callId, String participantId) throws TelephonyServiceException {
		// The message is the unsupported_capability text, a colon and the command, so a caller can
		// tell from the part after the colon which command was refused.
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + command); //$NON-NLS-1$
	}

	public void disconnectCall(CallId callId) throws TelephonyServiceException {
		// Every refusal below has the same form, with the method's name after the colon, for
		// example ending in ":disconnectCall".
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "disconnectCall"); //$NON-NLS-1$
	}

	public void lockCall(CallId callId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "lockCall"); //$NON-NLS-1$
	}

	public void unlockCall(CallId callId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "unlockCall"); //$NON-NLS-1$
	}

	public void silenceParticipant(CallId callId, String s) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "silenceParticipant"); //$NON-NLS-1$
	}

	public void alternateCall(CallId alternateId, CallId holdId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "alternateCall"); //$NON-NLS-1$
	}

	/**
	 * Even this query throws instead of returning an empty list, so callers must catch the
	 * exception or check the capability first.
	 */
	public List<CallId> getMergeableCalls(CallId activeId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "getMergeableCalls"); //$NON-NLS-1$
	}

	public void mergeCalls(CallId activeId, CallId newId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "mergeCalls"); //$NON-NLS-1$
	}

	public void transferCall(CallId source, Address target) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "transferCall"); //$NON-NLS-1$
	}

	public void redirectIncomingCall(String source, Address target) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "redirectIncomingCall"); //$NON-NLS-1$
	}

	public void setPreferredEndpoint(EndpointDescriptor endpoint, EndpointDescriptor remote, boolean audioOut) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "setPreferredEndpoint"); //$NON-NLS-1$
	}

	public void saveEndpoints(List endpoints) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "saveEndpoints"); //$NON-NLS-1$
	}

	public void requestProviderProperties(String s) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "requestProviderProperties"); //$NON-NLS-1$
	}

	public void playAudioFile(String filePath) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "playAudioFile"); //$NON-NLS-1$
	}
	/**
	 * The incoming-call operations refuse as well, so a provider that takes incoming calls must
	 * override the ones it uses.
	 */
	public CallId acceptIncomingCall(String callKey) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "acceptIncomingCall"); //$NON-NLS-1$
	}

	public CallId connectIncomingCall(String callKey, CallOptions options) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "connectIncomingCall"); //$NON-NLS-1$
	}

	public CallId getCallId(String callKey) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":" + "getCallId"); //$NON-NLS-1$
	}

}
