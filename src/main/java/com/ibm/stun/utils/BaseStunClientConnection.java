/*
 * Client side of a STUN connection: a request's RequestProcessor is registered under its
 * transaction id, and each incoming response removes that entry and goes to that processor, so a
 * response is delivered at most once. Subclasses supply the actual send and the stream flag.
 */
package com.ibm.stun.utils;

import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.messages.StunResponse;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A STUN connection that also sends requests. Each response is handed to the RequestProcessor
 * waiting for its transaction id.
 */
public abstract class BaseStunClientConnection extends BaseStunConnection {
	private static final Logger logger = Logger.getLogger(BaseStunClientConnection.class.getName());
	/**
	 * Shared by all connections: a response may reach a different wrapper of the same socket and
	 * peer than the one that sent the request, and transaction ids are random.
	 */
	private static final Map<BigInteger, RequestProcessor> s_pending = new ConcurrentHashMap<BigInteger, RequestProcessor>();

	public BaseStunClientConnection(Usage usage, PasswordsManager psManager) {
		super(usage, psManager);
	}

	public abstract void send(ByteBuffer data);

	public abstract boolean isStream();

	public void addPendingRequest(RequestProcessor processor) {
		// Byte arrays compare by identity, so the id becomes a BigInteger, which compares by
		// value; for ids of one length this mapping is one-to-one.
		s_pending.put(new BigInteger(processor.getRequest().getTransactionId()), processor);
	}

	public void removePendingRequest(RequestProcessor processor) {
		// Drops the entry for a request that will get no answer here, so a later response for it
		// is only logged.
		s_pending.remove(new BigInteger(processor.getRequest().getTransactionId()));
	}

	@Override
	public void responseReceived(StunResponse response) {
		// remove rather than get, so a duplicate or retransmitted response finds no entry and goes
		// no further than the log.
		RequestProcessor processor = s_pending.remove(new BigInteger(response.getTransactionId()));
		if (processor != null) {
			processor.responseReceived(response);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("No request waits for response " + response);
		}
	}
}
