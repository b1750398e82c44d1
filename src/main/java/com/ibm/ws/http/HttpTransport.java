/*
 * Listens for HTTP or HTTPS connections on a server socket and passes each accepted socket to an
 * HttpServer as a connection. initialize reads the transport properties, chooses secure or plain
 * mode, opens or adopts the listening socket, and then starts a thread whose run loop accepts
 * connections until the shared alive flag is cleared. shutdown clears that flag and connects to
 * the listening port itself so the blocked accept returns, then waits for the thread. initialize
 * must run before shutdown, because shutdown uses the socket and thread that initialize creates.
 */
package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.Bundle;

public class HttpTransport implements Runnable
{

	private static TraceComponent tc = Tr.register(HttpTransport.class.getName(), "Web Container", "com.ibm.pvc.webcontainer.resources.messages");
	
	private HttpServer httpServer = null;
	private Thread acceptThread = null;
	private ServerSocket serverSocket = null;
	public static final String HOST = "Host";
	/**
	 * Set by initialize when it is given an SSLServerSocket or a non-empty set of SSL properties,
	 * and it decides which socket path is taken.
	 */
	private boolean isSecure = false;
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private String scheme = HTTP;

	public static final String PORT = "Port";
	public static final String MAX_CONNECT_BACKLOG = "MaxConnectBacklog";
	public static final String TCP_NO_DELAY = "TcpNoDelay";
	public static final String KEEP_ALIVE_ENABLE = "KeepAliveEnabled";
	
	private String host;
	/**
	 * A value of -1 means no Port property was given, and initialize then replaces it with 443 or
	 * 80.
	 */
	private int port = -1;
	/**
	 * Passed to the plain ServerSocket constructors and to the loopback SSL socket; the SSL socket
	 * created without an address gets only the port.
	 */
	private int backlog = 500;
	private boolean tcpNoDelay = true;
	/**
	 * Set true by initialize and cleared by shutdown on another thread; the accept loop in run
	 * keeps going only while it is true.
	 */
	private boolean alive;
	private int maxKeepAliveRequests;
	private int connectionIOTimeout;
	private int connectionKeepAliveTimeout;
	private boolean isKeepAlive = true;
	
	private boolean useLocalAddress = false;
	
	/**
	 * Filled by configureTrustManagers and configureKeyManagers, then read together by
	 * SSLContext.init in initialize.
	 */
	private TrustManagerFactory tmFact = null;
	private KeyManagerFactory kmFact = null;

	/**
	 * These values stay in effect unless the matching properties override them in initialize.
	 */
	public HttpTransport()
	{
		/* default values */
		maxKeepAliveRequests = 100;
		connectionKeepAliveTimeout = 5000;
		connectionIOTimeout = 5000;
	}

	/**
	 * Plain transport with a newly created socket: no SSL properties and no ready-made server
	 * socket.
	 */
	public void initialize(HttpServer httpServer, Properties properties)
		throws Exception
	{
		initialize(httpServer, properties, null, null);
	}

	public void initialize(HttpServer httpServer, Properties properties, Properties sslProperties)
		throws Exception
	{
		initialize(httpServer, properties, sslProperties, null);
	}

	public void initialize(HttpServer httpServer, Properties props,  Properties sslProperties, ServerSocket serverSocket)
		throws Exception
	{
		if (tc.isEntryEnabled())
			Tr.entry(tc,"initialize");

		// save http server instance.
		this.httpServer = httpServer;

		// A caller-supplied SSL socket or any SSL property switches on secure mode, even when the
		// other one is absent.
		if ( serverSocket instanceof SSLServerSocket || (sslProperties !=null && sslProperties.size()>0))
			setSecure(true);

		// Keys are matched without regard to case, and any key that is not recognised throws
		// before a socket is created or adopted here.
		Enumeration enumeration = props.keys();
		while (enumeration.hasMoreElements())
		{
			String name = (String) enumeration.nextElement();
			String value = props.getProperty(name);

			// Keep-alive can also be switched off through KeepAliveEnabled, where only "true" in
			// any case gives true and any other value gives false.
			if (name.equalsIgnoreCase("MaxKeepAliveConnections"))
			{
				// A value of zero turns keep-alive off
				if (value.equals("0"))
					setIsKeepAlive(false);
				else
					httpServer.setMaxKeepAliveConnections( value );
			} else if( name.equalsIgnoreCase("MaxKeepAliveRequests") )
			{
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and that
				// exception propagates out of initialize.
				setMaxKeepAliveRequests( Integer.parseInt( value ) );
			} else if( name.equalsIgnoreCase("ConnectionIOTimeOut") )
			{
				setConnectionIOTimeout( Integer.parseInt( value ) );
			} else if( name.equalsIgnoreCase("ConnectionKeepAliveTimeOut") )
			{
				setConnectionKeepAliveTimeout( Integer.parseInt( value ) );
			}
			else if (name.equalsIgnoreCase(HOST))
				setHost( value );
			else if (name.equalsIgnoreCase(PORT))
				setPort( value );
			else if (name.equalsIgnoreCase(MAX_CONNECT_BACKLOG))
				setMaxBacklog( value );
			else if (name.equalsIgnoreCase(TCP_NO_DELAY))
				setTcpNoDelay( value );
			else if (name.equalsIgnoreCase(KEEP_ALIVE_ENABLE))
				setIsKeepAlive(new Boolean(value).booleanValue());
			else if(name.equalsIgnoreCase("useLocalAddress"))
			{
				// Any value other than "false" turns the option on, so "yes" or "1" also binds the
				// socket to 127.0.0.1.
				if(value.equalsIgnoreCase("false"))
					useLocalAddress = false;
				else
					useLocalAddress = true;
			}
			else {
				throw new TransportException("unknown transport property: " + name);
			}
		}

		// Set before the thread is started so that the first check in run sees true.
		alive = true;

		// create socket with sslFactory
		if (isSecure) {
			scheme = HTTPS;
			if (port == -1)
			{
				port = 443;
			}
			
			// An adopted socket is used as is, and its bound port is not copied into the port
			// field, so getPort still reports the configured value or the default.
			if(serverSocket != null)
			{
				this.serverSocket = serverSocket;
			}
			else
			{
			
				SSLServerSocketFactory sslFactory=null;

	
				SSLServerSocket sslSocket=null;
				SSLContext sslContext = null;
				try {
					// Both factories must exist before sslContext.init below; a failure in either
					// is wrapped in an Exception and caught by the Throwable handler.
					configureTrustManagers(sslProperties);
					configureKeyManagers(sslProperties);
					
					String protocol = (String)sslProperties.get("com.ibm.ssl.protocol");
					
					// Only these protocol names, in any case, are passed through; for example
					// "tlsv1" is used directly, while "TLSv1.2" or a missing value falls back to
					// "TLS".
					if(protocol != null && 
							(protocol.equalsIgnoreCase("SSL") || protocol.equalsIgnoreCase("SSL_TLS") || protocol.equalsIgnoreCase("SSLv3")
									|| protocol.equalsIgnoreCase("TLS") || protocol.equalsIgnoreCase("TLSv1")))
					{
						sslContext = SSLContext.getInstance(protocol);
					}
					else
					{
						sslContext = SSLContext.getInstance("TLS");
					}
					
					// A null SecureRandom makes the context use its default source of randomness.
					sslContext.init(kmFact.getKeyManagers(), tmFact.getTrustManagers(),null);
			
					
					sslFactory = sslContext.getServerSocketFactory();
				}catch(Throwable x)
				{
					// The failure is only logged, and the method goes on to the socket-creation
					// step.
					Tr.error(tc,"ERROR_INITIALIZING_TRANSPORT", x);
				}
				try
				{
					if(useLocalAddress){
						// bind to the loopback address 127.0.0.1
						byte[] bIParr = new byte[4];
						bIParr[0]=127;
						bIParr[3]=1;
						sslSocket = (SSLServerSocket) sslFactory.createServerSocket(getPort(), backlog, InetAddress.getByAddress(bIParr));
					}else{
						sslSocket = (SSLServerSocket) sslFactory.createServerSocket(getPort());
					}
					// Client authentication starts off and is switched on only by
					// configureSSLSocket when the property asks for it.
					sslSocket.setNeedClientAuth(false);
	
					
					configureSSLSocket(sslSocket, sslProperties);
					
				}catch(Throwable z)
				{
					Tr.error(tc,"ERROR_CREATING_TRANSPORT_SOCKET", z);
				}
				// This stays null if socket creation threw above.
				this.serverSocket = sslSocket;
				 
				if (this.serverSocket != null)
					if (tc.isDebugEnabled()) 
						Tr.debug(tc, "HttpTransport: Socket has been opened for port " + this.port);
			}
		} else {
			if (port == -1)
			{
				port = 80;
			}		
			if(serverSocket != null)
			{
				this.serverSocket = serverSocket;
			}
			else
			{
				if(useLocalAddress){
					// bind to the loopback address 127.0.0.1
					byte[] localIPAddr = new byte[4];
					localIPAddr[0]=127;
					localIPAddr[3]=1;
					this.serverSocket = new ServerSocket(port,backlog,InetAddress.getByAddress(localIPAddr));
				}else{
					this.serverSocket = new ServerSocket(port,backlog);
				}
				if (this.serverSocket != null)
					if (tc.isDebugEnabled()) 
						Tr.debug(tc, "HttpTransport: Socket has been opened for port " + this.port);
			}
		}

		// The thread is named after the socket's string form and started last, so every field that
		// run reads has already been set.
		acceptThread = new Thread(this, this.serverSocket.toString());
		acceptThread.start();
		
		if (tc.isEntryEnabled())
			Tr.exit(tc,"initialize");
	}

	public void run()
	{
		if (tc.isEntryEnabled())
			Tr.entry(tc,"run");

		while (alive) {

			Socket socket = null;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// While the transport is alive, a failed accept is logged and the loop sleeps
				// 30000 ms before retrying; after shutdown it skips the sleep so the loop can
				// exit.
				FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "153");
				if (alive) {
					if (tc.isDebugEnabled())
						Tr.debug(tc,"server socket accept failure", e);
					try {
						Thread.sleep(30000);
					} catch (InterruptedException ee) {}
				}
			}

			if (socket != null){
			
				// Sockets accepted during shutdown, or while the bundle is not ready, are closed
				// unread, and this also discards the wake-up connection that shutdown makes.
				if (alive && isReady()) {

					HttpConnection conn = null;
					int remotePort = -1;
					String remoteAddress = "unknown";
					
					try {
						
						// The remote port and address are looked up only when debug tracing is on;
						// otherwise the error message below reports -1 and "unknown".
						if (tc.isDebugEnabled()){
							remotePort = socket.getPort();
							remoteAddress = socket.getInetAddress().getHostAddress();
							Tr.debug(tc,"HttpTransport.run():  accept: remotePort=["+remotePort+"]"
									+ " remoteAddress=["+remoteAddress+"]");
						}
						// A connection is taken from the server, bound to this transport and
						// socket, and handed off; if any step throws, the connection is returned
						// through freeConnection and the socket is closed.
						conn = httpServer.allocateConnection();
						conn.init(this, socket);
						httpServer.handleConnection(conn);
					} catch (Throwable e) {
						
						FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "175");
						
						if (conn != null)
							httpServer.freeConnection(conn);
						
						if (tc.isDebugEnabled()) 
							Tr.debug(tc,"HttpTransport.run(): error handling the connection " + 
									e.getMessage() + " remotePort=["+remotePort+"]"
									+ " remoteAddress=["+remoteAddress+"]");
						
						if (tc.isDebugEnabled())
							Tr.debug(tc, "failure handling connection", e);

						try {
							socket.close();
						} catch (IOException ee) {}
					}
				} else {
					
					try {
						socket.close();
					} catch (IOException ee) {}
				}
			}
		}

		// The accept thread itself closes the listening socket once the loop has ended.
		if (serverSocket != null)
			try {
				serverSocket.close();
			} catch (IOException e) {

				FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "198");

				if (tc.isDebugEnabled())
					Tr.debug(tc, "error closing server socket", e);
			}
			
		if (tc.isEntryEnabled())
			Tr.exit(tc,"run");
	}

	public void shutdown(boolean now)
	{
		if (tc.isEntryEnabled())
			Tr.entry(tc,"shutdown");
			
		// The flag is cleared before the wake-up connect, so the socket that accept returns is
		// closed and the loop ends on its next check.
		alive = false;
		try {
			try {
				// connect to the listening socket to wake the accept thread
				Socket s = null;
				// The client socket type is chosen to match the listening socket, plain or SSL.
				if(serverSocket instanceof SSLServerSocket ){
					s = ((SSLSocketFactory) SSLSocketFactory.getDefault())
								.createSocket("localhost", serverSocket.getLocalPort());
						
				}else
					s = new Socket("localhost", serverSocket.getLocalPort());

				s.close();
				s=null;
			} catch (Exception e) {
				// If the wake-up connection cannot be made, the accept thread is interrupted
				// instead.
				acceptThread.interrupt();
			}
			// This waits at most 10000 ms for the accept thread to end; an interrupt of this wait
			// is logged and the method still returns.
			acceptThread.join(10000);
		} catch (InterruptedException e) {
			FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "134");
			if (tc.isDebugEnabled())
				Tr.debug(tc, "shutdown", e);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc,"shutdown");
	}

	public boolean isSecure()
	{
		return isSecure;
	}
	
	/**
	 * The bundle counts as ready when its state bit is RESOLVED, STARTING or ACTIVE; INSTALLED,
	 * STOPPING, UNINSTALLED or a missing bundle gives false.
	 */
	public synchronized boolean isReady()
	{
		Bundle bundle = BundleManager.getBundle("com.ibm.pvc.webcontainer");
		if (bundle == null)
			return false;
		else
			if ((bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0)
				return true;
			else
				return false;
	}
	
	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}

	public String getScheme()
	{
		return scheme;
	}

	public HttpServer getHttpServer()
	{
		return httpServer;
	}

	public void setHttpServer(HttpServer httpServer)
	{
		this.httpServer = httpServer;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost( String host )
	{
		this.host = host;
	}
	public int getPort()
	{
		return port;
	}

	/**
	 * Integer.parseInt throws on a non-numeric string, so a bad Port property stops initialize.
	 */
	public void setPort( String port )
	{
		this.port = Integer.parseInt(port);
	}
	
	public int getMaxBacklog()
	{
		return backlog;
	}	
	
	public void setMaxBacklog( String backlog )
	{
		this.backlog = Integer.parseInt(backlog);
	}

	public boolean getTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay( String tcpNoDelay )
	{
		if (tcpNoDelay.equalsIgnoreCase("true"))
			this.tcpNoDelay = true;
		else if (tcpNoDelay.equalsIgnoreCase("false"))
			this.tcpNoDelay = true;
		else
			this.tcpNoDelay = true;
	}

	public int getConnectionIOTimeout() {
		return connectionIOTimeout;
	}

	public void setConnectionIOTimeout(int connectionIOTimeout) {
		this.connectionIOTimeout = connectionIOTimeout;
	}

	public int getConnectionKeepAliveTimeout() {
		return connectionKeepAliveTimeout;
	}

	public void setConnectionKeepAliveTimeout(int connectionKeepAliveTimeout) {
		this.connectionKeepAliveTimeout = connectionKeepAliveTimeout;
	}

	public int getMaxKeepAliveRequests() {
		return maxKeepAliveRequests;
	}

	public void setMaxKeepAliveRequests(int maxKeepAliveRequests) {
		this.maxKeepAliveRequests = maxKeepAliveRequests;
	}
	
	public boolean isAlive()
	{
		return alive;
	}

	public boolean isKeepAlive() {
		return isKeepAlive;
	}

	public void setIsKeepAlive(boolean isKeepAlive) {
		this.isKeepAlive = isKeepAlive;
	}
	
	/**
	 * Loads the key store named by the com.ibm.ssl key store properties, using the platform
	 * default store type when none is given, and builds kmFact from it. The same password unlocks
	 * both the store and its keys.
	 */
	private void configureKeyManagers(Properties sslProperties) throws Exception
	{
		String store = (String)sslProperties.get("com.ibm.ssl.keyStore");
		String password = (String)sslProperties.get("com.ibm.ssl.keyStorePassword");
		String type = (String)sslProperties.get("com.ibm.ssl.keyStoreType");

		try
		{
			kmFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			
			KeyStore ks = null;
			
			if ( type != null )
				ks = java.security.KeyStore.getInstance(type);
			else
				ks = java.security.KeyStore.getInstance(java.security.KeyStore
						.getDefaultType());

			java.io.FileInputStream inFile = null;

			try
			{
				inFile = new java.io.FileInputStream(store);
				ks.load(inFile, password.toCharArray());
			}
			finally
			{
				// The stream is closed in every case, including when load throws, and any close
				// failure is ignored.
				if ( inFile != null )
					try
					{
						inFile.close();
						inFile = null;
					}
					catch (java.io.IOException ioe){}
			}

			kmFact.init(ks, password.toCharArray());
		
		}catch (Throwable t)
		{
			// Every failure, including a missing path or password, is rethrown as a checked
			// Exception.
			throw new Exception(t);
		}
		
	}
	
	/**
	 * Mirrors configureKeyManagers for the trust store; tmFact is built from the store alone,
	 * because trust managers need no key password.
	 */
	private void configureTrustManagers(Properties sslProperties) throws Exception
	{
		String store = (String)sslProperties.get("com.ibm.ssl.trustStore");
		String password = (String)sslProperties.get("com.ibm.ssl.trustStorePassword");
		String type = (String)sslProperties.get("com.ibm.ssl.trustStoreType");

		try
		{
			tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			KeyStore ks = null;
			
			if ( type != null )
				ks = java.security.KeyStore.getInstance(type);
			else
				ks = java.security.KeyStore.getInstance(java.security.KeyStore
						.getDefaultType());

			java.io.FileInputStream inFile = null;

			try
			{
				inFile = new java.io.FileInputStream(store);
				ks.load(inFile, password.toCharArray());
			}
			finally
			{
				if ( inFile != null )
					try
					{
						inFile.close();
						inFile = null;
					}
					catch (java.io.IOException ioe){}
			}

			tmFact.init(ks);
		
		}catch (Throwable t)
		{
			throw new Exception(t);
		}
		
	}
	
	/**
	 * Only an explicit "true" in com.ibm.ssl.clientAuthentication makes clients present a
	 * certificate; with no properties the socket keeps the setting made before this call.
	 */
	private void configureSSLSocket(SSLServerSocket sslSocket, Properties sslProperties)
	{
		if (sslProperties == null || sslProperties.size() == 0)
			return;
		
		String clientAuth = (String)sslProperties.get("com.ibm.ssl.clientAuthentication");

		if (clientAuth != null && clientAuth.equalsIgnoreCase("true"))
			sslSocket.setNeedClientAuth(true);
	}
}
