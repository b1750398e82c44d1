/*
 * Listening TCP endpoint. The constructor binds a non-blocking server socket and queues its
 * OP_ACCEPT registration with the agent. Each accept readiness wraps the accepted channel in a
 * read-ready NioTcpClientConnection and reports it through connectionCreated. createConnection
 * opens an outgoing connection without a local binding. send and removeConnection do nothing, and
 * the buffer-size setters only log a warning.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.logging.Logger;

public class NioTcpServerConnection extends NioServerConnection {
	protected NioAgent _server;
	private ServerSocketChannel _serverSocketChannel;
	private static final String CLASS_NAME = NioTcpServerConnection.class
			.getName();
	private static final Logger c_logger = Logger.getLogger(CLASS_NAME);

	protected NioTcpServerConnection(NioAgent agent, InetSocketAddress address) {
		_server = agent;
		try {
			_serverSocketChannel = ServerSocketChannel.open();
			_serverSocketChannel.configureBlocking(false);
			_serverSocketChannel.socket().bind(address);
			_server.register(_serverSocketChannel, SelectionKey.OP_ACCEPT, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the selector thread; the new connection queues its read registration before the
	 * listener hears of it.
	 */
	@Override
	protected void onAccept() throws IOException {
		NioTcpClientConnection connection = new NioTcpClientConnection(_server,
				_serverSocketChannel.accept());
		if (_listener != null) {
			_listener.connectionCreated(connection);
		}

	}

	@Override
	public void close() {
		try {
			// The key is cancelled first so the selector stops reporting the channel; the
			// cancellation completes at its next select.
			_server.cancel(_serverSocketChannel);
			_serverSocketChannel.socket().close();
			_serverSocketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ClientConnection createConnection(InetSocketAddress destination,
			ConnectionListener listener) {
		// A null local address means no explicit bind before the connect.
		NioTcpClientConnection tcpConnection = new NioTcpClientConnection(
				_server, destination, listener, null);
		return tcpConnection;
	}

	@Override
	public InetSocketAddress getServerAddress() {
		return (InetSocketAddress) _serverSocketChannel.socket()
				.getLocalSocketAddress();
	}

	@Override
	public void removeConnection(ClientConnection clientConnection) {

	}

	@Override
	public void send(ByteBuffer buff, InetSocketAddress destination) {
		// Not implemented for TCP server connections.
	}

	@Override
	public void setReceitveBufferSize(int size) {
		c_logger.warning("setReceitveBufferSize() not impemented yet"
				+ CLASS_NAME);

	}

	@Override
	public void setSendBufferSize(int size) {
		c_logger.warning("setSendBufferSize() not impemented yet" + CLASS_NAME);

	}
}
