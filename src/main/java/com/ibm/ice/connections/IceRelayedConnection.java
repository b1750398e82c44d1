package com.ibm.ice.connections;

import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.client.Refresher;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.CreatePermissionRequest;
import com.ibm.stun.messages.SendIndication;
import com.ibm.stun.messages.StunRequest;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  For connections that go through a relay server
 *
 */
public class IceRelayedConnection extends IceConnection implements RequestProcessorListener{

	// Logger reference (mostly from sub-classes)
	protected static final Logger logger = Logger.getLogger(IceRelayedConnection.class.getName());
	
	// Configurations
	private final static int REFRESH_TIMEOUT = 270;
	
	protected InetSocketAddress _peerAddress; //peer address
	
	// State flags
	private boolean _permissionCreated = false;

	private TurnServerConnection _turnConnection; // The Server connection
	
	private Refresher _permissionsRefresher = null;
	
	/**
	 * Constructor
	 * 
	 * @param peerAddress - peer address
	 * @param turnConnection - the TURN server connection
	 */
	public IceRelayedConnection(InetSocketAddress peerAddress, TurnServerConnection turnConnection){
		_peerAddress = peerAddress;
		_turnConnection = turnConnection;
		
		// Registers before the CreatePermission request goes out, so Data indications from this
		// peer already find this connection. Registration also starts the shared allocation
		// refresher if none is running.
		_turnConnection.setClientConnection(_peerAddress, this);
		
		createPermission();
	}

	@Override
	public boolean isConnectionActive() {
		return _permissionCreated; // if the permissions were created then the relay channel is ready
	}
	
	/**
	 * Create the necessary permissions on the TURN server
	 */
	public void createPermission(){
		if (logger.isLoggable(Level.FINE)){
			logger.fine("Creating permissions for " + toString());
		}
		// Create a STUN request with CreatePermission method
		CreatePermissionRequest createPermissionRequest = CreatePermissionRequest.createRequest(_peerAddress);
		RequestProcessor createPermissionProcessor = new RequestProcessor(_turnConnection, createPermissionRequest, this);
		// Start the permission request
		createPermissionProcessor.sendAsynchronous(0);
		// The flag is set as soon as the request is queued. requestProcessorDone later overwrites
		// it with the real outcome.
		_permissionCreated = true;
	}
	
	@Override
	public void startKeepAlive(){
		super.startKeepAlive();
		// Start the permissions refresher
		_permissionsRefresher = new Refresher(_turnConnection, REFRESH_TIMEOUT) {
			
			@Override
			public StunRequest createRequest() {
				return CreatePermissionRequest.createRequest(_peerAddress);
			}
		};
	}
	
	@Override
	public void close() {
		super.close();
		// Stop the permissions refresher
		if (_permissionsRefresher != null) {
			_permissionsRefresher.stop();
		}
		
		// Channel 0 is passed because this class registers only by peer address. Removing the last
		// user stops the allocation refresher.
		_turnConnection.removeClientConnection(_peerAddress, 0);
	}
	
	@Override
	public void send(ByteBuffer data) {
		
		if (logger.isLoggable(Level.FINER)){
			logger.finer("Sending relayed. Data: " + DataUtils.byteBufferToString(data));
		}
		// Create a Send indication from the data
		ByteBuffer indication = SendIndication.generateIndication(data, _peerAddress);
		if (logger.isLoggable(Level.FINER)){
			logger.finer("Sending relayed. Indication: " + DataUtils.byteBufferToString(indication));
		}
		// Send it
		_turnConnection.send(indication);
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		// The local side of a relayed connection is the relayed address on the TURN server. It is
		// null until an allocation response has arrived.
		return _turnConnection.getAllocatedAddress();

	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return _peerAddress;
	}

	public boolean isSecured() {
		// UDP and TCP relays are not secured
		return false;
	}

	public boolean isStream() {
		// Relay is always connectionless
		return false;
	}

	public ByteBuffer getData() {
		return null;
	}

	/**
	 * Callback for the relay server peer permissions - just takes note of whether the operation was successful
	 */
	@Override
	public void requestProcessorDone(RequestProcessor requestProcessor) {
		if (requestProcessor.isOkResponse()){
			if (logger.isLoggable(Level.FINE)){
				logger.fine("Create permissions done for " + toString());
			}
			_permissionCreated = true;
		}
		else{
			// A failure makes isConnectionActive() report false. A null response means the request
			// timed out, so there is no error attribute to read.
			_permissionCreated = false;
			if (logger.isLoggable(Level.WARNING)){
				if(requestProcessor.getResponse() != null){
					logger.warning("Create permissions failed for " + 
							((ErrorCodeAttribute) requestProcessor.getResponse().getAttribute(StunAttribute.AttributeType.ERROR_CODE)).toString() + " " + toString());
				}else {
					logger.warning("TimedOut for CreatePermission request = " + Arrays.toString(requestProcessor.getRequest().getTransactionId()));
				}
			}
		}
	}

}
