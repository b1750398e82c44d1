/*
 * Shares one UDP channel from the channel framework among many per-peer client connections. The
 * constructor opens the channel asynchronously and blocks until ready() or destroy() wakes it,
 * then takes the read and write interfaces and starts the first read. Outgoing data flows from
 * send to write to WriteHandler.flushWriteQueue, which keeps at most one asynchronous write
 * outstanding and is resumed by the write callbacks. Incoming datagrams reach
 * ReadHandler.readData, which maps the sender address to a client through getCliet, creating one
 * on first contact. The write queue, the outstanding buffer and writeActive are guarded by the
 * _writeQueue monitor, and the client map by its own monitor.
 */
package com.ibm.network.agent.cf;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.socket.SocketServerConnection;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.ConnectionReadyCallback;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.udp.channel.UDPBuffer;
import com.ibm.wsspi.udp.channel.UDPContext;
import com.ibm.wsspi.udp.channel.UDPReadCompletedCallback;
import com.ibm.wsspi.udp.channel.UDPReadRequestContext;
import com.ibm.wsspi.udp.channel.UDPRequestContextFactory;
import com.ibm.wsspi.udp.channel.UDPWriteCompletedCallback;
import com.ibm.wsspi.udp.channel.UDPWriteRequestContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CFrameworkUdpServerConnection extends SocketServerConnection implements ConnectionReadyCallback {
    private static final Logger logger = Logger.getLogger(CFrameworkUdpServerConnection.class.getName());
    private static final String CLASS_NAME = CFrameworkUdpServerConnection.class.getName();
    /**
     * Pending WritePacket entries in FIFO order; its monitor also guards writeActive,
     * outstandingBuffers and the counters updated in the write callbacks and in the flush loop.
     */
    private List<Object> _writeQueue = new ArrayList<Object>();
    /**
     * One client per remote address; both createConnection and getCliet look up here, so repeated
     * datagrams from the same sender reach the same client.
     */
    private Map<SocketAddress, CFramworkUdpClientConnection> _clientConnections = new HashMap<SocketAddress, CFramworkUdpClientConnection>();
    private InetSocketAddress _localServerAddress = null;
    private OutboundVirtualConnection _vc = null;
    private UDPContext _channel = null;

    /**
     * Sending counts send calls, sent counts writes that finished at once, failed counts writes
     * left pending, and completed or error count those pending writes as their callback arrives.
     */
    private long _stat_sendingMessagess = 0;
    private long _stat_sentMessagess = 0;
    private long _stat_failedSentMessagess = 0;
    private long _stat_errorMessagess = 0;
    private long _stat_completedMessagess = 0;
    /**
     * Blocks the caller until the channel reports ready or destroyed; readHandler, writeHandler
     * and the two flags, though declared further down, are already initialized here because Java
     * runs field initializers before the constructor body.
     */
    protected CFrameworkUdpServerConnection(InetSocketAddress address, VirtualConnectionFactory vcf) throws IOException {
        if (logger.isLoggable(Level.FINER))
            logger.finer("Creating new UDP Socket Server connection: " + address);
        try {
            // vcf is the device side's virtual connection factory
            _vc = (OutboundVirtualConnection) vcf.createConnection();
            // Create a new UDPRequestContext and connect our VirtualConnection with it

            String host = (address != null) ? address.getHostName() : "*";
            int port = address != null ? address.getPort() : 0;
            // ready() and destroy() set their flag and notify under this same monitor, so a
            // callback that arrives before wait() is not lost: the loop sees the flag and skips
            // waiting.
            synchronized (_vc) {
                _vc.connectAsynch(UDPRequestContextFactory.getRef().createUDPRequestContext(host, port),
                        this);
                while (!_isReady && !_isDestroyed) {
                    _vc.wait();
                }
                // Reached when destroy() fired before ready(); this IOException is caught by the
                // handler below and wrapped a second time.
                if (!_isReady) {
                    throw new IOException("UDP channel could not be opened: " + address);
                }
            }
            // Only valid after ready(): this UDP context supplies the read and write interfaces
            // that every later send and receive uses.
            _channel = (UDPContext) _vc.getChannelAccessor();
            writeContext = _channel.getWriteInterface();
            readContext = _channel.getReadInterface();
            // Returned by getServerAddress() and therefore reported as the local address of every
            // client this instance creates.
            _localServerAddress = new InetSocketAddress(_channel.getLocalAddress(),
                    _channel.getLocalPort());
            if (logger.isLoggable(Level.FINER))
                logger.finer("local Address = " + _localServerAddress);

            // Initialize the read side of the UDP connection
            VirtualConnection virtualConnection = readContext.read(readHandler, false);
            // A non-null return means the read finished synchronously; reads are reissued until
            // one stays pending, after which arriving datagrams are delivered through
            // ReadHandler.complete.
            while (virtualConnection != null) {
                // Keep on reading until the read no longer completes immediately
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, "setUDPConnectionContext", "ERROR ON FIRST READ");
                }
                virtualConnection = readContext.read(readHandler, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null factory or the readiness failure above, reaches the
            // caller as an IOException carrying the cause.
            throw new IOException("Could not create UDP server connection: " + address, e);
        }

    }

    @Override
    public void close() {
        // Holding the queue lock while clearing keeps flushWriteQueue from dequeuing at the same
        // time; packets not yet written are dropped, not sent.
        synchronized (_writeQueue) {
            _writeQueue.clear();
            _vc.close(null);
        }
    }

    public void removeConnection(ClientConnection clientConnection) {
        synchronized (_clientConnections) {
            // Keyed by the client's remote address, so this removes whatever client is currently
            // registered for that peer.
            _clientConnections.remove(clientConnection.getRemoteAddress());
        }
    }

    /**
     * Returns the single client for address, creating it if absent; for an existing client the
     * listener is replaced only when a non-null one is given, so getCliet's null listener never
     * clears one.
     */
    public CFramworkUdpClientConnection createConnection(InetSocketAddress address,
            ConnectionListener listener) {
        if (logger.isLoggable(Level.FINER))
            logger.finer("Create connection to: " + address);

        synchronized (_clientConnections) {
            CFramworkUdpClientConnection client = _clientConnections.get(address);
            if (client == null) {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Creating new connection to: " + address);
                client = new CFramworkUdpClientConnection(this, address, listener);
                _clientConnections.put(address, client);
            } else if (listener != null) {
                client.setListener(listener);
            }
            return client;
        }
    }

    @Override
    public InetSocketAddress getServerAddress() {
        return _localServerAddress;
    }

    @Override
    public void send(ByteBuffer bb, InetSocketAddress _peerAddress) {
        if (logger.isLoggable(Level.FINER))
            logger.fine("send the " + bb + " to: " + _peerAddress);
        // copy the ByteBuffer into a pooled WsByteBuffer
        WsByteBuffer tmp = WsByteBufferPoolManagerImpl.getRef().allocate(bb.remaining());
        tmp.clear();
        tmp.put(bb);
        tmp.flip();

        _stat_sendingMessagess++;
        // Every 1000th call, such as the 1000th and the 2000th, logs the statistics.
        if (_stat_sendingMessagess % 1000 == 0) {
            printStatistic();
        }
        // Write the message
        write(tmp, _peerAddress);

    }

    /**
     * Built only when INFO is enabled; completed and error counts are summed because either
     * callback ends a pending write.
     */
    private void printStatistic() {
        if (logger.isLoggable(Level.INFO)) {
            StringBuffer buff = new StringBuffer();
            buff.append("Local Server Address = ");
            buff.append(this._localServerAddress);

            buff.append("\nSendingMessage = ");
            buff.append(this._stat_sendingMessagess);
            buff.append("\nSentMessage = ");
            buff.append(this._stat_sentMessagess);
            buff.append("\nFailedSentMessage = ");
            buff.append(this._stat_failedSentMessagess);
            buff.append("\nCompleted + Error Messages = ");
            buff.append(this._stat_completedMessagess + this._stat_errorMessagess);
            logger.info(buff.toString());
        }
    }

    /**
     * Enqueues under the lock, then flushes outside it; flushWriteQueue takes the lock again and
     * does nothing while a write is pending, so the packet waits for that write's callback.
     */
    private void write(WsByteBuffer buffer, InetSocketAddress addr) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Writing the " + buffer + " to: " + addr);
        }
        synchronized (_writeQueue) {
            _writeQueue.add(new WritePacket(addr, buffer));
        }
        writeHandler.flushWriteQueue();
    }

    private WriteHandler writeHandler = new WriteHandler();
    private ReadHandler readHandler = new ReadHandler();
    // It is incorrect to reuse the WsByteBuffers passed to the write()
    // call, but the application still needs to release the buffer.
    // Hang on to the last written buffer, and release it on the next
    // flush of the write queue.
    private WsByteBuffer outstandingBuffers = null;
    // true while an asynchronous write is pending
    protected boolean writeActive = false;
    private UDPReadRequestContext readContext = null;
    private UDPWriteRequestContext writeContext = null;

    /**
     * Completion callback for asynchronous writes: both outcomes clear writeActive under the lock
     * and then restart the flush, so the queue keeps draining after an error as well.
     */
    public class WriteHandler implements UDPWriteCompletedCallback {

        @Override
        public void error(VirtualConnection vc, UDPWriteRequestContext wsc, IOException ioe) {
            synchronized (_writeQueue) {
                _stat_errorMessagess++;
                // Mark that the write is inactive, then flush the write queue
                writeActive = false;
            }
            flushWriteQueue();
        }

        @Override
        public void complete(VirtualConnection vc, UDPWriteRequestContext wsc) {
            synchronized (_writeQueue) {
                _stat_completedMessagess++;
                // Mark that the write is inactive, then flush the write queue
                writeActive = false;
            }
            flushWriteQueue();
        }

        /**
         * Sends queued packets in order until one write stays pending or the queue empties. A
         * write that completes immediately loops straight on; one that goes asynchronous sets
         * writeActive, which ends the loop until complete() or error() clears it. Example: with
         * three queued packets where the second goes pending, the first is sent, the second
         * started, and the third waits for the callback.
         */
        private void flushWriteQueue() {
            try {
                synchronized (_writeQueue) {
                    // Check if you are ready to write

                    while (!writeActive) {
                        // Release the most recently written set of data, while we re-write again
                        // It is incorrect to reuse the WsByteBuffer's.
                        if (outstandingBuffers != null) {
                            // The loop only runs with writeActive false, so the previous packet's
                            // buffer is never released while its write is still pending.
                            outstandingBuffers.release();
                            outstandingBuffers = null;
                        }
                        if (_writeQueue.isEmpty()) {
                            // Nothing to write
                            break;
                        }
                        // Removed before the write is attempted, so a packet whose write throws is
                        // not retried; its buffer is still released on the next flush through
                        // outstandingBuffers.
                        WritePacket writePacket = (WritePacket) _writeQueue.remove(0);
                        WsByteBuffer buffer = writePacket.getBuffer();
                        outstandingBuffers = buffer;
                        InetSocketAddress remoteAddr = writePacket.getAddr();
                        writeContext.setBuffer(buffer);

                        VirtualConnection virtualConnection = writeContext.write(remoteAddr,
                                writeHandler, false);

                        // Null means the channel queued the write and will call writeHandler
                        // later.
                        if (virtualConnection == null) {
                            // The write didn't complete - mark the write path as active
                            writeActive = true;
                            _stat_failedSentMessagess++;
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CLASS_NAME, "flushWriteQueue", "Write did NOT complete");
                            }
                        } else {
                            _stat_sentMessagess++;
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are only logged; writeActive keeps its value, so if it is still false
                // the next write() or callback resumes the flush.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.logp(Level.SEVERE, CLASS_NAME, "flushWriteQueue",
                            "Caught Exception when writing data " + e.getMessage());
                }
            }
        }
    }

    /**
     * Receives datagrams: complete() hands the context to readData, while error() only logs and
     * issues no further read.
     */
    public class ReadHandler implements UDPReadCompletedCallback {

        /**
         * @see com.ibm.wsspi.udp.channel.UDPReadCompletedCallback#error(com.ibm.wsspi.channel.framework.VirtualConnection,
         *      com.ibm.wsspi.udp.channel.UDPReadRequestContext, java.io.IOException)
         */
        @Override
        public void error(VirtualConnection vc, UDPReadRequestContext rsc, IOException ioe) {
            // Something has gone wrong with the connection; only log it
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "error", "ReadHandler: read error: connection is dropped");
            }
        }

        /**
         * @see com.ibm.wsspi.udp.channel.UDPReadCompletedCallback#complete(com.ibm.wsspi.channel.framework.VirtualConnection,
         *      com.ibm.wsspi.udp.channel.UDPReadRequestContext)
         */
        @Override
        public void complete(VirtualConnection vc, UDPReadRequestContext rsc) {
            readData(rsc);
        }

        /**
         * Drains every datagram already available: each is copied, given to the sender's client,
         * its pooled buffer released and another read issued; a null return leaves that read
         * pending for the next complete() call.
         */
        private void readData(UDPReadRequestContext context) {
            UDPBuffer buffer = context.getUDPBuffer();
            WsByteBuffer byteBuffer = buffer.getBuffer();
            InetSocketAddress address = (InetSocketAddress) buffer.getAddress();
            CFramworkUdpClientConnection client = null;
            try {
                while (true) {
                    client = getCliet(address);
                    // Copy the WsByteBuffer into a heap ByteBuffer
                    int size = byteBuffer.position();
                    byteBuffer.flip();
                    ByteBuffer bbuff = ByteBuffer.allocate(size);
                    byteBuffer.get(bbuff.array(), 0, size);
                    bbuff.position(0);
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Received From" + address + " Buff: " + bbuff);

                    client.handleData(bbuff);
                    // Released after handleData returns; bbuff is an independent copy that the
                    // client may keep.
                    byteBuffer.release();

                    VirtualConnection virtualConnection = context.read(this, false);
                    if (virtualConnection == null) {
                        // No more data right now; the next read completes through this callback
                        break;
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.finer("One more message");
                    }
                    // The context now holds the new datagram, so buffer, pooled buffer and sender
                    // are refreshed before the next pass.
                    buffer = context.getUDPBuffer();
                    byteBuffer = buffer.getBuffer();
                    address = (InetSocketAddress) buffer.getAddress();
                }
            } catch (NullPointerException npe) {
                if (logger.isLoggable(Level.SEVERE))
                    logger.log(Level.SEVERE, "NPE during read()", npe);
            }
        }

    }

    /**
     * Written only under the _vc monitor by ready() and destroy(), and read there by the
     * constructor's wait loop.
     */
    private boolean _isReady = false;
    private boolean _isDestroyed = false;

    @Override
    public void destroy(Exception arg0) {
        // the channel has gone away
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("channel destroyed");
        }
        // Wakes the constructor so it can stop waiting and throw when ready() never arrived.
        synchronized (_vc) {
            _isDestroyed = true;
            _vc.notifyAll();
        }

    }

    @Override
    public void ready(VirtualConnection arg0) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("channel opened" + this.hashCode());
        synchronized (_vc) {
            _isReady = true;
            logger.fine("channel opened iside sync" + this.hashCode());
            _vc.notify();
        }
    }

    /**
     * Looks up or creates the sender's client. The listener hears of a new client only after the
     * map lock is released, and only for a client created here, not one made through
     * createConnection directly. createConnection is called while the lock is held, which works
     * because Java monitors are reentrant.
     */
    private CFramworkUdpClientConnection getCliet(InetSocketAddress address) {
        CFramworkUdpClientConnection client;
        boolean created = false;
        synchronized (_clientConnections) {
            client = _clientConnections.get(address);
            if (client == null) {
                client = createConnection(address, null);
                created = true;
            }
        }
        if (created && _listener != null)
            _listener.connectionCreated(client);
        return client;
    }

    /**
     * Both buffer size setters ignore their argument.
     */
    @Override
    public void setSendBufferSize(int arg0) {

    }

    @Override
    public void setReceitveBufferSize(int arg0) {

    }

}
