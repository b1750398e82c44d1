/*
 * Keeps one registrar binding alive on the softphone's shared timer. The constructor sends the
 * first REGISTER synchronously and only then starts the refresh and keep-alive tasks; each refresh
 * reschedules itself, at nine tenths of the expiry on success or after RETRY_SECONDS on failure.
 * The registered and cancelled flags are guarded by the object's lock, while network sends happen
 * outside it; cancel stops all future tasks, and processIOException turns a broken connection into
 * an immediate unregistered event and a later retry.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.SipException;

/**
 * One registration of the softphone with a SIP registrar: REGISTER now (a failure is thrown) and
 * again before it expires, keep-alives when asked for, PHONE_REGISTERED or PHONE_UNREGISTERED events to the
 * softphone's listeners, and a REGISTER with expires 0 when cancelled.
 */
class Registration {

	private static final String CNAME = Registration.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;

	/** Seconds to wait before registering again after a failure. */
	private static final int RETRY_SECONDS = 30;

	/** The reg-id of the Contact (RFC 5626). */
	private static final String REGISTRATION_ID = "1"; //$NON-NLS-1$

	private final SIPSoftphone softphone;
	private final String authenticationId;
	private final String password;
	private final String authorizationId;
	private final String proxyUserName;
	private final String proxyAddress;
	private final int expires;
	private final int keepAliveTimeout;
	private final String route;

	private TimerTask registerTask = null;
	private TimerTask keepAliveTask = null;
	private boolean registered = false;
	private boolean cancelled = false;

	Registration(SIPSoftphone softphone, String authenticationId, String password, String authorizationId,
			String proxyUserName, String proxyAddress, int expires, int keepAliveTimeout, String route) throws SipException {
		this.softphone = softphone;
		this.authenticationId = authenticationId;
		this.password = password;
		this.authorizationId = authorizationId;
		this.proxyUserName = proxyUserName;
		this.proxyAddress = proxyAddress;
		this.expires = expires;
		this.keepAliveTimeout = keepAliveTimeout;
		this.route = route;
		// the first REGISTER is sent at once: its failure is the caller's
		try {
			softphone.sendRegister(authenticationId, password, authorizationId, proxyUserName, proxyAddress, expires, null, REGISTRATION_ID);
		} catch (Exception e) {
			// On failure the constructor throws before any event is dispatched or any task
			// scheduled, so a failed registration leaves nothing running.
			throw new SipException(e.getMessage(), e);
		}
		registered = true;
		softphone.dispatch(new SoftphoneEvent(SoftphoneEvent.PHONE_REGISTERED, "", proxyUserName, proxyAddress, proxyUserName, "")); //$NON-NLS-1$ //$NON-NLS-2$
		// With expires 3600 the refresh runs after 3240 seconds; max keeps at least 1 second when
		// expires * 9 / 10 is 0, as for expires 1.
		scheduleRegister(Math.max(1, expires * 9 / 10));
		if (keepAliveTimeout > 0) {
			keepAliveTask = new TimerTask() {
				public void run() {
					try {
						Registration.this.softphone.sendKeepAlive(Registration.this.proxyAddress);
					} catch (Exception e) {
						LOGGER.logp(Level.FINE, CNAME, "keepAlive", e.toString(), e); //$NON-NLS-1$
					}
				}
			};
			// The long factor keeps the milliseconds from overflowing int; keep-alives repeat
			// every keepAliveTimeout seconds, and their failures are only logged, leaving
			// registered unchanged.
			softphone.getTimer().schedule(keepAliveTask, keepAliveTimeout * 1000L, keepAliveTimeout * 1000L);
		}
	}

	String getProxyUserName() {
		return proxyUserName;
	}

	String getProxyAddress() {
		return proxyAddress;
	}

	/**
	 * Cancels any pending refresh so at most one is queued, and does nothing once cancel has run.
	 */
	private synchronized void scheduleRegister(long delaySeconds) {
		if (cancelled) {
			return;
		}
		if (registerTask != null) {
			registerTask.cancel();
		}
		registerTask = new TimerTask() {
			public void run() {
				register();
			}
		};
		softphone.getTimer().schedule(registerTask, delaySeconds * 1000L);
	}

	private void register() {
		boolean ok = false;
		try {
			// Sent without holding the lock, so a slow registrar does not block cancel or
			// processIOException.
			softphone.sendRegister(authenticationId, password, authorizationId, proxyUserName, proxyAddress, expires, null, REGISTRATION_ID);
			ok = true;
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, CNAME, "register", e.toString()); //$NON-NLS-1$
			LOGGER.logp(Level.FINE, CNAME, "register", e.toString(), e); //$NON-NLS-1$
		}
		synchronized (this) {
			// A cancel that arrived during the send wins: no event is dispatched and nothing is
			// rescheduled.
			if (cancelled) {
				return;
			}
			registered = ok;
		}
		// Dispatched after every refresh, so listeners see PHONE_REGISTERED again on each success,
		// not only on changes.
		softphone.dispatch(new SoftphoneEvent(ok ? SoftphoneEvent.PHONE_REGISTERED : SoftphoneEvent.PHONE_UNREGISTERED,
				"", proxyUserName, proxyAddress, proxyUserName, "")); //$NON-NLS-1$ //$NON-NLS-2$
		// register again at nine tenths of the expiry time, or retry a failed one
		scheduleRegister(ok ? Math.max(1, expires * 9 / 10) : RETRY_SECONDS);
	}

	/** Stops registering and removes the binding from the registrar. */
	void cancel() {
		boolean wasRegistered;
		synchronized (this) {
			cancelled = true;
			wasRegistered = registered;
			registered = false;
			if (registerTask != null) {
				registerTask.cancel();
			}
			if (keepAliveTask != null) {
				keepAliveTask.cancel();
			}
		}
		// Only a binding whose last REGISTER succeeded is removed; after a failed refresh or a
		// broken connection no expires-0 REGISTER is sent, and a failure to send it is only
		// logged.
		if (wasRegistered) {
			try {
				softphone.sendRegister(authenticationId, password, authorizationId, proxyUserName, proxyAddress, 0, null, REGISTRATION_ID);
			} catch (Exception e) {
				LOGGER.logp(Level.FINE, CNAME, "cancel", e.toString(), e); //$NON-NLS-1$
			}
		}
	}

	/** The connection to the registrar broke: tell the listeners, and register again later. */
	void processIOException() {
		synchronized (this) {
			// Repeated I/O errors give one PHONE_UNREGISTERED event, since the first clears
			// registered until a refresh succeeds.
			if (cancelled || !registered) {
				return;
			}
			registered = false;
			if (registerTask != null) {
				registerTask.cancel();
			}
		}
		softphone.dispatch(new SoftphoneEvent(SoftphoneEvent.PHONE_UNREGISTERED, "", proxyUserName, proxyAddress, proxyUserName, "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Called outside the lock; scheduleRegister checks cancelled again, so a cancel in between
		// stops the retry.
		scheduleRegister(RETRY_SECONDS);
	}

	public String toString() {
		return "Registration[" + proxyUserName + " at " + proxyAddress + " expires=" + expires //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " keepAlive=" + keepAliveTimeout + " route=" + route + " registered=" + registered + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
