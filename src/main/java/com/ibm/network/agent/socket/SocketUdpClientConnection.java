/*
 * Represents one UDP peer on a shared ServerConnection. Sends go through the server to
 * _peerAddress, the server delivers incoming data via handleData to MessageHandler.processData,
 * and close only unregisters the peer from the server. Identity is the pair of peer address and
 * server connection, so two objects for the same peer on the same server are equal.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketUdpClientConnection extends SocketClientConnection {
      private static final String CLASS_NAME = SocketUdpClientConnection.class.getName();
      private static final Logger logger = Logger.getLogger(CLASS_NAME);
      private ServerConnection _serverConnection;
      private InetSocketAddress _peerAddress; 
	public SocketUdpClientConnection(ServerConnection serverConnection, InetSocketAddress destination,ConnectionListener listener) {
	   if(logger.isLoggable(Level.FINER)){	   
		   logger.finer("Creating new UdpConnection: " + serverConnection.getServerAddress() + " - " + destination);
	   }
		_serverConnection = serverConnection;
		_peerAddress = destination;
		setListener(listener);
	}

	/**
	 * onSendCompleted fires as soon as the server's send returns, whatever the server did with the
	 * data.
	 */
	public void send(ByteBuffer data) {
		
		_serverConnection.send(data, _peerAddress);
		if(null != _listener){
			_listener.onSendCompleted(this);
		}
	}
	
	public void handleData(ByteBuffer buff){
		MessageHandler.processData(this, _listener, buff);
	}

	public InetSocketAddress getLocalAddress() {
		
		return _serverConnection.getServerAddress();
	}

	public InetSocketAddress getRemoteAddress() {
		return _peerAddress;
	}

	public boolean isSecured() {
		 
		return false;
	}

	public boolean isStream() {
		return false;
	}

	/**
	 * No socket is closed, because the socket belongs to the server connection.
	 */
	public void close() {
		_serverConnection.removeConnection(this);
	}
	
    /**
     * Datagrams are handed straight to handleData, so there is no accumulated buffer and this
     * always returns null.
     */
    public ByteBuffer getData() {
       return null;
    }

	/**
	 * Combines the hash of the peer address and the hash of the server with 31, matching the
	 * fields that equals compares.
	 */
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
		// The classes must match exactly, so an instance of a subclass is never equal to one of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		SocketUdpClientConnection other = (SocketUdpClientConnection) obj;
		return _peerAddress.equals(other._peerAddress) && 
		_serverConnection.equals(other._serverConnection);
	}
	
	
}
