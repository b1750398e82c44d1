/*
 * Wraps one server connection together with the optional TURN allocation made over it. A small
 * state machine makes all allocators sharing the connection share one allocation attempt. The
 * first createTurnServerConnection call schedules this object on the IceWorkScheduler, whose
 * executeWork sends the Allocate request. Callers arriving meanwhile are queued until
 * allocationCreated or allocationFailed notifies each of them, and callers arriving after the
 * outcome are answered at once. A tcpFailOver during the first attempt restarts the allocation,
 * and releaseConnection closes both connections when the reference count runs out.
 */
package com.ibm.ice.impl;

import com.ibm.ice.connections.TurnServerAllocationListener;
import com.ibm.ice.connections.TurnServerConnection;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionsObject implements IceWorkTask, TurnServerAllocationListener
{
	private static Logger fLogger = Logger.getLogger(ConnectionsObject.class.getName());
	enum State { lite_mode,initiated,in_progress, tcp_failover, tcp_in_progress, succeeded, failed };

	ServerConnection		_connection = null;
	TurnServerConnection	_turnServer = null;
	/**
	 * Starts at 0 and changes only through addReference and releaseConnection.
	 */
	private int				_referenceCounter = 0;
	/**
	 * Set to null once the outcome is known. Only the initiated, in_progress and tcp_in_progress
	 * states add to it.
	 */
	private List<AllocationObject>	 _creators = new Vector<AllocationObject>(3); 
	/**
	 * Starting at initiated means the first caller launches the allocation, unless setLiteMode has
	 * changed the state first.
	 */
	private State			_turnConnectionState = State.initiated;
	private boolean			_isIpv6Allocation = false;
	private IceWorkScheduler _scheduler;
	
	public ConnectionsObject(InetSocketAddress address,TransportType transport) throws IOException
	{
		_connection = ConnectionAgent.getInstance().createServerConnection(transport,address,ConnectionsEngine.getInstance());
		if ( fLogger.isLoggable(Level.FINE) )
			fLogger.fine("New ConnectionsObject created = " + this);
	}
	
	public void setSendBufferSize(int size)
	{
		if ( fLogger.isLoggable(Level.INFO) )
			fLogger.info("new send buffer size  for  = " + this);
		
		_connection.setSendBufferSize(size);
	}
	
	public void setReceiveBufferSize(int size)
	{
		if ( fLogger.isLoggable(Level.INFO) )
			fLogger.info("new receive buffer size  for  = " + this);
		_connection.setReceitveBufferSize(size);
	}
	
	public void addReference() 
	{
		_referenceCounter++;
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(this.toString() + " References number = " + _referenceCounter);
	}
	
	public boolean releaseConnection() 
	{
		_referenceCounter--;
		
		// Example: with no prior addReference, the first release takes the count from 0 to -1 and
		// closes at once. After two addReference calls, the first release leaves 1 and returns
		// false, and the second one closes.
		if (_referenceCounter > 0 )
		{
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine(this.toString() +"This connection still has a reference. Release later.");
			
			return false;
		}
		
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("Releasing... " +this.toString());
		
		// The TURN side is closed before the server connection it runs over.
		if ( _turnServer != null )
			_turnServer.close();
		
		_connection.close();
		return true;
	}
	
	public TurnServerConnection getTurnConnection() 
	{
		return _turnServer;
	}
	
	public ServerConnection getServerConnection()
	{
		return _connection;
	}

	public InetSocketAddress getReflexiveAddress()
	{
		if (_turnServer != null)
			return _turnServer.getReflexiveAddress();
		else
			return null;
	}
	
	public InetSocketAddress getAllocatedAddress()
	{
		if(_turnServer != null)
			return _turnServer.getAllocatedAddress();
		else
			return null;
	}
	
	public synchronized void createTurnServerConnection(AllocationObject creator, IceWorkScheduler scheduler)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(this.toString() + " This Connections state is = " + _turnConnectionState);
		
		switch (_turnConnectionState)
		{
		case lite_mode:
			creator.allocationDone(true,true);	
			break;
			
		case initiated:
			_creators.add(creator);
			// The IPv6 flag comes from the first creator only; later creators share the allocation
			// of whatever address family it requested.
			_isIpv6Allocation = creator.isIpv6Allocation();
			
			_turnServer = new TurnServerConnection(_connection);
			// Without an underlying TURN connection, success is reported at once, notifying the
			// creator just added. The state becomes succeeded without the scheduler being
			// involved.
			if ( null == _turnServer.getTurnConnection() )
			{ 
				//No TURN connection - complete the allocation without it
				allocationCreated(null,null,null);				
				return;
			}
			
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("New Turn connection created = " + this.toString());

			// The scheduler is kept because the failover path comes back in with a null scheduler
			// and reuses this one.
			_scheduler = scheduler;
			_turnConnectionState = State.in_progress;
			_scheduler.addAlocationWork(this);
			break;
		case in_progress:
			//Allocation already running - creator is notified when it is done
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Adding creator to the list = " + creator);
			_creators.add(creator);
			break;	
		case tcp_failover:
			// Only tcpFailOver puts the state here, and it calls straight back in with a null
			// creator. Nothing is added to the list, and the already queued creators are notified
			// by the outcome.
			if( null == _turnServer )
			{ 
				allocationFailed(_turnServer);
				return;
			}
			
			// The same wrapper is reused for the retry, and its result is checked the same way as
			// in the initiated case.
			_turnServer.createConnection();
			if ( null == _turnServer.getTurnConnection() )
			{ 
				allocationFailed(_turnServer);
				return;
			}
			
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("New Turn connectionCreated = " + this.toString());

			_turnConnectionState = State.tcp_in_progress;
			_scheduler.addAlocationWork(this);
			break;
		case tcp_in_progress:
			//Failover running - creator is notified when it is done
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Got request to create TURN sconnetion while tcp failover inprogress");
			_creators.add(creator);
			break;
		case succeeded:
			creator.allocationDone(true,true);	
			break;
		case failed:
			creator.allocationDone(false,true);	
			break;
		}
	}
	/**
	 * Runs when the scheduler processes the work added by addAlocationWork. The Allocate outcome
	 * comes back to this object through its TurnServerAllocationListener methods.
	 */
	public void executeWork() 
	{
		if (fLogger.isLoggable(Level.FINE)) 
			fLogger.fine("Send Allocate request for: " + this + " isIpv6Allocation() = " + isIpv6Allocation());		
		_turnServer.createAllocation(this,isIpv6Allocation());		
	}

	@Override
	public synchronized void allocationCreated(TurnServerConnection turnConnection,InetSocketAddress allocatedAddress, InetSocketAddress reflexiveAddress) 
	{
		// Every queued creator is told success with local candidates. After that, new callers are
		// answered from the succeeded state.
		_turnConnectionState = State.succeeded;

		for(AllocationObject creator:_creators)
			creator.allocationDone(true,true);

		_creators.clear();
		_creators = null;
	}

	@Override
	public synchronized void allocationFailed(TurnServerConnection turnConnection) 
	{
		_turnConnectionState = State.failed;
		// Clearing _turnServer makes getReflexiveAddress and getAllocatedAddress return null after
		// a failure. Creators still receive createLocalCandidates true, so host candidates are
		// built.
		_turnServer = null;
		
		for(AllocationObject creator:_creators)
			creator.allocationDone(false,true);

		_creators.clear();
		_creators = null;
	}
	
	@Override
	public String toString() 
	{
		return hashCode() + " ServerConnection = " + _connection + " TURN connection = " + _turnServer;
	}

	public boolean isIpv6Allocation() 
	{
		return _isIpv6Allocation;
	}

	@Override
	public synchronized void tcpFailOver(TurnServerConnection turnConnection) 
	{		
		// Failover is acted on only during the first attempt; a report in any other state,
		// including tcp_in_progress, is ignored.
		if(_turnConnectionState == State.in_progress)
		{
			_turnConnectionState = State.tcp_failover;			
			createTurnServerConnection(null,null);   			
		}
	}

	/**
	 * In lite_mode every later caller is answered immediately with success, and no TURN connection
	 * is created.
	 */
	protected void setLiteMode()
	{
		_turnConnectionState = State.lite_mode;
	}
}
