/*
 * Runs on the shared StunTimer. The constructor schedules the first run one period ahead, and each
 * timer() sends a request through a new RequestProcessor and then schedules itself again.
 */
package com.ibm.stun.client;

import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;

/**
 * Sends a fresh request from createRequest() every period until stopped; used to keep TURN
 * allocations and permissions alive.
 */
public abstract class Refresher extends StunTimerTask implements RequestProcessorListener {
	private final BaseStunClientConnection _connection;
	private final long _periodMs;
	private volatile boolean _stopped = false;

	public Refresher(BaseStunClientConnection connection, int seconds) {
		_connection = connection;
		// Multiplying by 1000L keeps the period in long arithmetic: 600 seconds gives 600000 ms.
		_periodMs = seconds * 1000L;
		StunTimer.instance().schedule(this, _periodMs);
	}

	public abstract StunRequest createRequest();

	@Override
	public void timer() {
		if (_stopped) {
			return;
		}
		new RequestProcessor(_connection, createRequest(), this).sendAsynchronous(0);
		StunTimer.instance().schedule(this, _periodMs);
	}

	public void stop() {
		// The flag is volatile and checked at the start of timer(), so a run that starts after
		// stop() sends nothing and does not reschedule.
		_stopped = true;
		cancel();
	}

	@Override
	public void requestProcessorDone(RequestProcessor requestProcessor) {
	}
}
