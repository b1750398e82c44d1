/*
 * Represents one remote UDP peer over a shared NioUdpServerConnection. Sends go out through the
 * server connection to the peer address, and received datagrams arrive through handleData and
 * reach MessageHandler with their own buffer. Equality and hash combine the peer address and the
 * server connection, so equal peers map to the same MessageHandler worker.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioUdpClientConnection extends NioClientConnection implements
		NioClientExtention {
	private static Logger logger = Logger.getLogger(NioUdpClientConnection.class.getName());
	private NioUdpServerConnection _serverConnection;
	private InetSocketAddress _peerAddress;

	protected NioUdpClientConnection(NioUdpServerConnection serverConnection, InetSocketAddress address, ConnectionListener listener) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Creating new UdpConnection: " + serverConnection.getServerAddress() + " - " + address);
		}
		_serverConnection = serverConnection;
		_peerAddress = address;
		setListener(listener);

	}

	@Override
	public void send(ByteBuffer data) {
		// onSendCompleted follows as soon as the server connection's send returns.
		_serverConnection.send(data, _peerAddress);
		if (null != _listener) {
			_listener.onSendCompleted(this);
		}
	}

	@Override
	public void close() {
		// Only asks the server connection to drop this peer; no channel is closed here.
		_serverConnection.removeConnection(this);

	}

	@Override
	protected void handleData(ByteBuffer buff) {
		// Not a stream, so each datagram is queued with its own buffer instead of being read back
		// through getData.
		MessageHandler.processData(this, _listener, buff);
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return _serverConnection.getServerAddress();

	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return _peerAddress;
	}

	@Override
	public boolean isSecured() {
		return false;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public ByteBuffer getData() {
		// The data travels in the queued entry, so there is nothing to return.
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = _peerAddress.hashCode();
		result = prime * result + _serverConnection.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NioUdpClientConnection other = (NioUdpClientConnection) obj;
		return _peerAddress.equals(other._peerAddress) &&
				_serverConnection.equals(other._serverConnection);
	}

	@Override
	public ServerConnection getServerConnection() {
		return _serverConnection;
	}

}
