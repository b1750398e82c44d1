/*
 * Represents one component's request for candidates. It obtains a shared UDP server connection for
 * the interface address and port from ConnectionsEngine, which passes it back through
 * setConnection. It then reports the outcome to the CandidatesCreator through allocationDone. When
 * the local ICE mode is Full and the remote side supports ICE, the connection's TURN allocation
 * decides that outcome, possibly after the constructor returns. Otherwise success with host
 * candidates only is reported at once.
 */
package com.ibm.ice.impl;

import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AllocationObject
{
	private static final Logger fLogger = Logger.getLogger(AllocationObject.class.getName());

	
	private ConnectionsObject		_connection = null;
	private int						_componentId = -1;
	private CandidatesCreator		_creator;
	private boolean					_isIpv6Allocation;
	private MediaSessionImpl 		_mediaSession = null; 
	StringBuffer					_myInfo = null;
	
	public AllocationObject(CandidatesCreator creator, InetAddress interfaceAddress, int componentId,int port,boolean ipv6, MediaSessionImpl session)
	{
		_creator = creator;
		_mediaSession = session;
		_componentId = componentId;
		_isIpv6Allocation = ipv6;
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("New Allocation "+ this.toString() + " ComponentID "+ componentId + " Port " + port + " HostName = " + interfaceAddress.getCanonicalHostName());
				
		InetSocketAddress address = new InetSocketAddress(interfaceAddress.getHostAddress(), port);
		
		try
		{  
			if (_mediaSession.getLocalIceMode() == IceSupportMode.Full
					&& _mediaSession.getRemoteIceSupportType() != IceSupportMode.NoIce) 
			{
				//Open UDP Listener if it is not open yet
				ConnectionsEngine.getInstance().allocateServerConnection(this, address, TransportType.UDP); 
				// _connection was set by allocateServerConnection on the line above, through
				// setConnection, so this call depends on that order.
				_connection.createTurnServerConnection(this,_mediaSession.getIceSession().getWorkScheduler());	  	
			}
			else
			{
				//Local Lite implementation - local host candidate only
				if(fLogger.isLoggable(Level.INFO))
					fLogger.info("Collect only local \"host\" candidates");

				ConnectionsEngine.getInstance().allocateServerConnection(this, address, TransportType.UDP); 
				// Success is reported synchronously, so the creator is notified before this
				// constructor returns.
				allocationDone(true, true); 
			}
		}
		catch (IOException e) 
		{
			// An IOException from either branch is reported as a failure without local candidates,
			// and _connection may still be null at this point.
			allocationDone(false,false);
		}  		 
	}
	
	public int getComponentId()
	{
		return _componentId;
	}
	
	/**
	 * The created flag only selects the log message. createLocalCandidates, the component id, the
	 * connection and this object are forwarded unchanged to the creator.
	 */
	public void allocationDone(boolean created,boolean createLocalCandidates)
	{
		if (created) 
		{
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("allocationCreated on connection = " + _connection);
		}
		else
		{
			if(createLocalCandidates)
			{
				if (fLogger.isLoggable(Level.INFO))
					fLogger.info("allocationFailed. Only Local candidate will be created on connection = " + _connection);
			}
			else
			{
				if (fLogger.isLoggable(Level.INFO))
					fLogger.info("allocationFailed.on connection = " + _connection);
			}
		}
		
		_creator.allocationDone(createLocalCandidates,_componentId,_connection,this);
	}
	
	public void setConnection(ConnectionsObject connection)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("Set Connection = " + connection);
		_connection = connection;
	}

	public boolean isIpv6Allocation() 
	{
		return _isIpv6Allocation;
	}

	@Override
	public String toString() 
	{
		// The text is built once and cached. _myInfo is assigned before this is appended, so the
		// nested toString call returns the partial buffer instead of building it again.
		if (_myInfo == null )
		{
			_myInfo = new StringBuffer();
			_myInfo.append("Allocator = ");
			_myInfo.append(this);
			_myInfo.append("For MediaSession = ");
			if ( _mediaSession != null)
				_myInfo.append(_mediaSession.toString());
		}
		return _myInfo.toString();
	}
}
