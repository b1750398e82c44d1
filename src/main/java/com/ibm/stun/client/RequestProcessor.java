/*
 * Each transmit() counts a transmission, arms the timer and sends; timer() either transmits again
 * or, once the count reaches MAX_TRANSMISSIONS, ends the transaction. The first of
 * responseReceived(), the timeout in timer() and stop() sets _done under the lock. The others then
 * do nothing, so the listener hears at most once.
 */
package com.ibm.stun.client;

import com.ibm.stun.messages.MessageClass;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.StunTimerTask;
import com.ibm.stun.utils.StunTimer;

/**
 * Sends one request and waits for its response (RFC 5389 section 7.2.1). Over UDP the request is
 * retransmitted up to 7 times, the interval doubling from 100 ms up to 1.6 s; after the last one,
 * or after the same total time on a stream, the request has timed out and getResponse() is null.
 */
public class RequestProcessor extends StunTimerTask {
	private static final int INITIAL_RTO = 100;
	private static final int MAX_RTO = 1600;
	private static final int MAX_TRANSMISSIONS = 7;
	private static final int STREAM_TIMEOUT = 7900;

	private final BaseStunClientConnection _connection;
	private final StunRequest _request;
	private final RequestProcessorListener _listener;
	private StunResponse _response;
	private int _transmissions = 0;
	private int _rto = INITIAL_RTO;
	private boolean _done = false;
	private boolean _canceled = false;

	public RequestProcessor(BaseStunClientConnection connection, StunRequest request, RequestProcessorListener listener) {
		_connection = connection;
		_request = request;
		_listener = listener;
	}

	/** Sends after the delay in milliseconds (0: now) and returns at once. */
	public void sendAsynchronous(int delay) {
		// Registered before the first send, so the request is already pending by the time a
		// response can arrive.
		_connection.addPendingRequest(this);
		if (delay > 0) {
			// A delayed send goes through timer(), which sees zero transmissions and calls
			// transmit().
			StunTimer.instance().schedule(this, delay);
		} else {
			transmit();
		}
	}

	private synchronized void transmit() {
		if (_done) {
			return;
		}
		_transmissions++;
		if (_connection.isStream()) {
			StunTimer.instance().schedule(this, STREAM_TIMEOUT);
			// On a stream the count jumps to the limit, so the single transmission is followed
			// only by the timeout.
			_transmissions = MAX_TRANSMISSIONS;
		} else {
			StunTimer.instance().schedule(this, _rto);
			// Over UDP, transmissions go out at 0, 100, 300, 700, 1500, 3100 and 4700 ms, with the
			// interval capped at 1600 ms; the timeout fires 1600 ms after the seventh.
			_rto = Math.min(_rto * 2, MAX_RTO);
		}
		// After cancelRetransmissions() the timer keeps running and counting, but nothing more is
		// sent.
		if (!_canceled) {
			_connection.send(_request.encode());
		}
	}

	@Override
	public void timer() {
		if (_transmissions < MAX_TRANSMISSIONS) {
			transmit();
			return;
		}
		synchronized (this) {
			if (_done) {
				return;
			}
			_done = true;
		}
		_connection.removePendingRequest(this);
		// A canceled request that times out ends without telling the listener, and getResponse()
		// stays null.
		if (!_canceled) {
			_listener.requestProcessorDone(this);
		}
	}

	/**
	 * Cancels as RFC 5245 section 7.2.1.4 does: no more retransmissions and a timeout is no
	 * failure, but a response within the transaction's time still reaches the listener.
	 */
	public synchronized void cancelRetransmissions() {
		_canceled = true;
	}

	/** Ends the transaction without telling the listener. */
	public void stop() {
		synchronized (this) {
			_done = true;
		}
		cancel();
		_connection.removePendingRequest(this);
	}

	public void responseReceived(StunResponse response) {
		synchronized (this) {
			if (_done) {
				return;
			}
			_done = true;
			_response = response;
		}
		// Stops the pending retransmission or timeout timer; the listener is then called outside
		// the lock.
		cancel();
		_listener.requestProcessorDone(this);
	}

	public boolean isOkResponse() {
		// False on timeout, since _response is then null.
		return _response != null && _response.getType().getMessageClass() == MessageClass.SUCCSESS_RESPONSE;
	}

	public StunResponse getResponse() {
		return _response;
	}

	public StunRequest getRequest() {
		return _request;
	}
}
