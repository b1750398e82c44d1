/*
 * Acts as the single process-wide hub between server connections and ICE sessions. It keeps one
 * ConnectionsObject per server address, shared by every allocator that asks for that address and
 * closed only when its reference count runs out. Connectivity-check requests arriving on incoming
 * connections are routed by user name to the registered ICE session. Checks that arrive before
 * their session registers are answered, queued per user name, and handed over when setIceSession
 * is called. Methods that touch the maps are synchronized on the singleton.
 */
package com.ibm.ice.impl;

import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectivityCheckServerListener;
import com.ibm.ice.connections.IceDirectConnection;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The object is responsible for the following:
 * 1. Reference counter for Server connection and TURN connection
 * 2. Received Connectivity check messages comes up from Server connection to 
 * 	  the ConnectionsEngine  
 */
public class ConnectionsEngine implements IceConnectivityCheckServerListener, ConnectivityListener
{
	private static Logger fLogger = Logger.getLogger(ConnectionsEngine.class.getName());
	private HashMap<String, IceSessionImpl>				_allIceSessions = new HashMap<String, IceSessionImpl>();
	private HashMap<String,WaitingConnections> 			_waitingConnections = new HashMap<String, WaitingConnections>();
	private HashMap<InetSocketAddress, ConnectionsObject> _serverConnections = new HashMap<InetSocketAddress, ConnectionsObject>();
	
	/**
	 * Created eagerly when the class loads, and getInstance returns this one instance.
	 */
	private static ConnectionsEngine c_connectionsListener = new ConnectionsEngine();
	
	public final static ConnectionsEngine getInstance()
	{
		return c_connectionsListener;
	}

	public synchronized void setIceSession(IceSessionImpl iceSession, String userName)
	{
		if(fLogger.isLoggable(Level.FINE))
			fLogger.fine("IceSession = " + iceSession + " userName = " + userName);
			
		// Registering replaces any session already stored under the same user name.
		_allIceSessions.put(userName,iceSession);
		WaitingConnections waiting = _waitingConnections.get(userName) ;
		if ( waiting != null)
		{
			// Delivery and removal happen under the engine lock, so no new check for this user can
			// be queued between them.
			iceSession.onWaitingConnections(waiting.getWaitingConnectivityChecks());  
			_waitingConnections.remove(userName);			//Connections are released  
		}		
	}
	
	public void connectionCreated(ClientConnection clientConnection) 
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("Client connection created = " + clientConnection);

		IceDirectConnection connection = new IceDirectConnection(clientConnection);
		// The new connection is not stored here; setting the listener is what routes its check
		// requests to onConnectivityCheckRequest.
		connection.setConnectivityCheckServerListener(this);	
	}

	public synchronized void onConnectivityCheckRequest(IceConnection iceConnection,
			int priority,boolean useCandidate,boolean isControlling,boolean isControlled,long tieBreaker,String userName)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("onConnectivityCheckRequest received in AllocationObject. Connection = " + iceConnection);
		
		IceSessionImpl session = _allIceSessions.get(userName);
		
		if ( session != null )
		{	if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Forward this message to IceSession = "+ userName);
			session.onStrayConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled, tieBreaker);	
		}
		else
		{
			//Send Response immediately - we can queue it and send later
			iceConnection.sendConnectivityCheckResponse();
			
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Store connection as waiting connection. userName = " + userName);
			// The check itself is kept with all its parameters so the session can process it once
			// it registers through setIceSession.
			WaitingConnections waiting = _waitingConnections.get(userName) ;
			if ( waiting == null )
			{
				waiting = new WaitingConnections();
				_waitingConnections.put(userName,waiting );
			}
			
			WaitingConnectivityCheck wconnection = new WaitingConnectivityCheck(iceConnection,priority,useCandidate,isControlling,isControlled,tieBreaker);
			waiting.addWaitingConnection(wconnection);
		}
	}
	
	public synchronized void releaseServerConnection(InetSocketAddress serverAddress)
	{
		//release connection 
		ConnectionsObject connection = _serverConnections.get(serverAddress);
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("releaseServerConnection for " + serverAddress);
		
		if ( connection != null )
		{
			// releaseConnection returns true only once the count has dropped to zero or below and
			// the sockets are closed. Only then is the entry dropped, so a later allocation for
			// that address opens a new connection.
			if (connection.releaseConnection()) 
			{
				if (fLogger.isLoggable(Level.FINE))
					fLogger.fine("Remove ConnectionsObject for " + serverAddress);
				
				_serverConnections.remove(serverAddress);
		 	}
		}
		else
		{
			if (fLogger.isLoggable(Level.SEVERE))
				fLogger.severe("There is not reference to connection at address " + serverAddress);
		}	
	}
	
	public synchronized void allocateServerConnection(AllocationObject allocator,InetSocketAddress serverAddress,TransportType transport) throws IOException
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("allocator = " + allocator + "serverAddress = " + serverAddress);
		
		//Get connection from _serverConnections Map
		ConnectionsObject connection = _serverConnections.get(serverAddress);

		if(connection==null)
		{
			//Create new connection
			connection = new ConnectionsObject(serverAddress,transport);
			// The entry is keyed by the address reported by the new server connection, not by
			// serverAddress. Later lookups with serverAddress find it only when the two are equal.
			_serverConnections.put(connection.getServerConnection().getServerAddress(), connection);
		} 
		
		// No reference is counted here; counting happens separately through
		// addReferenceToConnection.
		allocator.setConnection(connection);
	}

	public synchronized void addReferenceToConnection(InetSocketAddress serverAddress) 
	{
		//Get connection from _serverConnections Map
		ConnectionsObject connection = _serverConnections.get(serverAddress);
		
		if(connection==null)
		{
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Failed to find a ServerConnection = " + serverAddress);
			// An unknown address is logged and ignored, and no entry is created.
			return;
		}
		
		connection.addReference();
	}

	public synchronized void removeIceSession(String authenticationInfo) 
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("removeIceSession = " + authenticationInfo);
		
		// Any checks still queued for this name in _waitingConnections are left in place.
		_allIceSessions.remove(authenticationInfo);		
	}
}
