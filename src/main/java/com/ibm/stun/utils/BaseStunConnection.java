/*
 * Receives bytes from a ClientConnection as its ConnectionListener, sorts them into STUN messages
 * or other data, and sends each to a hook method that subclasses can override. onData passes the
 * buffer to handleBuffer. handleBuffer parses STUN messages and sends each by message class to
 * handleIndication, handleRequest or handleResponse, and passes non-STUN bytes to handleData. When
 * a Usage is given, the request and indication checks use it to decide method support and
 * authentication. Most default hooks only log a warning.
 */
package com.ibm.stun.utils;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.utils.MessagesSupressor;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseStunConnection implements ConnectionListener
{
	private static final String CLASS_NAME = BaseStunConnection.class.getName();
	private static final Logger	logger = Logger.getLogger(CLASS_NAME);

	/**
	 * May be null; then the method-support and authentication checks on indications and requests
	 * are skipped.
	 */
	private Usage	_usage = null;
	/**
	 * Handed with the usage to StunMessage.createStunMessage for every parsed message.
	 */
	private PasswordsManager	_psManager = null;

	public BaseStunConnection(Usage usage, PasswordsManager psManager) {
		_usage = usage;
		_psManager = psManager;
	}

	/**
	 * Connect, send-completion and close events do nothing here; subclasses may override them.
	 */
	@Override
	public void	onConnected(ClientConnection connection) {
	}

	@Override
	public void	onData(ClientConnection connection, ByteBuffer data)
	{
		try {			
			// A stream may carry several messages in one buffer, so handleBuffer is called again
			// while the bytes left still form a complete message; a datagram buffer is handled
			// once.
			if (connection.isStream()){
				while (StunMessage.isCompleteMessage(data, true)){
					handleBuffer(connection, data);
				}
			} else{
				handleBuffer(connection, data);
			}
		} catch (Exception ex) {
			// Any exception from parsing or from a hook is logged and swallowed, so the listener
			// call returns normally.
			if (logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			}
		}
	}
	
	private void handleBuffer(ClientConnection connection, ByteBuffer data){
		// Each buffer takes one of three paths: a complete STUN message is parsed and dispatched,
		// non-STUN bytes go to handleData, and an incomplete STUN message is kept on a stream to
		// wait for more bytes or discarded on a datagram connection.
		boolean isSTUNmsg = StunMessage.isStunMessage(data);
		boolean isCompleteMsg = StunMessage.isCompleteMessage(data, connection.isStream());
			if (isCompleteMsg && isSTUNmsg){
				StunMessage message =
					StunMessage.createStunMessage(connection, data, _usage, _psManager);
				if (message != null)
				{
					switch (message.getType().getMessageClass())
					{
						case INDICATION:
							handleIndication(connection, (StunIndication) message);
							break;
	
						case REQUEST:
							handleRequest(connection, (StunRequest) message);
							break;
							
						case SUCCSESS_RESPONSE:
						case ERROR_RESPONSE:
							handleResponse(connection, (StunResponse) message);
							break;
	
						// Any other message class is ignored.
						default:
							break;
					}
				}
				else
				{
					// A failed parse is treated like an incomplete message, so the block below
					// keeps it on a stream or drops it on UDP.
					isCompleteMsg = false;
					if (logger.isLoggable(Level.FINE))
					logger.fine("incomplete STUN message detected.");
				}
			}else if(!isSTUNmsg){
				handleData(connection, data);
			}
			
			if (isSTUNmsg && !isCompleteMsg) {		
				if (connection.isStream()){
					if (logger.isLoggable(Level.FINE)){
						String msg = "incomplete TCP STUN message. will wait.";
						boolean issuppressed = MessagesSupressor.GetInstance().suppressMsg(msg);
						if (!issuppressed)
						logger.fine("incomplete TCP STUN message. will wait. .supressed.");
					}
				}else{
					if (logger.isLoggable(Level.WARNING)){
						logger.warning("incomplete UDP STUN message dropped."); 
					}
					// Moving position to limit discards the rest of the datagram.
					data.position(data.limit());
				}
			}
	}
	
	private void handleData(ClientConnection connection, ByteBuffer data){

		// On a mixed connection every non-STUN buffer goes to dataReceived. Otherwise only a
		// complete ChannelData message is accepted, and anything else closes the connection.
		if (isMixedConnection())
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Received Data from: "
						+ connection.getRemoteAddress() + "\n"
						+ DataUtils.byteBufferToString(data));
			}
			dataReceived(data);
		}
		else if (StunMessage.isCompleteMessage(data, connection.isStream())
			&& StunMessage.isChannelDataMessage(data))
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Received ChannelData from: "
						+ connection.getRemoteAddress() + "\n"
						+ DataUtils.byteBufferToString(data));
			}
			channelDataReceived(connection, data);
		}
		else
		{
			// A partial ChannelData frame on a stream returns without touching the buffer, so the
			// next read can complete it.
			if (connection.isStream() && !StunMessage.isCompleteMessage(data, true) && StunMessage.isChannelDataMessage(data)){
				if (logger.isLoggable(Level.FINER))
					logger.finer("TCP will wait for more channel data...");
				return;
			}

			if (logger.isLoggable(Level.SEVERE))
			{
				StringBuffer buffer2Print = new StringBuffer(100);
				buffer2Print.append("Received invalid STUN message:");
				buffer2Print.append(DataUtils.byteBufferToString(data, 50));
				buffer2Print.append(" more ").append(data.limit()-50).append("bytes - omitted.");
				// Datagrams above 300 bytes get an extra hint in the log.
				if (data.limit() > 300 && !connection.isStream())
					buffer2Print.append(" the size of the packet is not typical for VOIP RTP payload. expecting small packets of 10-230 bytes\n");
				logger.severe(connection.getRemoteAddress()
						+ "\n" + buffer2Print.toString());
			}
		
			//block me from trying to receive.
			connection.close();
			// Marks the whole buffer as consumed, so none of the rejected bytes are read again.
			data.position(data.limit());
		}
	}
	
	private void	handleIndication(ClientConnection connection, StunIndication indication)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Received a STUN indication from: "
					+ connection.getRemoteAddress() + "\n"
					+ indication.toString());
		}

		// Indications get no reply, so unsupported or unauthenticated ones are dropped silently;
		// these checks run only when a Usage was given.
		if (_usage != null)
		{
			if (!_usage.isSupported(indication.getType().getMethod()))
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("This STUN Indication is not supported. Ignoring");
				}
				return;
			}

			Usage.AuthenticationType authenticationType =
				_usage.getAuthenticationType(indication.getType().getMethod());

			// Authentication is required whenever the method's configured type is anything other
			// than NONE.
			if (authenticationType != Usage.AuthenticationType.NONE
				&& !indication.isAuthenticated())
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("This STUN Indication is not Authenticated. Ignoring");
				}
				return;
			}

		}

		// Any non-null list, even an empty one, counts as unknown attributes and drops the
		// indication.
		List<Short> unknownAttributes = indication.getUnknownAttributes();
		if (unknownAttributes != null)
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Received an indication with unknown attributes: "
						+ unknownAttributes);
			}
			return;
		}

		indicationReceived(indication);
	}

	private void	handleRequest(ClientConnection connection, StunRequest request)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Received a STUN request from: "
					+ connection.getRemoteAddress() + "\n"
					+ request.toString());
		}

		// Same checks as for indications, but a failing request is answered with an error: 400
		// when its method is not in the Usage, 401 when the method needs authentication and the
		// request is not authenticated.
		if (_usage != null)
		{
			if (!_usage.isSupported(request.getType().getMethod()))
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("This STUN Request is not supported here. Returning error.");
				}
				request.sendErrorMessage(400,
					"Bad Request - Request not supported");
				return;
			}

			Usage.AuthenticationType authenticationType =
				_usage.getAuthenticationType(request.getType().getMethod());

			if (authenticationType != Usage.AuthenticationType.NONE
				&& !request.isAuthenticated())
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("This STUN Request is not Authenticated. Returning error.");
				}
				request.sendErrorMessage(401, "Unauthorized");
				return;
			}

		}

		// The 420 error carries the unknown attribute list back to the sender; as with
		// indications, a non-null list is enough to trigger it.
		List<Short> unknownAttributes = request.getUnknownAttributes();
		if (unknownAttributes != null)
		{
			request.sendErrorMessage(420, "Unknown Attribute",
				unknownAttributes);
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Received a request with unknown attributes: "
						+ unknownAttributes);
			}
			return;
		}

		requestReceived(request);
	}

	private void	handleResponse(ClientConnection connection, StunResponse response)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Received a STUN response from: "
					+ connection.getRemoteAddress() + "\n"
					+ response.toString());
		}

		// Responses pass straight to responseReceived, with no Usage or attribute checks.
		responseReceived(response);
	}


    //methods to override by child

	public boolean	isMixedConnection()
	{
		// Returning true makes handleData pass every non-STUN buffer to dataReceived instead of
		// requiring ChannelData.
		return false;
	}


	public void	dataReceived(ByteBuffer data)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Do not support DATA messages");
		}
	}

	public void	channelDataReceived(ClientConnection connection, ByteBuffer data)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Do not support ChannelData messages");
		}
	}

	public void	requestReceived(StunRequest request)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Do not support Requests messages");
		}
		// The default still answers an unhandled request with a 500 error, so the sender gets a
		// reply.
		request.sendErrorMessage(500,
			"Internal Error - do not support STUN requests");
	}

	public void	responseReceived(StunResponse response)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Do not support Responses messages");
		}
	}

	public void	indicationReceived(StunIndication indication)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Do not support Indication messages");
		}
	}

	public void	onSendCompleted(ClientConnection connection)
	{
	}

	public void	onClosed(ClientConnection connection)
	{
	}

}
