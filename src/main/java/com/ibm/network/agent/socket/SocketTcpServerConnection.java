/*
 * Accepts TCP connections on a bound ServerSocket in a daemon thread that the constructor starts.
 * Each accepted socket becomes a SocketTcpClientConnection and is announced to the listener. close
 * closes the server socket, which makes accept throw a SocketException and ends the loop.
 * createConnection opens a new outgoing socket on every call, and the datagram-style methods do
 * nothing here.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class SocketTcpServerConnection extends SocketServerConnection implements Runnable {
	private static final String CLASS_NAME = SocketTcpServerConnection.class.getName();
	private static final Logger c_logger = Logger.getLogger(CLASS_NAME);
	private ServerSocket _serverSocket;
	/**
	 * A bind failure becomes an IllegalStateException, so construction fails outright. The accept
	 * thread starts only after a successful bind.
	 */
	protected SocketTcpServerConnection(InetSocketAddress address) {
		try {
			_serverSocket = new ServerSocket();
			_serverSocket.bind(address);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to bind server socket to " + address, e);
		}
		Thread listenerThread = new Thread(this);
		listenerThread.setDaemon(true);
		listenerThread.start();
	}

	public InetSocketAddress getServerAddress() {
		return (InetSocketAddress)_serverSocket.getLocalSocketAddress();
	}

	public void close() {
		try {
			_serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void run() {
		while(true){
			try {
				// A SocketException, including the one caused by close, ends the loop. Any other
				// IOException is printed and accepting continues.
				Socket socket = _serverSocket.accept();
				c_logger.info("Received new socket: " + socket.toString());
				SocketTcpClientConnection connection = new SocketTcpClientConnection(socket);
				if(_listener!= null){
					_listener.connectionCreated(connection);
				}
			} catch (SocketException e) {
				
				break;
			}
			catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}
		
	}

	
	/**
	 * Nothing is cached: each call connects a new socket, even to the same destination, and blocks
	 * while it connects.
	 */
	public ClientConnection createConnection(InetSocketAddress destination, ConnectionListener listener) {
		
		
		c_logger.info("Create client connection: " + destination.toString());
		SocketTcpClientConnection tcpConnection = new SocketTcpClientConnection(destination, listener);
		return tcpConnection;
	}

	public void removeConnection(ClientConnection clientConnection) {
		
	}

	public void send(ByteBuffer buff, InetSocketAddress destination) {
		
	}
	
	/**
	 * Only logs a warning; the socket's buffer sizes stay unchanged.
	 */
	public void setReceitveBufferSize(int size) {
        c_logger.warning("setReceitveBufferSize() not impemented yet" + CLASS_NAME);
	}

	public void setSendBufferSize(int size) {
        c_logger.warning("setSendBufferSize() not impemented yet" + CLASS_NAME);
	}
}
