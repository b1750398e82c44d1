package com.ibm.collaboration.realtime;

import java.net.URL;

/**
 * This class describes connection information for communicating with a
 * Community Server or SIP Servers using the SIMPLE protocol.
 */

public class ConnectionInfo {

	/**
	 * Connect using a browser settings to query browser and apply them.
	 */
	public static final int BROWSER_SETTINGS_CONNECTION = 0;

	/**
	 * Direct tcp/ip
	 */
	public static final int DIRECT_CONNECTION = 1;

	/**
	 * Direct http
	 */
	public static final int DIRECT_HTTP_CONNECTION = 2;

	/**
	 * Connect using a SOCKS4 proxy server. A proxy host, port, user, and
	 * password may be required.
	 */
	public static final int SOCKS4_PROXY = 3;

	/**
	 * Connect using a SOCKS5 proxy server. A proxy host, port, user, and
	 * password may be required.
	 */
	public static final int SOCKS5_PROXY = 4;

	/**
	 * Connect using an HTTP proxy server. A proxy host, port, user, and
	 * password may be required.
	 */
	public static final int HTTP_PROXY = 5;

	/**
	 * Connect using an HTTPS proxy server. A proxy host, port, user, and
	 * password may be required.
	 */
	public static final int HTTPS_PROXY = 6;

	/**
	 * Connect using a reverse HTTP proxy server. A proxy URL,
	 * "http://host:port/path", may be required.
	 */
	public static final int REVERSE_PROXY = 7;

	/**
	 * Connect using TLS
	 */
	public static final int DIRECT_TLS_CONNECTION = 8;

	/**
	 * Connnect using default transport (i.e, TCP, if nothing is set)
	 */
	public static final String TRANSPORT_TCP = "tcp";

	/**
	 * Connnect using TLS.
	 */
	public static final String TRANSPORT_TLS = "tls";

	/**
	 * Held as a Java short, so ports above 32767 arrive negative. For example, 443 stays 443, but
	 * 50000 is stored as 50000 - 65536 = -15536, and (port & 0xFFFF) recovers 50000.
	 */
	private short _hostPort;

	/**
	 * Starts as DIRECT_CONNECTION from the constructor. setConnectionType stores any int
	 * unchecked, while the defined constants run from 0 to 8.
	 */
	private int _connectionType;

	private String _proxyHost;

	/**
	 * Same signed short range as _hostPort. It stays 0 until setProxyPort is called.
	 */
	private short _proxyPort;

	private String _proxyUserName;

	private String _proxyPassword;

	/**
	 * Set together with _keepAliveInterval, only through setKeepAlive. It defaults to false.
	 */
	private boolean _sendKeepAlive;

	/**
	 * Milliseconds, per setKeepAlive. It is kept even when keep-alive is off, so a non-zero value
	 * here does not mean keep-alives are sent.
	 */
	private int _keepAliveInterval;

	/**
	 * Defaults to false, meaning DNS is resolved locally and only the IP address is passed to the
	 * proxy.
	 */
	private boolean _proxyResolvesLocally;

	/**
	 * Meant for REVERSE_PROXY and stays null until setReverseProxyURL is called.
	 */
	private URL _reverseProxyURL = null;
	
	/**
	 * Null means the sign-in name or e-mail address is used instead, per setTokenHostUrl.
	 */
	private String _tokenHostUrl;
	
	/**
	 * Comma-separated and in priority order, for example "TLS, TCP". It is stored exactly as
	 * given, and null means TCP is assumed.
	 */
	private String _transport;
	/**
	 * Create a ConnectionInfo object with a host port and a connection type of
	 * DIRECT_CONNECTION.
	 * 
	 * @param port
	 *            server port
	 */
	public ConnectionInfo(short port) {
		// Only the port and type are set. Proxy fields stay null or 0, and keep-alive stays off.
		_hostPort = port;
		_connectionType = DIRECT_CONNECTION;
	}

	/**
	 * Get the host port.
	 * 
	 * @return short port
	 */
	public short getHostPort() {
		return _hostPort;
	}

	/**
	 * Get the proxy host name
	 * 
	 * @return String host name
	 */
	public String getProxyHost() {
		return _proxyHost;
	}

	/**
	 * Get the proxy host port number
	 * 
	 * @return short port
	 */
	public short getProxyPort() {
		return _proxyPort;
	}

	/**
	 * Get the connection type
	 * 
	 * @return int connection type
	 */
	public int getConnectionType() {
		return _connectionType;
	}

	/**
	 * Get the proxy user name
	 * 
	 * @return String proxy user name
	 */
	public String getProxyUserName() {
		return _proxyUserName;
	}

	/**
	 * Get the proxy password
	 * 
	 * @return String password
	 */
	public String getProxyPassword() {
		return _proxyPassword;
	}

	/**
	 * Get the Sametime specific Keep Alive attibute.
	 * 
	 * @return true if Keep Alive is sent
	 */
	public boolean isSendKeepAlive() {
		return _sendKeepAlive;
	}

	/**
	 * Get the Sametime specific Keep Alive attibute.
	 * 
	 * @return Keep Alive interval
	 */
	public int getKeepAliveInterval() {
		return _keepAliveInterval;
	}

	/**
	 * Get if the proxy server is expected to resolve dns locally.
	 * 
	 * @return the proxyResolvesLocally setting
	 * 
	 */
	public boolean getProxyResolvesLocally() {
		return _proxyResolvesLocally;
	}

	/**
	 * Gets the url to use to fetch the community services server token.
	 * 
	 * @return a url to place in the request message. If it is not specified,
	 *         then it returns null
	 */
	public String getTokenHostUrl() {
		return _tokenHostUrl;
	}
	
	/**
	 * Get the transport protocol TLS/TCP to use
	 * @return the transport protocol name
	 */
    public String getTransport() {
        return _transport;
    }

	/**
	 * Get the reverse proxy url.
	 * 
	 * @return the reverse proxy URL, or null if none is set
	 */
	public URL getReverseProxyURL() {
		return _reverseProxyURL;
	}

	/**
	 * Set the connection type
	 * 
	 * @param type
	 */
	public void setConnectionType(int type) {
		_connectionType = type;
	}

	/**
	 * Used to set the hostname for the proxy server
	 * 
	 * @param hostName
	 *            hostname for the proxy server
	 */
	public void setProxyHost(String hostName) {
		_proxyHost = hostName;
	}

	/**
	 * Used to set the port for the proxy server
	 * 
	 * @param port
	 *            port for the proxy server
	 */
	public void setProxyPort(short port) {
		_proxyPort = port;
	}

	/**
	 * Used to set the username for the proxy server. Used in conjunction with
	 * Proxy Password during authentication and some other authentication
	 * procedures.
	 * 
	 * @param userName
	 *            Username for the proxy server
	 */
	public void setProxyUserName(String userName) {
		_proxyUserName = userName;
	}

	/**
	 * Used to set the password for the proxy server. Used in conjunction with
	 * Proxy UserName during authentication and some other authentication
	 * procedures.
	 * 
	 * Only used for when using a proxy that requires authentication.
	 * 
	 * @param password
	 *            Password for the proxy server
	 */
	public void setProxyPassword(String password) {
		_proxyPassword = password;
	}

	/**
	 * Used to set if we should send a Keep Alive to the server and the Keep
	 * Alive interval in milliseconds.
	 * 
	 * @param sendKeepAlive
	 *            If set to true, SDK will send Keep Alive to the server in
	 *            which it last communicated with
	 * @param keepAliveInterval
	 *            if SendKeepAlive is true, this keepAliveInterval value will be
	 *            used to figure out how often to send Keep Alive
	 */
	public void setKeepAlive(boolean sendKeepAlive, int keepAliveInterval) {
		// Both values are replaced together. The interval is stored even when sendKeepAlive is
		// false.
		_sendKeepAlive = sendKeepAlive;
		_keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Use to tell the Connection layer if your proxy server is expecting to do
	 * DNS resolution itself
	 * 
	 * Warning: Only set this to true if your proxy server can resolve DNS names
	 * 
	 * @param proxyResolvesLocally
	 *            If set to true, we will pass the DNS name to the proxy server,
	 *            otherwise we will do DNS resolution first and only pass the IP
	 *            address to the proxy server
	 */
	public void setProxyResolvesLocally(boolean proxyResolvesLocally) {
		_proxyResolvesLocally = proxyResolvesLocally;
	}

	/**
	 * Sets the url to use to fetch the community services server token from the
	 * community server
	 * 
	 * @param value
	 *            is the url to place in the request message. It can be null if
	 *            the signin name or e-mail address of the user is to be used.
	 * 
	 */
	public void setTokenHostUrl(String value) {
		_tokenHostUrl = value;
	}
	
	/**
	 * Set the reverse proxy url.
	 * 
	 * @param reverseProxyURL The reverse proxy URL to use.
	 */
	public void setReverseProxyURL(URL reverseProxyURL) {
		_reverseProxyURL = reverseProxyURL;
	}
	
	/**
	 * set the transport protocol to use
	 * @param transport is a comma delmited field for the transport protocol to use.  If nothing is set, then TCP is assumed. 
	 * The allowed values are "TCP, TLS". Typically this will just be one value, but if a prioritized list is needed, one can place multiple values into the string, for example: "TLS, TCP"
	 */
	public void setTransport(String transport) {
		_transport = transport;
	}
}
