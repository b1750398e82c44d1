/*
 * Builds outgoing UDP packets for one named channel and owns the socket that receives on it.
 * setAddress must be called first so that getDatagramPacket can fill a packet aimed at that
 * address; before that, or after destroy, callers get an empty unaddressed packet. setSocket
 * starts a thread that hands the socket to the reader, and pause and resume forward to that
 * reader. All methods synchronize on the instance, so address, relay ids, socket and packet change
 * together.
 */
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.utils;

import com.ibm.collaboration.realtime.multimedia.ice.util.IDatagramPacketReader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChannelPacketHandler {

    private static final Logger _logger = Logger.getLogger(ChannelPacketHandler.class.getPackage().getName());

    /**
     * Shared fallback returned when no address is set; it carries no data and no destination.
     */
    private static final DatagramPacket NULL_PACKET = new DatagramPacket(new byte[0], 0);

    private String _name = null;

    private InetSocketAddress _address = null;

    private int _txId = -1;

    private int _rxId = -1;

    private IDatagramPacketReader _reader = null;

    private DatagramSocket _socket = null;

    private DatagramPacket _packet = null;

    private Thread _thread = null;

    public ChannelPacketHandler(String name) {
        _name = name;
    }

    /**
     * Returns the same packet object on every call, so a caller must send it before the next call
     * refills it.
     */
    public synchronized DatagramPacket getDatagramPacket(byte[] data, int length) {
        DatagramPacket packet = null;
        if (_packet != null) {
            byte[] buffer = data;
            int size = length;
            // Only a positive relay id is appended, so the default -1 and zero add nothing; for id
            // 4660 (0x1234) and length 10, size becomes 12 with bytes 0x12 and 0x34 at indexes 10
            // and 11.
            if (_txId > 0) {
                // append the relay id as two trailing bytes (big-endian)
                size += 2;
                buffer = new byte[size];
                System.arraycopy(data, 0, buffer, 0, length);
                buffer[buffer.length - 2] = (byte)(_txId >> 8);
                buffer[buffer.length - 1] = (byte)(0x00ff & _txId);
            }
            // Without a relay id the packet refers to the caller's array itself, not a copy.
            _packet.setData(buffer, 0, size);
            packet = _packet;
        }
        else {
            packet = NULL_PACKET;
        }
        return packet;
    }

    public synchronized void setAddress(InetSocketAddress address) {
        _address = address;
        // A fresh packet per address, so later getDatagramPacket calls are sent to the new
        // destination.
        _packet = new DatagramPacket(new byte[0], 0, _address.getAddress(), _address.getPort());
    }

    public synchronized InetSocketAddress getAddress() {
        return _address;
    }

    public synchronized void setTxRelay(int id) {
        _txId = id;
    }

    public synchronized int getTxRelay() {
        return _txId;
    }

    public synchronized void setRxRelay(int id) {
        _rxId = id;
    }

    public synchronized int getRxRelay() {
        return _rxId;
    }

    public synchronized void setSocket(
            final DatagramSocket socket, final IDatagramPacketReader reader) {
        // Relay ids are cleared on every call, even when the same socket is passed again.
        _txId = -1;
        _rxId = -1;
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("[Ice] setSocket - " + socket + " port=" + socket.getLocalPort() + " new inst?=" + (_socket != socket));
        }
        // Passing the current socket again keeps the existing reader and thread.
        if (_socket != socket) {
            _reader = reader;
            if (_socket != null) {
                _socket.close();
            }
            _socket = socket;
            _thread = new Thread("Ice - UDP Server:" + socket.getLocalSocketAddress()) {
                public void run() {
                    reader.run(socket);
                }
            };
            _thread.start();
        }
    }

    public synchronized DatagramSocket getSocket() {
        return _socket;
    }

    public synchronized void pause() {
        if (_reader != null) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("pause " + _name + " packet reader");
            }
            _reader.pause();
        }
    }

    public synchronized void resume() {
        if (_reader != null) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("resume " + _name + " packet reader");
            }
            _reader.resume();
        }
    }

    /**
     * Clears the address too, so getDatagramPacket returns the empty packet afterwards.
     */
    public synchronized void destroy() {
        _reader = null;
        if (_socket != null) {
            _socket.close();
        }
        _socket = null;
        _thread = null;
        _address = null;
        _packet = null;
    }
}
