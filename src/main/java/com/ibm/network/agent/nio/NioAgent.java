package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionFactory;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.utils.MessagesSupressor;
import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only the selector thread touches the selector. Other threads queue ChangeRequests and call
 * wakeup, so a blocked select returns and applies them.
 */
public class NioAgent implements Runnable, ConnectionFactory {
	private static final String CLASS_NAME = NioAgent.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	// The selector we'll be monitoring
	protected Selector _selector;

	// A list of ChangeRequest instances
	private List<ChangeRequest> _pendingChanges = new LinkedList<ChangeRequest>();

	private Set<SelectableChannel> _registeredSockets = new HashSet<SelectableChannel>();
	private Thread _serverThread = null;
	private boolean _running = false;

	public NioAgent() throws IOException {
		_selector = SelectorProvider.provider().openSelector();
		start();
	}

	public void run() {
		_running = true;
		while (_running) {
			try {
				// Pending changes are applied before each select, so registrations queued by other
				// threads take effect.
				synchronized (_pendingChanges) {
					for (ChangeRequest change : _pendingChanges) {
						change.execute();
					}
					_pendingChanges.clear();
				}

				// Wait for an event one of the registered channels
				_selector.select();
				// stop clears _running and wakes the selector. Closing the channels happens here,
				// on the selector thread.
				if (_running) {
					// Iterate over the set of keys for which events are available
					for (SelectionKey key : _selector.selectedKeys()) {
						// Skips keys cancelled since they were selected.
						if (key.isValid()) {
							((NioBaseConnection) key.attachment()).executeNetworkEvent(key.readyOps());
						}
					}
					// The selector never removes keys from the selected set itself. Without this
					// clear, handled keys would be reported again.
					_selector.selectedKeys().clear();
				} else {
					// Running was stopped so, close all sockets and stop the selector

					for (SelectableChannel socket : _registeredSockets) {
						socket.close();
					}

					_registeredSockets.clear();
					_selector.close();
					return;
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					boolean wasSuppressed = MessagesSupressor.GetInstance().suppressMsg(e.getLocalizedMessage());
					if (!wasSuppressed) {
						logger.log(Level.SEVERE, e.getLocalizedMessage() + " .suppressed.", e);
					}
				}
			}
		}
	}

	protected void changeOps(SelectableChannel socket, int ops) {
		synchronized (_pendingChanges) {
			// change the interest ops of an already registered channel
			_pendingChanges.add(new ChangeRequest(_selector, socket, ChangeRequest.CHANGEOPS, ops, null));
		}
		// Wakes a blocked select so the queued change is applied promptly.
		_selector.wakeup();
	}

	protected void register(SelectableChannel socket, int op, Object attachment) throws ClosedChannelException {

		// Queue a channel registration
		synchronized (_pendingChanges) {
			// register the channel with the selector
			_pendingChanges.add(new ChangeRequest(_selector, socket, ChangeRequest.REGISTER, op, attachment));
		}

		// Recorded so that stop can close every channel.
		_registeredSockets.add(socket);

		// Finally, wake up our selecting thread so it can make the required changes
		_selector.wakeup();
	}

	protected void cancel(SelectableChannel socket) {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("cancel: " + socket);
		}

		// Cancellation completes at the next select, hence the wakeup. A channel whose registration
		// is still queued has no key yet; the queued registration skips it once it is closed.
		SelectionKey key = socket.keyFor(_selector);
		if (key != null)
			key.cancel();
		// Finally, wake up our selecting thread so it can make the required changes
		_selector.wakeup();
	}

	public ServerConnection createServerConnection(TransportType transport,
			InetSocketAddress address, ConnectivityListener listener) throws IOException {
		NioServerConnection serverConnection = null;
		// A null transport defaults to UDP. Any other transport returns null.
		if (transport == TransportType.UDP || transport == null) {
			serverConnection = new NioUdpServerConnection(this, address);
		} else if (transport == TransportType.TCP) {
			serverConnection = new NioTcpServerConnection(this, address);
		}

		if (serverConnection != null && listener != null) {
			serverConnection.setListener(listener);
		}

		return serverConnection;

	}

	/**
	 * Called from the constructor, so the selector thread runs as soon as the agent exists.
	 */
	public void start() {

		_serverThread = new Thread(this, "Network Layer thread");
		_serverThread.setDaemon(true);
		_serverThread.start();
	}

	public void stop() {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Stopping Agent");
		}

		_running = false;
		_selector.wakeup();
	}

	public ClientConnection createClientConnection(TransportType transport, InetSocketAddress address,
			InetSocketAddress localAddress, ConnectionListener listener) throws IOException {
		ClientConnection clientConnection = null;
		if (transport == TransportType.UDP || transport == null) {
			// Each UDP client gets a fresh server connection. localAddress is used only for TCP.
			NioUdpServerConnection serverConnection = new NioUdpServerConnection(this, null, 0);
			clientConnection = serverConnection.createConnection(address, listener);
		} else if (transport == TransportType.TCP) {
			clientConnection = new NioTcpClientConnection(this, address, listener, localAddress);
		}
		return clientConnection;
	}

}
