/*
 * Abstract connection to one peer address that runs both sides of ICE checks; subclasses supply
 * send and isConnectionActive. Outgoing checks go through a RequestProcessor and come back through
 * requestProcessorDone to the client listener. Incoming checks arrive in requestReceived, are
 * stored as _lastRequest, and are either answered at once or handed to the server listener, which
 * later calls a response method. Other packets go to the data listener, and startKeepAlive sends
 * periodic indications until close.
 */
package com.ibm.ice.connections;

import com.ibm.ice.impl.ICEPasswordsManager;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.nio.NioClientExtention;
import com.ibm.network.agent.nio.NioServerExtention;
import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.MessageClass;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;
import com.ibm.stun.utils.Usage;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An ICE connection to one peer address: sends and answers connectivity checks (STUN Binding
 * with short-term credentials, RFC 5245 section 7) and passes every other packet on as media.
 */
public abstract class IceConnection extends BaseStunClientConnection implements ClientConnection,
		RequestProcessorListener {
	private static final Logger logger = Logger.getLogger(IceConnection.class.getName());
	private static final int KEEP_ALIVE_MS = 15000;
	/**
	 * The STUN error code that ICE uses for a role conflict.
	 */
	private static final int ROLE_CONFLICT = 487;

	private ConnectionListener _listener;
	private IceConnectivityCheckServerListener _serverListener;
	private IceConnectivityCheckClientListener _clientListener;
	private IceConnectionDataListener _dataListener;
	/** The last check received: the one a response answers. */
	private StunRequest _lastRequest;
	/**
	 * Processor of the current outgoing check; each new check replaces it, and close stops it.
	 */
	private RequestProcessor _check;
	private String _userName;
	/**
	 * Remote password of the last check sent; a success response must verify against it.
	 */
	private String _password;
	private StunTimerTask _keepAlive;

	public IceConnection() {
		super(createUsage(), ICEPasswordsManager.getInstance());
	}

	private static Usage createUsage() {
		Usage usage = new Usage(false);
		// Incoming Binding requests use short-term credentials, with passwords from the shared
		// ICEPasswordsManager passed to the base class.
		usage.setServerMethodUsage(MessageMethod.BINDING, true, Usage.AuthenticationType.SHORT_TERM);
		return usage;
	}

	public abstract boolean isConnectionActive();

	public abstract void send(ByteBuffer data);

	public void close() {
		// Only cancels the timer and the retransmissions; _check stays set, so a later
		// cancelConnectivtyCheck still reaches it.
		if (_keepAlive != null) {
			_keepAlive.cancel();
			_keepAlive = null;
		}
		if (_check != null) {
			_check.stop();
		}
	}

	public void setListener(ConnectionListener listener) {
		_listener = listener;
	}

	public void setConnectivityCheckServerListener(IceConnectivityCheckServerListener listener) {
		_serverListener = listener;
	}

	public void setConnectivityCheckClientListener(IceConnectivityCheckClientListener listener) {
		_clientListener = listener;
	}

	public void setDataListener(IceConnectionDataListener listener) {
		_dataListener = listener;
	}

	public void setUserNameAndPassword(String userName, String password) {
		_userName = userName;
		_password = password;
	}

	/** Binding indications every 15 s keep NAT bindings open on the selected pair. */
	public void startKeepAlive() {
		// A call made while the timer is running does nothing. Because close clears the field, a
		// later call starts a new timer.
		if (_keepAlive != null) {
			return;
		}
		_keepAlive = new StunTimerTask() {
			public void timer() {
				send(new StunIndication(MessageType.get(MessageMethod.BINDING, MessageClass.INDICATION), null)
						.encode());
				// Each firing reschedules this same task object, and that object is what close
				// cancels.
				StunTimer.instance().schedule(this, KEEP_ALIVE_MS);
			}
		};
		StunTimer.instance().schedule(_keepAlive, KEEP_ALIVE_MS);
	}

	public void sendConnectivityCheck(String userName, String password, int priority, boolean useCandidate,
			boolean isControlling, long tieBreaker) {
		// Stores the remote password so that requestProcessorDone can verify the response's
		// integrity.
		setUserNameAndPassword(userName, password);
		StunRequest request = new StunRequest(MessageMethod.BINDING);
		request.addAttribute(StunAttribute.create(AttributeType.USERNAME, userName));
		// The mask sends the int as unsigned 32 bits in 4 bytes, so -1 goes out as 4294967295.
		request.addAttribute(StunAttribute.create(AttributeType.PRIORITY, priority & 0xffffffffL, 4));
		if (useCandidate) {
			// USE-CANDIDATE has no value; its presence is the flag.
			request.addAttribute(new StunAttribute(AttributeType.USE_CANDIDATE, new byte[0]));
		}
		request.addAttribute(StunAttribute.create(
				isControlling ? AttributeType.ICE_CONTROLLING : AttributeType.ICE_CONTROLLED, tieBreaker, 8));
		request.setIntegrityKey(password);
		// Stops the previous check's retransmissions before _check is replaced.
		cancelConnectivtyCheck();
		_check = new RequestProcessor(this, request, this);
		_check.sendAsynchronous(0);
	}

	public void cancelConnectivtyCheck() {
		RequestProcessor check = _check;
		if (check != null) {
			check.cancelRetransmissions();
		}
	}

	public void requestProcessorDone(RequestProcessor processor) {
		StunResponse response = processor.getResponse();
		IceConnectivityCheckClientListener listener = _clientListener;
		if (listener == null) {
			return;
		}
		// Success needs an OK response whose integrity verifies with the stored remote password;
		// anything else falls through to the error handling.
		if (processor.isOkResponse() && response.checkIntegrity(_password)) {
			AddressAttribute mapped = (AddressAttribute) response.getAttribute(AttributeType.XOR_MAPPED_ADDRESS);
			// Without XOR-MAPPED-ADDRESS, the local address stands in for the mapped one; the
			// USE-CANDIDATE flag is read from the request that was sent.
			listener.onConnectivityCheckSucceded(this, mapped != null ? mapped.getAddress() : getLocalAddress(),
					processor.getRequest().getAttribute(AttributeType.USE_CANDIDATE) != null);
			return;
		}
		// A missing response, or one without ERROR-CODE, is reported as failure code 0.
		ErrorCodeAttribute error = response == null ? null
				: (ErrorCodeAttribute) response.getAttribute(AttributeType.ERROR_CODE);
		// Code 487 goes to its own callback instead of onConnectivityCheckFailed.
		if (error != null && error.getCode() == ROLE_CONFLICT) {
			listener.onConnectivityCheckRoleConflict(this);
		} else {
			listener.onConnectivityCheckFailed(this, (short) (error == null ? 0 : error.getCode()));
		}
	}

	/** A check that passed the Usage checks: remembered for the response, then handed on. */
	@Override
	public void requestReceived(StunRequest request) {
		StunAttribute user = request.getAttribute(AttributeType.USERNAME);
		StunAttribute priority = request.getAttribute(AttributeType.PRIORITY);
		StunAttribute controlling = request.getAttribute(AttributeType.ICE_CONTROLLING);
		StunAttribute controlled = request.getAttribute(AttributeType.ICE_CONTROLLED);
		StunAttribute tieBreaker = controlling != null ? controlling : controlled;
		// Stored before the listener runs, so that its reply, through either response method,
		// answers this request.
		_lastRequest = request;
		IceConnectivityCheckServerListener listener = _serverListener;
		if (listener == null) {
			// With no server listener, every check gets a success response right away.
			sendConnectivityCheckResponse();
			return;
		}
		// PRIORITY is narrowed to int, so values above 2147483647 arrive negative. A missing
		// priority or tie-breaker reads as 0, and ICE-CONTROLLING wins when both role attributes
		// are present.
		listener.onConnectivityCheckRequest(this, priority == null ? 0 : (int) priority.getNumber(),
				request.getAttribute(AttributeType.USE_CANDIDATE) != null, controlling != null, controlled != null,
				tieBreaker == null ? 0 : tieBreaker.getNumber(), user.getString());
	}

	/** Success response with the peer's address as seen here, signed with the local password. */
	public void sendConnectivityCheckResponse() {
		// Answers only the latest check: if another check arrived in between, that one gets the
		// response.
		StunRequest request = _lastRequest;
		if (request == null) {
			return;
		}
		StunResponse response = request.createResponse();
		response.addAttribute(new AddressAttribute(AttributeType.XOR_MAPPED_ADDRESS, getRemoteAddress()));
		// Signed with the local short-term password looked up by the request's USERNAME, not with
		// the _password used for outgoing checks.
		response.setIntegrityKey(ICEPasswordsManager.getInstance().getShortTermPassword(
				request.getAttribute(AttributeType.USERNAME).getString()));
		send(response.encode());
	}

	public void sendConnectivityCheckRoleConflictResponse() {
		StunRequest request = _lastRequest;
		if (request != null) {
			// Does nothing when no check has arrived yet.
			request.sendErrorMessage(ROLE_CONFLICT, "Role Conflict");
		}
	}

	@Override
	public boolean isMixedConnection() {
		return true;
	}

	@Override
	public void dataReceived(ByteBuffer data) {
		IceConnectionDataListener listener = _dataListener;
		// The slice shares the bytes from the current position to the limit, and moving the
		// original's position to its limit marks them all consumed for the caller.
		ByteBuffer media = data.slice();
		data.position(data.limit());
		if (listener != null) {
			listener.onData(media);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("No data listener on " + this);
		}
	}

	/** Binding indications are keep-alives and need nothing. */
	@Override
	public void indicationReceived(StunIndication indication) {
	}

	/** The UDP socket under a direct connection, for an engine that sends media itself. */
	public DatagramSocket getDatagramSocket() throws SocketException {
		// Only a direct connection whose client and server sides are the NIO extension classes
		// yields a socket; every other case throws.
		if (this instanceof IceDirectConnection
				&& ((IceDirectConnection) this)._connection instanceof NioClientExtention) {
			Object server = ((NioClientExtention) ((IceDirectConnection) this)._connection).getServerConnection();
			if (server instanceof NioServerExtention) {
				return ((NioServerExtention) server).getDatagramChannel().socket();
			}
		}
		throw new SocketException("No datagram socket of its own for " + this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getLocalAddress() + " -> " + getRemoteAddress();
	}
}
