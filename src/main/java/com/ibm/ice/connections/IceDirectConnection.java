package com.ibm.ice.connections;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Wrap the use of a client connection when used in ICE as a direct one
 *
 */
public class IceDirectConnection extends IceConnection implements ConnectionListener{

	// Logger reference
	private static final Logger logger = Logger.getLogger(IceDirectConnection.class.getName());
	
	//Delegate
	ClientConnection _connection;
	
	/**
	 * Constructor - creates a new ClientConnection
	 * 
	 * @param peerAddress - the peer address
	 * @param serverConnection - the server connection
	 */
	public IceDirectConnection(InetSocketAddress peerAddress, ServerConnection serverConnection){
		// Opens an outgoing connection through the local server socket and registers this wrapper
		// as its listener, so data from the peer arrives here.
		_connection = serverConnection.createConnection(peerAddress, this);
	}
	
	/**
	 * Constructor used for already existing connection
	 * 
	 * @param connection - the connection object
	 */
	public IceDirectConnection(ClientConnection connection){
		_connection = connection;
		// Points the existing connection's callbacks at this wrapper. Without it, received data
		// would keep going to whichever listener was set before.
		_connection.setListener(this);
	}
	
	@Override
	public boolean isConnectionActive() {
		// Always true: a direct connection has no setup exchange to wait for, unlike a relayed
		// one.
		return true;
	}
	
	@Override
	public void send(ByteBuffer data) {
		if (logger.isLoggable(Level.FINER)){
			logger.finer("Sending direct: " + DataUtils.byteBufferToString(data));
		}
		_connection.send(data);
	}
	
	@Override
	public void close() {
		// Base class cleanup runs first, then the underlying connection is closed.
		super.close();
		_connection.close();
	}
	
	public boolean isSecured(){
		return _connection.isSecured();
	}
	
	public boolean isStream(){
		return _connection.isStream();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return _connection.getLocalAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return _connection.getRemoteAddress();
	}
	
	public ByteBuffer getData() {
		// No data is buffered here, so this always returns null.
		return null;
	}
}
