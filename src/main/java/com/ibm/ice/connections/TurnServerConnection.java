package com.ibm.ice.connections;

import com.ibm.ice.impl.ConnectionAgent;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.client.Refresher;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.AllocateRequest;
import com.ibm.stun.messages.ChannelDataMessage;
import com.ibm.stun.messages.DataIndication;
import com.ibm.stun.messages.ErrorResponse;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.RefreshRequest;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.Usage;
import com.ibm.utils.Configuration;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Extends BaseStunClientConnection to wrap communication with a TURN server
 *
 */
public class TurnServerConnection extends BaseStunClientConnection implements ConnectionListener, RequestProcessorListener{
	private static final String CLASS_NAME = TurnServerConnection.class.getName();
	
	// Logger reference
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	
	// Active client connection used for all communications
	ClientConnection _turnConnection;
	
	// The TURN server we're communicating with
	private InetSocketAddress _turnServerAddress;
	private TransportType _turnServerTransport;

	// Delegate that is notified when an allocation is created
	TurnServerAllocationListener _turnAllocationListener;

	//List of active client connections using the current connection (multiplexed op)
	private Map<InetSocketAddress, IceRelayedConnection> _clientConnections = new HashMap<InetSocketAddress, IceRelayedConnection>();
	
	//List of active channel numbers using the current connection (multiplexed op)
	private Map<Integer, IceRelayedConnection> _channelConnections = new HashMap<Integer, IceRelayedConnection>();

	// The client's IP
	private InetSocketAddress _localAddress;
	
	// Relayed address on the turn server
	protected InetSocketAddress _allocatedAddress;
	// The client's server-reflexive address as seen by the turn server
	protected InetSocketAddress _reflexiveAddress;
	
	// Periodic request to keep the allocation alive 
	private Refresher _allocationRefresher = null;

	private static final String PROPERTY_TURN_SERVER_UDP_HOST = "av.TurnServerUdpHost";
	private static final String PROPERTY_TURN_SERVER_UDP_PORT = "av.TurnServerUdpPort";
	private static final String PROPERTY_TURN_SERVER_TCP_HOST = "av.TurnServerTcpHost";
	private static final String PROPERTY_TURN_SERVER_TCP_PORT = "av.TurnServerTcpPort";

	/**
	 * If no usable TURN address is found, the constructor returns early with _turnConnection left
	 * null, and no connection is opened.
	 */
	public TurnServerConnection(ServerConnection serverConnection) {
		// Initialize with the TURN usage
		super(createUsage(), null);
		
		_localAddress = serverConnection.getServerAddress();
		calculateTurnServerAddressAndTransport();
		if (null == _turnServerAddress) {
			// Don't initiate the connections, failed to create the allocation because of wrong or missing configuration
			return;
		}

		// UDP reuses the local server socket. TCP needs its own client connection, built by
		// createConnection().
		if (_turnServerTransport == TransportType.UDP) {
			_turnConnection = serverConnection.createConnection(_turnServerAddress, this);
		}
		else {
			createConnection();
		}
	}

	/**
	 * Lookup order is the UDP properties, then the TCP properties, then the deprecated argument.
	 * When the UDP properties are missing, the transport stays TCP even if the deprecated argument
	 * supplies the address. The address and transport end up either both null or both set.
	 */
	private void calculateTurnServerAddressAndTransport() {
		TransportType turnTransport = TransportType.UDP; 
		InetSocketAddress addrTurnUDP = getTurnServerAddress(PROPERTY_TURN_SERVER_UDP_HOST, PROPERTY_TURN_SERVER_UDP_PORT);

		// Check if we have UDP address to Turn. If we don't look for TCP target.  
		InetSocketAddress turnServerAddress = null;
		if (null != addrTurnUDP) {
			turnServerAddress = addrTurnUDP;
		} else {
			InetSocketAddress addrTurnTCP = getTurnServerAddress(PROPERTY_TURN_SERVER_TCP_HOST, PROPERTY_TURN_SERVER_TCP_PORT);
			turnTransport = TransportType.TCP;
			if (null != addrTurnTCP) {
				turnServerAddress = addrTurnTCP;
			}
		}
		try {
			// In case TurnServer property is not defined, use the argument value
			if (null == turnServerAddress) {
				turnServerAddress = Configuration.getInstance().getDeprecatedTurnServerArg();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("The argumen turnServer " + Configuration.getInstance().getDeprecatedTurnServerArg() + 
							    " is used, since configuration settings are not usable");
				}
			}
			else { // Using the property values
				if (null != Configuration.getInstance().getDeprecatedTurnServerArg() && logger.isLoggable(Level.FINE)) {
					logger.fine("The argumen turnServer " + Configuration.getInstance().getDeprecatedTurnServerArg() + 
							    " is ignored, configuration settings are used");
				}
			}
		} catch (NoSuchMethodError e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("The argumen turnServer is not accessible and therefore ignored");
			}
		}
		
		if (null != turnServerAddress) {
			// Drops TURN when the IP families differ. For example, an IPv4 local interface cannot
			// reach an IPv6 TURN server.
			if (false == isSameProtocol(_localAddress, turnServerAddress)) {
				if (logger.isLoggable(Level.INFO)) { 
                    logger.info("Avoid TURN, protocol mismatch of local interface: " + _localAddress + " and TURN server: " + turnServerAddress);
				}
				turnServerAddress = null;
				turnTransport     = null;
			}		    
		}
		else {
			turnTransport     = null;
		}
		_turnServerAddress   = turnServerAddress;
		_turnServerTransport = turnTransport;
	}

	private boolean isSameProtocol(InetSocketAddress localAddress, InetSocketAddress turnServerAddress) {
		// Any address that is not Inet4Address counts as non-IPv4. That includes an unresolved
		// address, whose getAddress() is null.
		boolean isV4local = localAddress.getAddress() instanceof java.net.Inet4Address; 
		boolean isV4Turn  = turnServerAddress.getAddress() instanceof java.net.Inet4Address;
		return isV4local == isV4Turn;
	}
	
	/**
	 * Create the Usage object for this connection - these are the only
	 * supported methods
	 * 
	 * @return Usage object
	 */
	private static Usage createUsage() {
		// Only DATA messages coming from the server are accepted, with no authentication.
		Usage usage = new Usage(false);

		usage.setServerMethodUsage(MessageMethod.DATA, true,
				Usage.AuthenticationType.NONE);

		return usage;
	}

	/***
	 * Require an allocation with the turn server
	 * @param allocationListener - listener of allocation regsponse
	 */
	public void createAllocation(TurnServerAllocationListener allocationListener, boolean isIPv6) {
		_turnAllocationListener = allocationListener;
		// Create and send allocation request 
		AllocateRequest allocationRequest = AllocateRequest.createRequest(0, false,
				false, null, isIPv6);
		// The response is delivered to this object's requestProcessorDone(). That method also
		// handles responses to refresh and deallocation requests only if they share this listener,
		// which the close() request does not.
		RequestProcessor processor = new RequestProcessor(this,
				allocationRequest, this);
		processor.sendAsynchronous(0);

	}

	/**
	 * send deallocation request 
	 */
	public void close() {
		// The refresher is stopped before the lifetime-0 request goes out, so it cannot extend the
		// allocation again afterwards. The reply to the deallocation is ignored.
		if (_allocationRefresher != null){
			_allocationRefresher.stop();
		}
		if (_turnConnection == null) {
			return; // no TURN server in use: nothing to deallocate
		}
		StunRequest deallocationRequest = RefreshRequest.createRequest(0);
		RequestProcessor deallocationReq = new RequestProcessor(this, deallocationRequest, new RequestProcessorListener() {
			
			@Override
			public void requestProcessorDone(RequestProcessor requestProcessor) {
				// send de-allocation request (lifetime = 0) no response
				return;
				
			}
		});
		deallocationReq.sendAsynchronous(0);
	}

	/**
	 * send data thru established allocation (channelData)
	 * @param request - the (already encapsulated) data request to be sent
	 */
	public void send(ByteBuffer request) {
		_turnConnection.send(request);
	}

	/**
	 * set the client connection mapping to TURN relay server using its peerAddress 
	 * each Set will add new connection to the map and wait for responses.
	 * Responses for deadline connections can be properly identified and disregarded.
	 * 
	 * @param peer - the peer address in use
	 * @param clienntConnection - the IceRelayedConnection that uses this peer
	 */
	public synchronized void setClientConnection(InetSocketAddress peer, IceRelayedConnection clientConnection) {
		// Idempotent: a refresher is only created for the first user after the connection was
		// idle.
		startAllocationRefresher();
		_clientConnections.put(peer, clientConnection);
	}
	/**
	 * set the client connection using its channelNumber 
	 * (assumed to be unique per client connection)
	 * 
	 * @param channelNumber - the channle number in use
	 * @param clientConnection - the IceRelayedConnection that uses this channel
	 */
	public synchronized void setChannelConnection(int channelNumber, IceRelayedConnection clientConnection) {
		startAllocationRefresher();
		_channelConnections.put(channelNumber, clientConnection);
	}

	/**
	 * Called when we assume the first relayed connection is starting. Create and
	 * Start the allocation Refresher and store it in the _allocationRefresher
	 */
	private void startAllocationRefresher() {
		if (_allocationRefresher == null) {
			// The period of 3550 stays below the 3600 lifetime requested on each refresh.
			_allocationRefresher = new Refresher(this,
					3550) {

				@Override
				public StunRequest createRequest() {
					return RefreshRequest.createRequest(3600);
				}
			};
		}
	}

	/**
	 * Remove a client connection from turn server allocated connections list
	 * If we reached the last connection also switch to cleanup mode
	 * 
	 * @param peer address in use
	 * @param channelNumber of the connection to be removed
	 */
	public synchronized void removeClientConnection(InetSocketAddress peer, int channelNumber) {
		// Callers fill in whichever key they did not register with (for example channel 0). That
		// key simply matches nothing.
		_clientConnections.remove(peer);
		_channelConnections.remove(channelNumber);
		// The allocation refresher stops only when no peer user and no channel user remain.
		if (_allocationRefresher != null && _clientConnections.isEmpty() && _channelConnections.isEmpty()) {
			// start cleanup stage by stopping the allocation Refresher
			_allocationRefresher.stop();
			_allocationRefresher = null; // remove the reference, so it can be garbage-collected
		}
	}

	/**
	 * @return the allocatedAddress
	 */
	public InetSocketAddress getAllocatedAddress() {
		return _allocatedAddress;
	}

	/**
	 * @return the reflexiveAddress
	 */
	public InetSocketAddress getReflexiveAddress() {
		return _reflexiveAddress;
	}

	/**
	 * @return whether the TURN client connection is stream based
	 */
	public boolean isStream() {
		return _turnConnection.isStream();
	}

	/***
	 * Overwrite the channelDataReceived of BaseStunClientConnection
	 * to distribute the input among client connections
	 * 
	 * @param connection - the connection the data was received on
	 * @param data - the content of the request/response
	 */
	public void channelDataReceived(ClientConnection connection, ByteBuffer data) {
		ChannelDataMessage channelDataMsg = new ChannelDataMessage(connection, data);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Received a Channel Data: \r\n" + channelDataMsg.toString());
		}
		// Dispatches by channel number. Data for an unregistered channel is dropped silently.
		IceRelayedConnection clientConnection = _channelConnections.get(channelDataMsg.getChannelNumber());
		if (clientConnection != null) {
			clientConnection.onData(clientConnection, ByteBuffer.wrap(channelDataMsg.getData()));
		}
	}

	/***
	 * Overwrite the indicationReceived of BaseStunClientConnection
	 * to distribute the input among client connections
	 * 
	 * @param indication - the received indication
	 */
	public void indicationReceived(StunIndication indication) {
		// Only Data indications are dispatched. Any other indication is logged and dropped.
		if (indication.getType() == MessageType.DATA_INDICATION) {
			DataIndication response = (DataIndication) indication;
			XorPeerAddressAttribute xorPeerAddressAttr = (XorPeerAddressAttribute) response
					.getAttribute(StunAttribute.AttributeType.XOR_PEER_ADDRESS);
			if (xorPeerAddressAttr == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.info("Received DATA indication without a XOR_PEER_ADDRESS attribute");
				}
				return;
			}
			DataAttribute dataAttr = (DataAttribute) response
					.getAttribute(StunAttribute.AttributeType.DATA);
			if (dataAttr == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.info("Received DATA indication without a DATA attribute");
				}
				return;
			}
			// The lookup key is the XOR-PEER-ADDRESS from the indication. It must equal the
			// address passed to setClientConnection, or the data is dropped.
			IceRelayedConnection clientConnection = _clientConnections.get(xorPeerAddressAttr.getAddress());
			if (clientConnection != null) {
				clientConnection.onData(clientConnection, ByteBuffer.wrap(dataAttr.getData()));
			}
		}
		else {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Don't support SEND Indication. Ignoring.");
			}
		}
	}

	/**
	 * callback method to allocation response
	 */
	@Override
	public void requestProcessorDone(RequestProcessor requestProcessor) {
		if (requestProcessor.isOkResponse()) {
			// Grab the allocate response
			StunResponse allocateResponse = requestProcessor.getResponse();
			// Grab the allocated address 
			AddressAttribute xorRelayedAddress = (AddressAttribute) allocateResponse.getAttribute(StunAttribute.AttributeType.XOR_RELAYED_ADDRESS);
			// Both addresses are reset first, so a missing attribute yields null rather than a
			// value left over from an earlier allocation.
			_allocatedAddress = null;
			if (xorRelayedAddress != null) {
				_allocatedAddress = xorRelayedAddress.getAddress();
			}
			// Grab the reflexive address 
			AddressAttribute xorMappedAddress = (AddressAttribute) allocateResponse.getAttribute(StunAttribute.AttributeType.XOR_MAPPED_ADDRESS);
			_reflexiveAddress  = null;
			if (xorMappedAddress != null) {
				_reflexiveAddress = xorMappedAddress.getAddress();
			}
			// Trigger the notification
			if (_turnAllocationListener != null) {
				_turnAllocationListener.allocationCreated(this, _allocatedAddress, _reflexiveAddress);
			}
		}
		else {
			// A non-null response here is treated as an ErrorResponse.
			StunResponse response = requestProcessor.getResponse();
			if (response != null) {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("Allocation " + _turnConnection + " failed due to: " + ((ErrorResponse) response).getErrorMessage());
				}
			}
			else {
				// No response. Initiate a retransmit of allocation over TCP
				if (logger.isLoggable(Level.INFO)) {
					logger.info("Allocation TimedOut " + this);
				}
				// If a request over TCP, timed out no need to retry over TCP
				if (false == _turnConnection.isStream()) {

					InetSocketAddress addrTurnTCP = getTurnServerAddress(PROPERTY_TURN_SERVER_TCP_HOST, PROPERTY_TURN_SERVER_TCP_PORT);

					if (null != addrTurnTCP) {
						// Found TCP target to use now
						if (logger.isLoggable(Level.INFO)) {
							logger.info("Failed to connect to TURN server using UDP transport, failing over to TCP");
						}
						// Address and transport are updated together under the same lock as the
						// synchronized map methods.
						synchronized(this) {
							_turnServerAddress    = addrTurnTCP;
							_turnServerTransport = TransportType.TCP;
						}
						if (_turnAllocationListener != null) {
							// Only the target address and transport change here. _turnConnection
							// still refers to the old connection until createConnection() or
							// setTurnClientConnection() replaces it. allocationFailed is not
							// reported in this case.
							_turnAllocationListener.tcpFailOver(this);
						}
						// switch to TCP and start a new allocation process again
						return;
					}
				}
			}
			if (_turnAllocationListener != null) {
				_turnAllocationListener.allocationFailed(this);
			}
		}
	}

	/**
	 * Set client Turn Connection.
	 * Override an existing turn connection which is used for ALL the
	 * channels to PEER Remote hosts.
	 * 
	 * @param turnClientConnection the turn connection to set
	 */
	public void setTurnClientConnection(ClientConnection turnClientConnection) {
		// The previous connection is replaced without being closed here.
		if (logger.isLoggable(Level.WARNING) && _turnConnection != null ) {
			logger.warning("Overriding TURN client connection with a new one");
		}
		_turnConnection = turnClientConnection;
	}

	
	private InetSocketAddress getTurnServerAddress(String hostProp, String portProp) {
		String host = null;
		String port = null;

		try {
			host = Configuration.getInstance().getProperty(hostProp);
			port = Configuration.getInstance().getProperty(portProp);
		} catch (NoSuchMethodError e) {
			if (logger.isLoggable(Level.FINE)){
				logger.fine("Properties are not accessible, ignore TURN server configuration settings");
			}
		}
		
		InetSocketAddress turnServer = null;
		
		if (host == null || port == null || host.equals("0.0.0.0")) {
			return turnServer;
		}
		String turnServerIp = null;
		int turnServerPort = 0;
		try {
			// The host name is resolved once, when the configuration is read. A lookup failure or
			// a non-numeric port leaves the result null.
			turnServerIp = Inet4Address.getByName(host).getHostAddress();
			turnServerPort = Integer.parseInt(port);
			// Also rejects a host name that resolves to the wildcard address.
			if ((null != turnServerIp) && !turnServerIp.equals("0.0.0.0")) {
				turnServer = new InetSocketAddress(turnServerIp, turnServerPort);
			}
		} catch (UnknownHostException ueh) {
			if (logger.isLoggable(Level.WARNING)){
				logger.warning(host + " - Turn server host name is unknown. Please check NAT Traversal configuration settings.");
			}
		} catch (NumberFormatException e){
			if (logger.isLoggable(Level.WARNING)){
				logger.warning("Turn server port " + port + " is invalid. Please check NAT Traversal configuration settings.");
			}
		}
		
		return turnServer;
	}
	
	public void createConnection() {
		// Create the new client connection
		try {
			_turnConnection = ConnectionAgent.getInstance().createClientConnection(_turnServerTransport, _turnServerAddress, _localAddress, this);
		} catch (IOException e) {
			// A failed creation leaves _turnConnection null. It is only logged, and nothing is
			// rethrown.
			_turnConnection = null;
		}
		if (null != _turnConnection) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("New connection to TURN Server " + _turnConnection + " from: " + _localAddress + " to: " + _turnServerAddress + " (" + _turnServerTransport + ")");
			}
			_turnConnection.setListener(this);
		} else {
			if (logger.isLoggable(Level.WARNING)) {			
				logger.warning("Failed to create client connection to TURN Server, from: " + _localAddress + " to: " + _turnServerAddress + "(" + _turnServerTransport + ")");
			}
		}
	}

	/**
	 * Get TURN client connection used to all channels to PEER Remote hosts
	 * @return the TURN client connection 
	 */
	public ClientConnection getTurnConnection() {
		return _turnConnection;
	}
}
