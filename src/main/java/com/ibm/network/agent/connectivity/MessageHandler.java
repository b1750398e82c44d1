/*
 * Spreads received data over a fixed pool of daemon worker threads, each with its own FIFO queue,
 * and calls the listener's onData from the worker. processData picks the queue from the
 * connection's hash, so one connection's data is always handled by the same worker, in arrival
 * order. A stream connection keeps at most one pending entry and is read from its own buffer at
 * dispatch time, under the connection's lock. init must run before processData.
 */
package com.ibm.network.agent.connectivity;

import com.ibm.utils.PacketsCounter;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageHandler implements Runnable {
	private static final String CLASS_NAME = MessageHandler.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Also the monitor that producers notify and the worker waits on.
	 */
	private List<ReceiveContext> _queue = new LinkedList<ReceiveContext>();
	private static MessageHandler[] _handlers;

	private MessageHandler() {
	}

	public static void init(int numHandlers) {
		// Replaces any earlier pool; threads of a former pool keep waiting on their own queues.
		_handlers = new MessageHandler[numHandlers];
		for (int i = 0; i < numHandlers; i++) {
			_handlers[i] = new MessageHandler();
			Thread workerThread = new Thread(_handlers[i], "Message Handler Worker Thread " + i);
			workerThread.setDaemon(true);
			workerThread.start();
		}
	}

	public static void processData(ClientConnection connection, ConnectionListener listener, ByteBuffer data) {
		if (listener == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("No listener defined for connection: " + connection);
			}
			return;
		}
		if (data == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("No data for connection: " + connection);
			}
			return;
		}

		// Java's remainder can be negative, e.g. hash -7 with 4 handlers gives -3, which abs turns
		// into 3.
		int index = Math.abs(connection.hashCode() % _handlers.length);
		List<ReceiveContext> queue = _handlers[index].getQueue();

		synchronized (queue) {
			if (connection.isStream()) {
				// A stream connection already queued will read its current buffer when handled
				for (ReceiveContext rc : queue) {
					if (rc.getConnection() == connection) {
						return;
					}
				}
				// With no data, ReceiveContext.getData returns the connection's buffer as it is at
				// dispatch, including bytes appended after this call.
				data = null;
			}

			queue.add(new ReceiveContext(connection, listener, data));
			// Only one worker waits on each queue, so notify is enough.
			queue.notify();
		}
	}

	public void run() {
		while (true) {
			ReceiveContext context;
			synchronized (_queue) {
				while (_queue.isEmpty()) {
					try {
						// Interrupts are ignored and the wait resumes.
						_queue.wait();
					} catch (InterruptedException e) {
					}
				}

				context = _queue.remove(0);
			}

			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("MessageHandler.run calling onData: " + context.getData());
				}
				if (context.getListener() != null) {
					ByteBuffer data = context.getData();
					PacketsCounter.getInstance().addReceivedPackets();
					if (context.getConnection().isStream()) {
						// Locks the connection, as the TCP connection does while appending to its
						// buffer, so onData never sees that buffer half-written.
						synchronized (context.getConnection()) {
							context.getListener().onData(context.getConnection(), data);
						}
					} else {
						context.getListener().onData(context.getConnection(), data);
					}
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
				e.printStackTrace();
			}
		}
	}

	private List<ReceiveContext> getQueue() {
		return _queue;
	}

	public static class ReceiveContext {
		private ClientConnection _connection;
		private ConnectionListener _listener;
		private ByteBuffer _data;

		public ReceiveContext(ClientConnection connection, ConnectionListener listener, ByteBuffer data) {
			_connection = connection;
			_listener = listener;
			_data = data;
		}

		public ClientConnection getConnection() {
			return _connection;
		}

		public ConnectionListener getListener() {
			return _listener;
		}

		public ByteBuffer getData() {
			ByteBuffer data = _data;
			if (data == null) {
				data = _connection.getData();
			}

			return data;
		}
	}
}
