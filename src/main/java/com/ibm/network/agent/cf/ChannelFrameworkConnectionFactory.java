/*
 * Abstract factory that builds UDP connections on the channel framework from a virtual connection
 * factory shared through a static field. Server requests create a CFrameworkUdpServerConnection on
 * the given address; client requests create a fresh one per call and return its per-peer client
 * for the destination. TCP, and any other transport value, yields null.
 */
package com.ibm.network.agent.cf;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionFactory;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.network.agent.socket.SocketClientConnection;
import com.ibm.network.agent.socket.SocketServerConnection;
import com.ibm.utils.TransportType;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ChannelFrameworkConnectionFactory implements ConnectionFactory {
    
    private static final Logger _logger = Logger.getLogger(ChannelFrameworkConnectionFactory.class.getName());
    private static VirtualConnectionFactory _vcf = null;
    
    /**
     * Must be called before either create method; otherwise the UDP constructor's call on a null
     * factory throws, which reaches the caller as an IOException.
     */
    public static void setVirtualConnectionFactory(VirtualConnectionFactory vcf) {
        _vcf = vcf;
    }
    
    
    @Override
    public ClientConnection createClientConnection(TransportType transport, InetSocketAddress address, InetSocketAddress localAddress, ConnectionListener listener) throws IOException {
        System.out.println("createClientConnection");
        if (_logger.isLoggable(Level.FINER))
            _logger.finer("Creating client connection: " + transport + "/" + address);
        SocketClientConnection clientConnection = null;
        if (transport == TransportType.TCP) {
            // TCP is not supported by this factory
            clientConnection = null;
        } else if (transport == TransportType.UDP) {
            // A null address makes the constructor request host "*" and port 0, and every client
            // call opens its own channel.
            CFrameworkUdpServerConnection local = new CFrameworkUdpServerConnection(null, _vcf);
            clientConnection = local.createConnection(address, listener);
        }
        return clientConnection;
    }

    
    @Override
    public ServerConnection createServerConnection(TransportType transport, InetSocketAddress address, ConnectivityListener listener) throws IOException {
        System.out.println("createServerConnection");
        if (_logger.isLoggable(Level.FINER))
            _logger.finer("Creating server connection: " + transport + "/" + address);
        SocketServerConnection serverConnection = null;
        if (transport == TransportType.TCP) {
            // TCP is not supported by this factory
            serverConnection = null;
        } else if (transport == TransportType.UDP) {
            serverConnection = new CFrameworkUdpServerConnection(address, _vcf);
        }
        // The listener is attached only when a connection was created and a listener was given.
        if (serverConnection != null && listener != null) {
            serverConnection.setListener(listener);
        }
        return serverConnection;
    }
    

}
