/*
 * Serves UDP through one non-blocking DatagramChannel that is registered with an NioAgent, and
 * keeps one NioUdpClientConnection per remote address. onRead copies each received datagram into
 * its own buffer, finds or creates the peer's connection in _clientConnections, tells the listener
 * about new peers and passes the data to handleData. Outgoing datagrams go through send, which
 * copies them into _sendQueue and switches the channel to OP_WRITE when the queue grows from empty
 * to one entry. onWrite drains the queue in order and switches back to OP_READ once it is empty.
 * Buffer sizes are given in kilobytes, either from system properties or from Configuration.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.utils.Configuration;
import com.ibm.utils.MessagesSupressor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioUdpServerConnection extends NioServerConnection implements NioServerExtention {

    private static final String CLASS_NAME = NioUdpServerConnection.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Agent that registers the channel, changes its interest ops and cancels it on close.
     */
    protected NioAgent _server;
    private DatagramChannel _datagramChannel;
    /**
     * Pending outgoing datagrams in FIFO order, guarded by synchronizing on the list itself,
     * because send callers and onWrite both touch it.
     */
    List<SendContext> _sendQueue = new ArrayList<SendContext>();
    /**
     * Reused for every receive. A datagram longer than 2048 bytes is cut to fit, because
     * DatagramChannel.receive silently discards the rest.
     */
    private ByteBuffer _readBuff = ByteBuffer.allocateDirect(2048);
    /**
     * Keyed by the sender address that receive returns or by the destination passed to
     * createConnection. createConnection also locks the map so that its get-then-put runs as one
     * step.
     */
    private Map<InetSocketAddress, NioUdpClientConnection> _clientConnections = Collections.synchronizedMap(new HashMap<InetSocketAddress, NioUdpClientConnection>());
    /**
     * Process-wide overrides in kilobytes, or -1 when the property is unset.
     */
    private static int s_sendBufferSize;
    private static int s_receiveBufferSize;
    /**
     * Per-instance sizes in bytes, after the kilobyte values are multiplied by 1024.
     */
    private int _sendBufferSize;
    private int _receiveBufferSize;

    static {
        // Integer.getInteger returns null when the property is missing or not a number, and that
        // maps to -1, meaning Configuration decides.
        Integer val = Integer.getInteger("ibm.ice.send.buffer.size"); //$NON-NLS-1$
        s_sendBufferSize = val == null ? -1 : val.intValue();
        val = Integer.getInteger("ibm.ice.receive.buffer.size"); //$NON-NLS-1$
        s_receiveBufferSize = val == null ? -1 : val.intValue();
        // The warning is logged only when both properties are set; a single override still takes
        // effect, just without the log line.
        if (s_sendBufferSize != -1 && s_receiveBufferSize != -1) {
            if (logger.isLoggable(Level.WARNING)) {
                StringBuffer buff = new StringBuffer();
                buff.append("Client is using locally predefined send/receive " +
                		"buffer size");
                buff.append("ibm.ice.send.buffer.size"); //$NON-NLS-1$
                buff.append(" = ");
                buff.append(s_sendBufferSize);
                buff.append(" KB ");
                buff.append("ibm.ice.receive.buffer.size"); //$NON-NLS-1$
                buff.append(" = ");
                buff.append(s_receiveBufferSize);
                buff.append(" KB.");
                logger.warning(buff.toString());
            }
        }
    }

    protected NioUdpServerConnection(NioAgent server, InetAddress hostAddress,
            int port) throws IOException {
        this(server, new InetSocketAddress(hostAddress, port));

    }

    protected NioUdpServerConnection(NioAgent server,
            InetSocketAddress localAddress) throws IOException {
        // Each size takes the system property if it is set, otherwise Configuration, and then
        // converts kilobytes to bytes, so 64 becomes 65536.
        _sendBufferSize = s_sendBufferSize != -1 ? s_sendBufferSize
                : Configuration.getInstance().getSendBufferSize();
       
        _sendBufferSize *= 1024;
        _receiveBufferSize = s_receiveBufferSize != -1 ? s_receiveBufferSize
                : Configuration.getInstance().getReceiveBufferSize();
        
        _receiveBufferSize *= 1024;
        if (logger.isLoggable(Level.FINER)) {
        	StringBuffer buff = new StringBuffer();
        	buff.append("Creating new UDP Socket Server connection: ");
        	buff.append(localAddress);
        	buff.append(" asked sendBuffer size = " + _sendBufferSize );
        	buff.append("B asked receiveBuffer size = " + _receiveBufferSize);
        	buff.append(" B");
            logger.finer(buff.toString());
        }
        _server = server;
        try {
            // The channel must be non-blocking before the agent registers it for reads, and this
            // object is passed along with the registration.
            _datagramChannel = DatagramChannel.open();
            _datagramChannel.configureBlocking(false);
            _datagramChannel.socket().bind(localAddress);
            _datagramChannel.socket().setReceiveBufferSize(_receiveBufferSize);
            _datagramChannel.socket().setSendBufferSize(_sendBufferSize);

            _server.register(_datagramChannel, SelectionKey.OP_READ, this);
        } catch (IOException e) {

            e.printStackTrace();
            // The channel is closed before the exception is rethrown, so a failed constructor does
            // not leave the port bound.
            if (_datagramChannel != null) {
                try {
                    _datagramChannel.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
            }
            throw e;
        }
    }

    /**
     * The size is given in kilobytes. The operating system may adjust it, which is why the log
     * shows both the requested and the resulting size. Failures are only printed, so
     * _sendBufferSize can then differ from what the socket uses.
     */
    public void setSendBufferSize(int size) {
        _sendBufferSize = size * 1024;
        try {
            _datagramChannel.socket().setSendBufferSize(_sendBufferSize);
            if (logger.isLoggable(Level.FINE)) {
            	StringBuffer buff = new StringBuffer();
            	buff.append("New size for sendBuffer: ");
            	buff.append(_datagramChannel.socket().getLocalAddress());
            	buff.append(" asked sendBuffer size = ");
            	buff.append(_sendBufferSize);
            	buff.append("B new sendBuffer size = ");
            	buff.append(_datagramChannel.socket().getSendBufferSize());
            	buff.append(" B");
                logger.fine(buff.toString());
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Same as setSendBufferSize, but for the receive buffer; the size is in kilobytes and failures
     * are only printed.
     */
    public void setReceitveBufferSize(int size) {
        _receiveBufferSize = size * 1024;
        try {
            _datagramChannel.socket().setReceiveBufferSize(_receiveBufferSize);
            if (logger.isLoggable(Level.FINE)) {
            	StringBuffer buff = new StringBuffer();
            	buff.append("New size for receiveBuffer: ");
            	buff.append(_datagramChannel.socket().getLocalAddress());
            	buff.append(" asked receiveBuffer size = ");
            	buff.append(_receiveBufferSize);
            	buff.append("B new receiveBuffer size = ");
            	buff.append(_datagramChannel.socket().getReceiveBufferSize());
            	buff.append(" B");
                logger.fine(buff.toString());
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onRead() throws IOException {
        try {
            _readBuff.clear();
            // In non-blocking mode receive returns null when no datagram is waiting. Otherwise it
            // fills _readBuff from position 0 and leaves the position at the datagram length,
            // which becomes the exact size of the copy below. For example, a 120-byte datagram
            // gives a 120-byte buffer with position 0 and limit 120. The copy is needed because
            // _readBuff is overwritten by the next read.
            InetSocketAddress socketAddress = (InetSocketAddress) _datagramChannel.receive(_readBuff);

            if (null == socketAddress) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("onRead(): receive() returned null");
                }
                return;
            }

            // TODO buffer pool. need to make sure that each connection gets its own buffer
            ByteBuffer dispatchBuff = ByteBuffer.allocate(_readBuff.position());
            // prepare the read buffer to be copied to the dispatch buffer
            _readBuff.flip();
            // copy data to dispatch buffer
            dispatchBuff.put(_readBuff);
            // prepare the dispatch buffer to be passed to the connections'
            // message handling
            dispatchBuff.flip();

            // debug print
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Received: " + dispatchBuff + " From: " + socketAddress);
            }

            // The first datagram from an unknown address creates a connection with no listener and
            // fires connectionCreated; later datagrams from that address reuse the same
            // connection.
            NioUdpClientConnection udpConnection = _clientConnections.get(socketAddress);
            if (udpConnection == null) {
                udpConnection = createConnection(socketAddress, null);
                if (null != _listener) {
                    _listener.connectionCreated(udpConnection);
                }
            }
            udpConnection.handleData(dispatchBuff);

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs when the channel is writable. In non-blocking mode send returns 0 when the socket
     * buffer has no room for the whole datagram. The loop then stops and leaves that datagram at
     * the head of the queue, so it is tried again on the next call.
     */
    @Override
    protected void onWrite() throws IOException {

        synchronized (_sendQueue) {
            while (!_sendQueue.isEmpty()) {
                SendContext sendContext = _sendQueue.get(0);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Sending from queue [" + _sendQueue.size() + "]: " + sendContext.getBuffer() + " From: " + getServerAddress()
                            + " To: " + sendContext.getAddress());
                }
                try {
                    int sent = _datagramChannel.send(sendContext.getBuffer(), sendContext.getAddress());
                    if (sent == 0) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("Not enough room for datagram. Returning.");
                        }
                        break;
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String str = "IOException occured: " +
                                e + "Destination Route = " +
                                sendContext.getAddress();
                        // The warning is logged only when MessagesSupressor returns false for this
                        // text.
                        boolean suppressed = MessagesSupressor.GetInstance().
                                suppressMsg(str);
                        
                        if(!suppressed){
                            logger.warning(str + " .suppressed.");
                        }
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Exception occured: " + e + "Destination Route = " + sendContext.getAddress());
                    }
                }
                // The head is removed both after a successful send and after an exception, so a
                // datagram that throws is dropped, not retried.
                _sendQueue.remove(0);
            }

            // The channel returns to read-only interest only when everything was sent; after a
            // break it keeps OP_WRITE.
            if (_sendQueue.isEmpty()) {
                _server.changeOps(_datagramChannel, SelectionKey.OP_READ);
            }
        }
    }

    /**
     * The connection is looked up by its remote address, so a later datagram from that address
     * creates a new connection.
     */
    public void removeConnection(ClientConnection clientConnection) {
        _clientConnections.remove(clientConnection.getRemoteAddress());
    }

    /**
     * The map's own lock keeps onRead and other callers from creating two connections for one
     * address. An existing connection gets the new listener only when one is given, so the null
     * that onRead passes never clears a listener already set.
     */
    public NioUdpClientConnection createConnection(InetSocketAddress destination, ConnectionListener listener) {
      synchronized (_clientConnections) {
        NioUdpClientConnection udpConnection = _clientConnections.get(destination);

        if (udpConnection == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Creating new connection to: " + destination);
            }
            udpConnection = new NioUdpClientConnection(this, destination, listener);
            _clientConnections.put(destination, udpConnection);
        } else if (listener != null) {
            udpConnection.setListener(listener);
        }
        return udpConnection;
      }
    }

    /**
     * The remaining bytes of buff are copied, which moves the caller's buffer position to its
     * limit; the caller can then reuse buff. A size of 1 after the add means the queue was empty,
     * so OP_WRITE is requested once per burst, and onWrite keeps it until the queue empties.
     */
    public void send(ByteBuffer buff, InetSocketAddress destination) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Queueing to send [" + _sendQueue.size() + "]: " + buff + " From: " + getServerAddress() + " To: " + destination);
        }
        // send datagram
        synchronized (_sendQueue) {
            ByteBuffer sendBuff = ByteBuffer.allocate(buff.remaining());
            sendBuff.put(buff);
            sendBuff.flip();
            _sendQueue.add(new SendContext(sendBuff, destination));
            if (_sendQueue.size() == 1) {
                _server.changeOps(_datagramChannel, SelectionKey.OP_WRITE);
            }
        }
    }

    public InetSocketAddress getServerAddress() {
        return (InetSocketAddress) _datagramChannel.socket().getLocalSocketAddress();
    }

    /**
     * The order is: cancel the registration, close the socket and channel, then forget all peers.
     * Peer connections are only dropped from the map and are not closed themselves.
     */
    public void close() {
        try {
            if(logger.isLoggable(Level.INFO) && _datagramChannel!= null && _datagramChannel.socket()!= null){
                logger.info("closing UDP connection on :" + _datagramChannel.socket().getLocalSocketAddress());
            }
            _server.cancel(_datagramChannel);
            _datagramChannel.socket().disconnect();
            _datagramChannel.socket().close();
            _datagramChannel.close();
            _clientConnections.clear();
            
        } catch (IOException e) {

            e.printStackTrace();
        }
        
    }

    /**
     * Pairs the private copy of a datagram made by send with the address it goes to.
     */
    public static class SendContext {
        ByteBuffer _buff;
        SocketAddress _socketAddress;

        public SendContext(ByteBuffer buff, SocketAddress socketAddress) {
            _buff = buff;
            _socketAddress = socketAddress;
        }

        public ByteBuffer getBuffer() {
            return _buff;
        }

        public SocketAddress getAddress() {
            return _socketAddress;
        }
    }

    public DatagramChannel getDatagramChannel() {
        return _datagramChannel;
    }
}
