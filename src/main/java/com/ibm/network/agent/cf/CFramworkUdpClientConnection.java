/*
 * Represents one remote peer on a shared UDP server connection: sending delegates to the server
 * with this peer's address, received datagrams arrive through handleData from the server's read
 * handler, and closing only unregisters the peer.
 */
package com.ibm.network.agent.cf;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;
import com.ibm.network.agent.socket.SocketClientConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CFramworkUdpClientConnection extends SocketClientConnection {
    private final static Logger logger = Logger.getLogger(CFramworkUdpClientConnection.class.getName());
    
    private CFrameworkUdpServerConnection _serverConnection;
    private InetSocketAddress _peerAddress;

    protected CFramworkUdpClientConnection(CFrameworkUdpServerConnection serverConnection, InetSocketAddress destination, ConnectionListener listener) {
        if (logger.isLoggable(Level.FINER))
            logger.finer("Creating new UdpConnection: " + serverConnection.getServerAddress() + " - " + destination);
        _serverConnection = serverConnection;
        _peerAddress = destination;
        setListener(listener);
    }

    @Override
    public void send(ByteBuffer data) {
        // onSendCompleted fires once the server has copied and queued the data, which may be
        // before the datagram is actually written.
        _serverConnection.send(data, _peerAddress);
        if (_listener != null)
            _listener.onSendCompleted(this);
    }
    
    /**
     * Called by the server's ReadHandler with a heap copy of one datagram, which is passed on
     * together with the current listener.
     */
    protected void handleData(ByteBuffer buff) {
        MessageHandler.processData(this, _listener, buff);
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#getLocalAddress()
     */
    @Override
    public InetSocketAddress getLocalAddress() {
        return _serverConnection.getServerAddress();
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#getRemoteAddress()
     */
    @Override
    public InetSocketAddress getRemoteAddress() {
        return _peerAddress;
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#isSecured()
     */
    @Override
    public boolean isSecured() {
        return false;
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#isStream()
     */
    @Override
    public boolean isStream() {
        return false;
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#close()
     */
    @Override
    public void close() {
        // Only drops this peer from the server's map; the shared channel stays open, and a later
        // datagram from the same address creates a new client.
        _serverConnection.removeConnection(this);
    }

    /**
     * @see com.ibm.network.agent.socket.SocketClientConnection#getData()
     */
    @Override
    public ByteBuffer getData() {
        return null;
    }
}
