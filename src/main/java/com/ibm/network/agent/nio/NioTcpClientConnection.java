/*
 * TCP connection driven by the NioAgent selector thread through onConnect, onRead and onWrite.
 * Each read is appended to _dispatchBuff, whose position-to-limit range holds unconsumed bytes,
 * and that buffer goes to MessageHandler, which reads it under this object's lock. Outgoing
 * buffers wait in _sendQueue for write readiness, and a null entry closes the socket after
 * everything queued before it. Accepted channels start connected and read-ready, while outgoing
 * ones connect without blocking.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;
import com.ibm.utils.MessagesSupressor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioTcpClientConnection extends NioClientConnection {
	private static final String CLASS_NAME = NioTcpClientConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	protected NioAgent _server;
	protected SocketChannel _socketChannel;
	ByteBuffer _readBuf = ByteBuffer.allocateDirect(4096);
	ByteBuffer _dispatchBuff = ByteBuffer.allocate(8192);
	/**
	 * Guarded by its own lock; entries are written in order, and a null entry closes the socket.
	 */
	List<ByteBuffer> _sendQueue = new ArrayList<ByteBuffer>();
	/**
	 * Until this is set, send only queues data, and onConnect turns on write interest for it.
	 */
	private boolean _isConnected = false;
	InetSocketAddress _destination;

	protected NioTcpClientConnection(NioAgent server, SocketChannel channel) {

		if (logger.isLoggable(Level.INFO)) {
			logger.info("New TcpConnection: " + channel);
		}
		_server = server;
		_socketChannel = channel;
		_isConnected = true;
		_dispatchBuff.limit(0);

		_destination = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
		try {
			channel.configureBlocking(false);

			_server.register(channel, SelectionKey.OP_READ, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected NioTcpClientConnection(NioAgent server, InetSocketAddress destination, ConnectionListener listener,
			InetSocketAddress localAddress) {

		if (logger.isLoggable(Level.INFO)) {
			logger.info("New TcpConnection " + destination);
		}
		setListener(listener);
		_server = server;

		_dispatchBuff.limit(0);
		_destination = destination;
		try {
			_socketChannel = SocketChannel.open();
			_socketChannel.configureBlocking(false);

			if (null != localAddress) {
				_socketChannel.socket().bind(localAddress);
			}

			// A non-blocking connect returns true only if it completed at once; otherwise
			// OP_CONNECT readiness later calls onConnect.
			boolean connected = _socketChannel.connect(destination);

			_server.register(_socketChannel, SelectionKey.OP_CONNECT, this);
			if (connected) {
				// Connected at once, so no connect readiness will follow.
				onConnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (null != _socketChannel) {
				try {
					_socketChannel.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * A read result of zero or less, including the -1 set on an IOException, closes the connection
	 * and reports onClosed; otherwise the bytes are appended and the whole buffer is handed to
	 * MessageHandler.
	 */
	@Override
	protected void onRead() throws IOException {
		int numRead = -1;

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("onRead: " + _socketChannel);

		}

		try {
			_readBuf.clear();
			numRead = _socketChannel.read(_readBuf);
			_readBuf.flip();
		} catch (IOException e) {
			numRead = -1;
		}

		if (numRead <= 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("onRead: CLOSING " + numRead + " " + _socketChannel);
			}

			close(); // Close SocketChannel

			if (null != _listener) {
				_listener.onClosed(this);
			}
		} else {
			// Same lock as getData and the MessageHandler worker, so the listener never sees a
			// half-appended buffer.
			synchronized (this) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("onRead - read bytes: " + numRead + " Position: " + _dispatchBuff.position() + "/"
							+ _dispatchBuff.limit());
				}
				fillBuffer(numRead);
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Calling worker " + numRead);
			}
			// Hand the data off to our worker thread
			MessageHandler.processData(this, _listener, _dispatchBuff);
		}

	}

	/**
	 * Free room is the space after limit plus the consumed bytes before position; e.g. capacity
	 * 8192, position 1000 and limit 8000 give 192 + 1000 = 1192, so a 1500-byte read grows the
	 * buffer to 8192*2+1500 = 17884, while a 500-byte read only compacts.
	 */
	private void fillBuffer(int numRead) {
		if (_dispatchBuff.capacity() - _dispatchBuff.limit() + _dispatchBuff.position() < numRead) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info(
						"read buffers are too small. resizing ICE TCP buffer: " + (_dispatchBuff.capacity() * 2
								+ numRead));
			}
			ByteBuffer tempBuff = ByteBuffer.allocate(_dispatchBuff.capacity() * 2 +
					numRead);
			// Copies only the unconsumed position-to-limit bytes, and flip leaves them at position
			// 0 up to the new limit.
			tempBuff.put(_dispatchBuff);
			_dispatchBuff = tempBuff;
			_dispatchBuff.flip();
		} else if (_dispatchBuff.capacity() - _dispatchBuff.limit() < numRead) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("compacting TCP buffer.");
			}
			_dispatchBuff.compact();
			_dispatchBuff.limit(_dispatchBuff.position());
			_dispatchBuff.position(0);
		}

		// Appends after limit, then widens limit over the new bytes and restores position, so
		// unconsumed data keeps its start.
		int pos = _dispatchBuff.position();
		_dispatchBuff.position(_dispatchBuff.limit());
		_dispatchBuff.limit(_dispatchBuff.capacity());
		_dispatchBuff.put(_readBuf);

		_dispatchBuff.limit(_dispatchBuff.position());
		_dispatchBuff.position(pos);
	}

	/**
	 * Writes queued buffers in order until the queue empties, the socket buffer fills or a null
	 * close marker comes up. The head is removed only once fully written, so a partial write stays
	 * at the head with its position advanced and resumes at the next write readiness.
	 */
	@Override
	protected void onWrite() throws IOException {
		ByteBuffer buf;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("onWrite: " + _socketChannel);
		}

		try {
			while (true) {
				synchronized (_sendQueue) {
					if (_sendQueue.isEmpty()) {
						break;
					}
					buf = _sendQueue.get(0);
				}
				if (buf == null) {
					// closing socket
					_socketChannel.close();
					_server.cancel(_socketChannel);
					return;
				}

				if (!_socketChannel.isConnected()) {
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "can't write to closed TCP socket:"
								+ _socketChannel + " message is lost.";
						boolean wasSuppressed = MessagesSupressor.GetInstance().suppressMsg(msg);
						if (!wasSuppressed) {
							logger.severe(msg + " . supressed.");
						}
					}
					synchronized (_sendQueue) {
						_sendQueue.remove(0);
					}
					return;
				}

				_socketChannel.write(buf);
				if (buf.remaining() > 0) {
					// not all data was written, must be due to buffer full.
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "TCP write buffers are full...";
						boolean wasSuppressed = MessagesSupressor.GetInstance().suppressMsg(msg);
						if (!wasSuppressed) {
							logger.warning(msg + " suppressed.");
						}
					}

					return;
				}
				synchronized (_sendQueue) {
					_sendQueue.remove(0);
				}
			}

			synchronized (_sendQueue) {
				// Checked under the lock, so a buffer that send added after the loop ended keeps
				// write interest.
				if (_sendQueue.isEmpty()) {
					// We wrote away all data, so we're no longer interested
					// in writing on this socket. Switch back to waiting for
					// data.
					_server.changeOps(_socketChannel, SelectionKey.OP_READ);
				}
			}

			if (null != _listener) {
				_listener.onSendCompleted(this);
			}
		} catch (IOException ex) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				_socketChannel.close();

				_server.cancel(_socketChannel);
			}
			return;
		}
	}

	/**
	 * Completes a pending connect. A failure cancels and closes the channel and reports onClosed.
	 * On success, send has not asked for write interest while unconnected, so data already queued
	 * turns it on here.
	 */
	@Override
	protected void onConnect() {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("onConnect: " + _socketChannel);
		}
		try {
			_socketChannel.finishConnect();
			_server.changeOps(_socketChannel, SelectionKey.OP_READ);
			_isConnected = true;

			if (null != _listener) {
				_listener.onConnected(this);
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "Exception", e);
			}

			_server.cancel(_socketChannel);
			try {
				_socketChannel.close();
			} catch (IOException ignored) {
			}
			if (null != _listener) {
				_listener.onClosed(this);
			}
			return;
		}
		synchronized (_sendQueue) {
			if (!_sendQueue.isEmpty()) {
				// There is data queued to be sent. Switch to write mode.
				_server.changeOps(_socketChannel, SelectionKey.OP_WRITE);
			}
		}
	}

	/**
	 * Closing is deferred: the null marker is written after data already queued, and onWrite then
	 * closes the channel.
	 */
	public void close() {
		if (logger.isLoggable(Level.INFO) && _socketChannel != null) {
			logger.info("closing TCP connection:"
					+ _socketChannel.toString());
		}
		send(null);
	}

	public void send(ByteBuffer data) {
		synchronized (_sendQueue) {
			_sendQueue.add(data);
			// A size of one means the queue was empty, so only the first buffer requests write
			// interest; later ones ride on it until onWrite drains the queue.
			if (_isConnected && _sendQueue.size() == 1) {
				// Switch to writing mode
				_server.changeOps(_socketChannel, SelectionKey.OP_WRITE);
			}
		}
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) _socketChannel.socket().getLocalSocketAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return _destination;
	}

	@Override
	public boolean isSecured() {
		return false;
	}

	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public synchronized ByteBuffer getData() {
		return _dispatchBuff;
	}
}
