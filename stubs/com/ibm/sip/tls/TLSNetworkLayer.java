/*
 * Builds one TLS context in setSipStack from the stack's com.ibm.sip.tls.* settings, loading JKS
 * key and trust stores from the named files, and makes TLS sockets from it. Plain TCP and UDP
 * sockets go straight to JAIN-SIP's default layer. setSipStack must run before any TLS socket is
 * asked for, because the TLS methods use the context it builds, and a security or file error there
 * surfaces as an IllegalStateException.
 */
package com.ibm.sip.tls;

import gov.nist.core.net.DefaultNetworkLayer;
import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the TLS set-up of the SIP stack the softphone was written for, on JAIN-SIP. The
 * softphone names the JSSE provider, the key and trust manager algorithms and the key store of its
 * TLS connections in the stack settings com.ibm.sip.tls.* (SoftphoneServiceAdapter.addTLSConfiguration).
 * JAIN-SIP opens its sockets through the class its setting gov.nist.javax.sip.NETWORK_LAYER names
 * (the softphone preferences name this one): plain sockets as JAIN-SIP's own layer does, TLS
 * sockets with the trust manager of the named provider and the key store's keys.
 */
public class TLSNetworkLayer implements NetworkLayer {

    private final NetworkLayer plain = DefaultNetworkLayer.SINGLETON;
    private SSLContext context;

    public void setSipStack(SipStackImpl stack) {
        Properties settings = stack.getConfigurationProperties();
        if (settings.getProperty("com.ibm.sip.tls.provider") == null) {
            return; // no TLS settings: a TLS listening point fails
        }
        try {
            char[] password = settings.getProperty("com.ibm.sip.tls.key.store.password").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(settings.getProperty("com.ibm.sip.tls.key.manager"));
            kmf.init(load(settings.getProperty("com.ibm.sip.tls.key.store.file"), password), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(settings.getProperty("com.ibm.sip.tls.trust.manager"),
                    settings.getProperty("com.ibm.sip.tls.provider"));
            tmf.init(load(settings.getProperty("com.ibm.sip.tls.trust.store.file"),
                    settings.getProperty("com.ibm.sip.tls.trust.store.password").toCharArray()));
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore load(String file, char[] password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
    }

    public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
        return (SSLSocket) context.getSocketFactory().createSocket(address, port);
    }

    public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
        return (SSLSocket) context.getSocketFactory().createSocket(address, port, myAddress, 0);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        return plain.createServerSocket(port, backlog, bindAddress);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return plain.createSocket(address, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
        return plain.createSocket(address, port, myAddress);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
        return plain.createSocket(address, port, myAddress, myPort);
    }

    public DatagramSocket createDatagramSocket() throws SocketException {
        return plain.createDatagramSocket();
    }

    public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
        return plain.createDatagramSocket(port, laddr);
    }
}
