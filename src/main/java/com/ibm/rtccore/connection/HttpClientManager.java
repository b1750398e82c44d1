/*
 * Holds one HTTP session to a server reached directly, through a forward proxy, through a reverse
 * proxy, or through both, and runs the form or LTPA-token logins that open it. A connect method
 * runs first to record the host, route and credentials; passwords live in PasswordUtils under a
 * per-instance key rather than in fields. login then picks a route by connection type, and
 * response handlers set the logged-in flag, fetch the token lifetime and arm a timer that logs in
 * again before the token expires. Ordinary requests are queued as HttpCommand objects on the GET
 * and POST dispatchers and run through execMethod. execMethod sends a request only while the flag
 * is set; it adds the nonce and CSRF headers, calls the handler and logs failures with secret
 * headers masked. The shared HttpClient is built lazily by getHttpClient from the current fields
 * and is rebuilt only after something sets it back to null.
 */
package com.ibm.rtccore.connection;

import com.ibm.rtc.web.core.strings.LogMessages;
import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;
import com.ibm.rtccore.util.PasswordUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Provides access to service http methods
 * Consolidates the authentication mechanism used for 
 * http get/post requests to the server.
 */
public class HttpClientManager {
	private static final Logger logger = Logger.getLogger(HttpClientManager.class.getName());
	// Name of the request header that carries the rtc4web nonce
	public static String RTC4WEB_NONCE = "Rtc4web-Nonce";

	/**
	 * Base URL of the server, or of the reverse proxy when one is used. getHttpClient parses it
	 * into the host configuration, and addTokenAsCookie derives the cookie domain from it.
	 */
	private String host = null;
	private String userName = null;
	/**
	 * Web application context root that is placed in front of each authentication path; null means
	 * those paths hang directly off the root. Every connect method keeps the previous value when
	 * passed null.
	 */
	private String loginUrlPrefix = null;
	/**
	 * Optional prefix for the direct login POST. loginDirect treats null or "" as absent and
	 * otherwise puts this text before the context root and /j_security_check.
	 */
	private String secureLoginUrl = null;
		
	/**
	 * Fixed authentication paths. Each is appended after the optional proxy suffix and context
	 * root: suffix "/rp" and root "ctx" give "/rp/ctx/j_security_check", and both null gives
	 * "/j_security_check".
	 */
	private final String loginAuthUrl = "/j_security_check";
	private final String tokenCheckUrl = "/token_check.jsp";
	private final String logoutAuthUrl = "/ibm_security_logout";
	/**
	 * Path of the page that checks an LTPA token. setTokenVerifyUrl makes sure it starts with '/'
	 * before it is joined to the other parts.
	 */
	private String tokenVerifyUrl = null;
	/**
	 * Forward-proxy login name. Its password sits in PasswordUtils under "ProxyPassword", and both
	 * are applied only when getHttpClient builds a client.
	 */
	private String proxyUserName = null;
	
	// The nonce value sent as a header with outgoing requests.
	private String rtc4webNonce = null;
	
	// The user name on the system that the uri is sent to when using a reverse proxy
	private String destinationUserName = null;
	/**
	 * Path of the web application behind the reverse proxy, put before the context root in
	 * reverse-proxy login, verify and TTL URLs. It is expected to begin with '/', because the code
	 * concatenates it with no separator.
	 */
	private String proxySuffixPath = null;

	/**
	 * One of the four connection constants. It picks the login route in login(ResponseHandler),
	 * the password used for host credentials in getHttpClient, and whether
	 * getFullyQualifiedServerUrl appends the proxy suffix.
	 */
	private int connectionType = 0;
	
	// Types of connections possible.
	public static int DIRECT_CONNECTION = 0; 
	public static int VIA_REVERSE_PROXY = 1;
	public static int VIA_FORWARD_PROXY = 2;
	public static int VIA_FORWARD_REVERSE_PROXIES = 3;
	/**
	 * Name of the session cookie. It supplies the X-ST-CSRF-Token header value and the session id
	 * written to request logs.
	 */
	private static String JSESSIONID = "JSESSIONID";
	
	/**
	 * Forward proxy; null for direct and reverse-proxy-only connections. getHttpClient sets proxy
	 * credentials only when this is non-null.
	 */
	private ProxyHost proxyHost = null;
	/**
	 * Built lazily by getHttpClient and shared by every request and login. Setting it to null
	 * makes the next getHttpClient call build a new client from the current host, proxy and
	 * password values.
	 */
	private HttpClient httpClient = null;
	
	/**
	 * Queues that turn post and get calls into HttpCommand objects. pauseClient and unpauseClient
	 * stop and restart both of them together.
	 */
	private final CommandDispatcher postDispatcher;
	private final CommandDispatcher getDispatcher;
	private final NotificationCenter notificationCenter;
	
	/**
	 * Connection pool settings, with both timeouts in milliseconds (60000 = one minute). They are
	 * copied only when getHttpClient builds a client, so a change made after that waits for the
	 * next rebuild.
	 */
	private int maxConnectionsPerHost = 10;
	private int connectionTimeout = 60 * 1000;
	private int soTimeout = 60 * 1000;
	/**
	 * LTPA token value. Token logins set it as LtpaToken and LtpaToken2 cookies, and hasLtpaTokens
	 * overwrites it with the value found in a login response.
	 */
	private String ltpaToken = null;
	
	/**
	 * Gate for execMethod, which waits briefly and then refuses to send while this is false. The
	 * login handlers set it, and the relogin timer clears it.
	 */
	private boolean isLoggedIn = false;
	// True if Client is in the middle of logging in
	private boolean isLoggingIn = false;
	
	
	/**
	 * Chooses the token-verify route over the j_username/j_password form inside loginDirect and
	 * loginViaReverseProxy.
	 */
	private boolean loginViaTokens = false;
	/**
	 * Read by VerifyTokenHandler to decide whether a successful token login is announced. The
	 * login methods overwrite it on each call.
	 */
	private boolean notifyLoginStatus = true;
	/**
	 * When true, execMethod copies the JSESSIONID cookie into an X-ST-CSRF-Token header on every
	 * request.
	 */
	private boolean sendXSTCSRFHeader = false;
	
	/**
	 * Single relogin timer. setReloginTimer cancels and replaces it, and stop cancels it so its
	 * thread ends.
	 */
	protected Timer loginTimer = null;
	/**
	 * Token lifetime in milliseconds from the last token check. Kept only to be written into
	 * failure logs by execMethod.
	 */
	private long ltpaTimeToLive = 0; 
	/**
	 * Store and process posts and gets headed to the server.
	 * 
	 * @param postDispatcher
	 * @param getDispatcher
	 * @param notificationCenter
	 */
	public HttpClientManager(CommandDispatcher postDispatcher, CommandDispatcher getDispatcher, NotificationCenter notificationCenter) {
		super();
		// The dispatchers only queue HttpCommand objects. The request itself is sent by execMethod
		// when a queued command is processed.
		this.postDispatcher = postDispatcher;
		this.getDispatcher = getDispatcher;
		this.notificationCenter = notificationCenter;
	}

	/**
	 * URL Encoding that converts spaces to %20 rather than '+'.
	 * @param value String string value that has to be converted
	 * @return encoded string in UTF-8 using %20 (instead of +) for spaces
	 */
    public static String utf8Encode(String value) {
    	String encoded = null;
		try {
			// URLEncoder form-encodes a space as '+' but a literal '+' as "%2B", so the replace
			// below can only touch spaces. For example, "a b+c" becomes "a+b%2Bc" and then
			// "a%20b%2Bc".
			encoded = URLEncoder.encode(value, "UTF-8");
			encoded = encoded.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported as unsupported, the stack trace is printed and the method
			// returns null.
			e.printStackTrace();
		}    	
    	return encoded;
    }
    
	/**
	 * Set the settings used when the Http Connections are created.
	 * 
	 * @param maxConnectionsPerHost
	 * @param connectionTimeout
	 * @param soTimeout
	 */
	public void setConnectionInfo(int maxConnectionsPerHost, int connectionTimeout, int soTimeout) {
		// These values only take effect when getHttpClient next builds a client. Call this before
		// the first request, or make sure something resets httpClient afterwards.
		this.maxConnectionsPerHost = maxConnectionsPerHost;
		this.connectionTimeout = connectionTimeout;
		this.soTimeout = soTimeout;
	}
	
	/**
	 * Set the RTC4WEB nonce to be used when making 
	 * outgoing http requests.
	 */
	public void setRtc4webNonce(String rtc4webNonce) {
		// execMethod adds this value under the Rtc4web-Nonce header to every request it sends, and
		// masks it in failure logs. Passing null stops the header from being added.
		this.rtc4webNonce = rtc4webNonce;
	}

	/**
	 * Set this true once HttpClientManager is ready to log in using tokens
	 * @param loginViaTokensState boolean
	 */
	public void setLoginViaTokens(boolean loginViaTokensState) {
		loginViaTokens = loginViaTokensState;
	}

	/**
	 * Set url that is used to validate LTPA token used for log in.
	 * @param url String
	 */
	public void setTokenVerifyUrl(String url) {
		// The argument must be non-null and must not be blank after trimming; otherwise charAt(0)
		// throws. For example, " verify " becomes "/verify".
		tokenVerifyUrl = url.trim();
		// prefix leading slash if missing
		if (tokenVerifyUrl.charAt(0) != '/') {
			tokenVerifyUrl = "/" + tokenVerifyUrl;
		}
	}

	/**
	 * Connect the httpClientManager to the server and send LTPA token for login
	 * verification.
	 * 
	 * @param host String host url
	 * @param userName String
	 * @param ltpaToken String LTPA token value 
	 * @param loginUrlPrefix String webapp context root, null for root
	 */
	public void connectWithLtpaToken(String host, String userName, String ltpaToken, String loginUrlPrefix, String tokenValidationUrl) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectWithLtpaToken", new String[]{host, userName, loginUrlPrefix, tokenValidationUrl});
		
		// These fields are read only when getHttpClient builds a client, and this method does not
		// reset httpClient. A client built earlier keeps its old host and proxy.
		this.host = host;
		this.userName = userName;
		this.ltpaToken = ltpaToken;
		setTokenVerifyUrl(tokenValidationUrl);
		// Token logins here go direct, so any proxy left over from an earlier connect is dropped.
		proxyHost = null;
		setLoginViaTokens(true);
		if (loginUrlPrefix != null) {
			this.loginUrlPrefix = loginUrlPrefix;
		}
		setConnectionType(DIRECT_CONNECTION);
	}
	
	/**
	 * Connect the httpClientManager to the server via a Proxy and send LTPA token for login
	 * verification.
	 * 
	 * @param host String host url
	 * @param userName String
	 * @param ltpaToken String LTPA token value 
	 * @param loginUrlPrefix String webapp context root, null for root
	 */
	public void connectWithLtpaTokenViaProxy(String host, String userName, String ltpaToken, String proxyHostName, 
			int proxyPort, String proxyUserName, String proxyPassword, String loginUrlPrefix, String tokenValidationUrl) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectWithLtpaTokenViaProxy", 
					new String[]{host, userName, proxyHostName, Integer.toString(proxyPort), 
									proxyUserName, loginUrlPrefix, tokenValidationUrl});
		// The call first resets the proxy to null and the type to DIRECT_CONNECTION, so the proxy
		// and type must be set after it, as they are here.
		connectWithLtpaToken(host, userName, ltpaToken, loginUrlPrefix, tokenValidationUrl);
		proxyHost = new ProxyHost(proxyHostName, proxyPort);
		setProxyCredentials(proxyUserName, proxyPassword);
		setConnectionType(VIA_FORWARD_PROXY);		
	}
	
	
	/**
	 * Connect to the server via a reverse proxy and send LTPA token for login
	 * verification.
	 * 
	 * @param rproxyURL Reverse Proxy url
	 * @param rproxyWebappName Reverse proxy webapp context root
	 * @param rproxyUserName Reverse proxy User ID
	 * @param rproxyPassword Reverse proxy password
	 * @param meetingProxyUserName Server User ID
	 * @param ltpaToken LTPA token
	 * @param loginUrlPrefix Server web application context root
	 */
	public void connectWithTokenViaReverseProxy(String rproxyURL, String rproxyWebappName, String rproxyUserName, String rproxyPassword,
			String meetingProxyUserName, String ltpaToken, String loginUrlPrefix, String tokenValidationUrl) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectWithTokenViaReverseProxy", 
					new String[]{rproxyURL, rproxyWebappName, rproxyUserName, 
			meetingProxyUserName, rproxyUserName, loginUrlPrefix, tokenValidationUrl});
		
		// Force a new HttpClient to be created
		httpClient = null;
		// Behind a reverse proxy, userName is the proxy's login. Its password goes into the
		// "UserPassword" slot, which getHttpClient turns into host credentials for this connection
		// type.
		this.host = rproxyURL;
		this.userName = rproxyUserName;
		if (rproxyPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "UserPassword", rproxyPassword);
		
		proxyHost = null;	
		
		if (loginUrlPrefix != null) 
			this.loginUrlPrefix = loginUrlPrefix;;

		// Server-side account. Nothing here uses it for the token login, but getUserName falls
		// back to it when userName is null or empty.
		destinationUserName = meetingProxyUserName;
		
		this.ltpaToken = ltpaToken;
		setTokenVerifyUrl(tokenValidationUrl);
		
		setLoginViaTokens(true);
		// Reverse-proxy application path, put before the context root in the token verify URL.
		proxySuffixPath = rproxyWebappName;
		setConnectionType(VIA_REVERSE_PROXY);
	}
	
	
	/**
	 * Connect the httpClientManager to the server via Forward and Reverse proxies and send LTPA token for login
	 * verification.
	 * 
	 * @param domainUrl
	 * @param proxySuffixPath
	 * @param domainUserName
	 * @param userPassword
	 * @param proxyUrl
	 * @param proxyPort
	 * @param proxyUserName
	 * @param proxyPassword
	 * @param serverUserName
	 * @param ltpaToken
	 * @param loginUrlPrefix
	 * @param tokenValidationUrl
	 */
	public void connectWithTokenViaForwardReverseProxies(String domainUrl, String proxySuffixPath, String domainUserName, 
			String userPassword, String proxyUrl, int proxyPort, String proxyUserName, String proxyPassword,
			String serverUserName, String ltpaToken, String loginUrlPrefix, String tokenValidationUrl) {
		
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectWithTokenViaForwardReverseProxies", 
					new String[]{domainUrl, proxySuffixPath, domainUserName, 
			proxyUrl, Integer.toString(proxyPort), proxyUserName, 
			serverUserName, loginUrlPrefix, 
			tokenValidationUrl});

		// Unlike the reverse-proxy-only variant, this method does not set httpClient to null, so a
		// client that already exists keeps its earlier host, proxy and credentials.
		this.host = domainUrl;
		this.userName = domainUserName;
		if (userPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "UserPassword", userPassword);

		if (loginUrlPrefix != null) 
			this.loginUrlPrefix = loginUrlPrefix;

		// Requests go through this forward proxy to the reverse proxy at domainUrl.
		proxyHost = new ProxyHost(proxyUrl, proxyPort);
		setProxyCredentials(proxyUserName, proxyPassword);
		
		this.proxySuffixPath = proxySuffixPath;
		this.destinationUserName = serverUserName;
		this.ltpaToken = ltpaToken;
		setLoginViaTokens(true);
		setTokenVerifyUrl(tokenValidationUrl);

		setConnectionType(VIA_FORWARD_REVERSE_PROXIES);

	}
	
	/**
	 * Connect the httpClientManager to the server and login with
	 * the corresponding User Name.
	 */
	public void connect(String host, String userName, String password, String loginUrlPrefix) {
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpClientManager.class.getName(),"connect");
		}
		
		if(logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connect", new String[]{userName, loginUrlPrefix});
		
		this.host = host;
		// Cleared before the credentials are stored so that login uses the j_username/j_password
		// form, not the token check.
		loginViaTokens = false;
		// setCredentials stores the password under "DestWebSvcPassword" and resets httpClient when
		// the user name or password changed.
		setCredentials(userName, password);
		proxyHost = null;

		if (loginUrlPrefix != null) 
			this.loginUrlPrefix = loginUrlPrefix;;

		setConnectionType(DIRECT_CONNECTION);

		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(HttpClientManager.class.getName(),"connect");
		}
	}
		
	
	/**
	 * Connect the httpClientManager to the server via a Proxy.
	 * 
	 * @param host
	 * @param userName
	 * @param password
	 * @param proxyHostName
	 * @param proxyPort
	 * @param proxyUserName
	 * @param proxyPassword
	 * @param loginUrlPrefix
	 */
	public void connectWithProxy(String host, String userName, String password, String proxyHostName, 
			int proxyPort, String proxyUserName, String proxyPassword, String loginUrlPrefix) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectWithProxy", 
					new String[]{host, userName, proxyHostName, Integer.toString(proxyPort), proxyUserName, loginUrlPrefix});
		loginViaTokens = false;
		// connect sets the type back to DIRECT_CONNECTION and clears the proxy, so both are set
		// again after it returns.
		connect(host, userName, password, loginUrlPrefix);
		proxyHost = new ProxyHost(proxyHostName, proxyPort);
		setProxyCredentials(proxyUserName, proxyPassword);
		setConnectionType(VIA_FORWARD_PROXY);		
	}
	
	/**
	 * Connect to the server via a reverse proxy.
	 * 
	 * @param rproxyURL
	 * @param rproxyWebappName
	 * @param rproxyUserName
	 * @param rproxyPassword
	 * @param meetingProxyUserName
	 * @param meetingProxyPassword
	 * @param loginUrlPrefix
	 */
	public void connectViaReverseProxy(String rproxyURL, String rproxyWebappName, String rproxyUserName, String rproxyPassword,
			String meetingProxyUserName, String meetingProxyPassword, String loginUrlPrefix) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectViaReverseProxy", 
					new String[]{rproxyURL, rproxyWebappName, rproxyUserName, 
			             meetingProxyUserName, loginUrlPrefix});
		
		// Force a new HttpClient to be created
		httpClient = null;
		// The proxy login's password goes into "UserPassword" and is used for HTTP-level
		// credentials at the proxy. The server account below is used for the login form.
		this.host = rproxyURL;
		this.userName = rproxyUserName;
		if (rproxyPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "UserPassword", rproxyPassword);
		
		proxyHost = null;	
		
		if (loginUrlPrefix != null) 
			this.loginUrlPrefix = loginUrlPrefix;;

		destinationUserName = meetingProxyUserName;
		// This is the same "DestWebSvcPassword" slot that setCredentials fills; both
		// getDestinationPassword and getMeetingServerPassword read it.
		if (meetingProxyPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "DestWebSvcPassword", meetingProxyPassword);
		
		proxySuffixPath = rproxyWebappName;
		setConnectionType(VIA_REVERSE_PROXY);
	}

	/**
	 * Connect to the server via Forward and Reverse proxies.
	 * 
	 * @param domainUrl
	 * @param proxySuffixPath
	 * @param domainUserName
	 * @param userPassword
	 * @param proxyUrl
	 * @param proxyPort
	 * @param proxyUserName
	 * @param proxyPassword
	 * @param serverUserName
	 * @param serverPassword
	 * @param loginUrlPrefix
	 */
	public void connectViaForwardReverseProxies(String domainUrl, String proxySuffixPath, String domainUserName, 
			String userPassword, String proxyUrl, int proxyPort, String proxyUserName, String proxyPassword,
			String serverUserName, String serverPassword, String loginUrlPrefix) {
		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "connectViaForwardReverseProxies", 
					new String[]{domainUrl, proxySuffixPath, domainUserName, 
			proxyUrl, Integer.toString(proxyPort), proxyUserName, 
			serverUserName, loginUrlPrefix});

		this.host = domainUrl;
		this.userName = domainUserName;
		// Clears token mode so that loginViaReverseProxy posts the server user and password
		// instead.
		loginViaTokens = false;
		if (userPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "UserPassword", userPassword);

		if (loginUrlPrefix != null) 
			this.loginUrlPrefix = loginUrlPrefix;;

		// Requests reach the reverse proxy at domainUrl through this forward proxy.
		proxyHost = new ProxyHost(proxyUrl, proxyPort);
		setProxyCredentials(proxyUserName, proxyPassword);
		
		this.proxySuffixPath = proxySuffixPath;
		this.destinationUserName = serverUserName;
		// The server password goes into the same slot as setCredentials, and loginViaReverseProxy
		// reads it back.
		if (serverPassword != null)
			PasswordUtils.storePassword(getAccountKey(), "DestWebSvcPassword", serverPassword);

		setConnectionType(VIA_FORWARD_REVERSE_PROXIES);

	}

	/**
	 * Parse the domain name from a URL.
	 * 
	 * @param url
	 * @return
	 */
	private String parseDomainFromUrl(String url) {
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "parseDomainFromUrl entry: " + url);
		int domainIndex = 0;
		int truncationIndex = url.length();
		
		if (url.indexOf("//") >= 0) {
			domainIndex = url.indexOf("//") + 2;
		}
		
		// A colon is looked for before a slash, so a port ends the host part even when a path
		// follows it. A URL with neither ends the host part at the end of the string.
		if (url.indexOf(":", domainIndex) >= 0) {
			truncationIndex = url.indexOf(":", domainIndex);
		} else if (url.indexOf("/", domainIndex) >= 0) {
			truncationIndex = url.indexOf("/", domainIndex);
		}
		
		String domainName = url.substring(domainIndex, truncationIndex);
		int dotSplitIndex = 0;
		int lastDotIndex = domainName.length();
		
		// If the name has no dot, lastDotIndex stays at the full length and the whole name is
		// returned, so "h" stays "h".
		if(domainName.lastIndexOf(".") >= 0) {
			lastDotIndex =  domainName.lastIndexOf(".");
		}
		// The test is > 0, so a name with one dot such as "b.c" is returned whole: "b" contains no
		// dot and the split index stays 0.
		if(domainName.substring(0,lastDotIndex).lastIndexOf(".") > 0)
			dotSplitIndex = domainName.substring(0,lastDotIndex).lastIndexOf(".") + 1;
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "parseDomainFromUrl exit: " + domainName.substring(dotSplitIndex));
		return domainName.substring(dotSplitIndex);
	}
	
	/**
	 * Add the LTPA token to the httpclient state. 
	 */
	private void addTokenAsCookie() {
		// The leading dot makes the cookies apply to every host under that domain, so "a.b.c"
		// gives the domain ".b.c".
		String domain = "." + parseDomainFromUrl(host);
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "Using cookie domain: " + domain);
		// Both cookie names carry the same token, path "/", max age -1 and the secure flag off.
		// Both are sent because the server may check either name.
		Cookie cookie = new Cookie(domain, "LtpaToken", ltpaToken, "/", -1, false);
		Cookie cookie2 = new Cookie(domain, "LtpaToken2", ltpaToken, "/", -1, false);
		cookie.setDomainAttributeSpecified (true);
		cookie.setPathAttributeSpecified(true);
		cookie2.setDomainAttributeSpecified (true);
		cookie2.setPathAttributeSpecified(true);
		getHttpClient().getState().addCookie(cookie);
		getHttpClient().getState().addCookie(cookie2);
	}

	/**
	 * Verify the LTPA token used to log into the server.
	 * 
	 * @return LoginResult
	 */
	private LoginResult sendLoginWithToken() {
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "sendLoginWithToken entry");
		LoginResult result = null;
		// The cookies must be in the client state before the GET runs so that the verify request
		// carries them.
		addTokenAsCookie();
		String verifyUrl = null;
		verifyUrl = tokenVerifyUrl;
		if (getAuthenticationContextRoot() != null)
			verifyUrl = "/" + getAuthenticationContextRoot() + tokenVerifyUrl;
		if (logger.isLoggable(Level.FINE))
			logger.fine("sendLoginWithToken verifyUrl: " + verifyUrl);			
		GetMethod method = new GetMethod(verifyUrl);
		// Redirects are not followed, because VerifyTokenHandler counts only a plain 200 as
		// success.
		method.setFollowRedirects(false);
		method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		result = executeTokenVerify(method, new VerifyTokenHandler());
		if (logger.isLoggable(Level.FINEST))
			logger.finest("sendLoginWithToken exit");
		return result;
	}
	
	/**
	 * Format the tokenVerifyUrl to include the reverse proxy path.
	 * 
	 * @return LoginResult
	 */
	private LoginResult sendLoginViaReverseProxyWithToken() {
		String verifyUrl = null;
		// Same verify step as sendLoginWithToken, except that the proxy suffix goes in front.
		// Suffix "/rp" with root "ctx" and verify path "/v" gives "/rp/ctx/v".
		addTokenAsCookie();
		verifyUrl = null;
		if (getAuthenticationContextRoot() != null) {
			if (getProxySuffixPath() != null) {
				verifyUrl =  getProxySuffixPath() + "/" + getAuthenticationContextRoot() + tokenVerifyUrl;
			} else {
				verifyUrl = "/" + getAuthenticationContextRoot() + tokenVerifyUrl;	
			}
		} else {
			if (getProxySuffixPath() != null) {
				verifyUrl = getProxySuffixPath() + tokenVerifyUrl;
			} else {
				verifyUrl = tokenVerifyUrl;
			}
		}
		if (logger.isLoggable(Level.FINEST))
			logger.finest("sendLoginWithToken entry: " + verifyUrl);			
		GetMethod method = new GetMethod(verifyUrl);
		method.setFollowRedirects(false);
		method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		LoginResult result = executeTokenVerify(method, new VerifyTokenHandler());
		if (logger.isLoggable(Level.FINEST))
			logger.finest("sendLoginWithToken exit");			
		return result;
	}

	/**
	 * Verify the given LTPA token for login.
	 * 
	 * @param method HttpMethod
	 * @param handler ResponseHandler
	 * @return LoginResult
	 */
	protected LoginResult executeTokenVerify(HttpMethod method, ResponseHandler handler) {
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "executeTokenVerify entry");
		int statusCode = 0;
		// tokenHandlingNeeded marks this result as coming from the token route. The status code is
		// copied only after the handler returns normally, so it stays 0 when there is no handler.
		LoginResult result = new LoginResult();
		result.method = method;
		result.tokenHandlingNeeded = true;
		try {
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, method.getName() + ":" + System.currentTimeMillis() + ": " + method.getURI());
			statusCode = getHttpClient().executeMethod(method);
			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, "Method status: " + statusCode + ":" + System.currentTimeMillis() + " " + method.getPath());
		} catch (Exception e) {
			// The failure is recorded in the result, not rethrown. The handler still runs in
			// finally with status 0.
			result.executionException = e;
			logger.log(Level.SEVERE, NLS.bind(LogMessages.err_PROBLEM_VERIFYING_TOKEN, new String[]{getHttpClient().getHost(), method.getPath(), e.getMessage()}));
		} finally {
			try {
				if (handler != null) {
					// The handler is called even when the request failed, so it must accept status
					// 0. VerifyTokenHandler treats anything other than 200 as a failure.
					handler.processResponse(statusCode, method);
					result.statusCode = statusCode;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, NLS.bind(LogMessages.err_VERIFY_TOKEN_RESPONSE, e));
				// If the handler throws, the status is reset to 0. Its exception is stored only
				// when the request itself had not already failed.
				result.statusCode = 0;
				if (result.executionException == null)
					result.executionException = e;
			}
			// Releasing the connection returns it to the multithreaded pool. Without it, later
			// requests to this host could wait for a free connection.
			method.releaseConnection();
		}
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "executeTokenVerify exit: " + statusCode);
		return result;
	}

	/**
	 * Logs out of the RTC server via the Logout Auth Url
	 */
	public void logout() {
		if(logger.isLoggable(Level.FINEST)) 
			logger.log(Level.FINEST, "logout entry");

		String logoutUrl = null;
		
		// The logout path follows the same context-root rule as the login paths, but it never adds
		// a reverse-proxy suffix.
		if (getAuthenticationContextRoot() != null)
			logoutUrl = "/" + getAuthenticationContextRoot() + logoutAuthUrl;
		else
			logoutUrl = logoutAuthUrl;
		
		if(logger.isLoggable(Level.FINEST)) 
			logger.log(Level.FINEST, "logoutUrl: " + logoutUrl);

		PostMethod method = new PostMethod(logoutUrl);
		method.setFollowRedirects(false);
		method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// execMethod refuses to send unless logged in, so this POST only goes out while the
		// session is open. This method does not clear isLoggedIn.
		execMethod(method);
		if(logger.isLoggable(Level.FINEST)) 
			logger.log(Level.FINEST, "logout exit");
	}

	/**
	 * Set the secure login URL for logging in to RTC server.
	 * 
	 * @param secureLoginUrl String
	 */
	public void setSecureLoginUrl(String secureLoginUrl) {
		this.secureLoginUrl = secureLoginUrl;
	}
	
	/**
	 * Login the user on to the RTC server via j_security_check
	 */
	public LoginResult login() {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Preparing to login. Server: " + getHost());
		// The no-argument login always announces the outcome. It resets the shared flag that
		// VerifyTokenHandler reads.
		notifyLoginStatus = true;
		// The LoginResponse has no method to replay after login, so it only updates the login
		// state and sends notifications.
		return login(new LoginResponse(null,null,true));
	}
	
	/**
	 * Login the user on to the RTC server via j_security_check
	 * @param notify boolean if true, indicated successful login will be notified via 
	 * notification center
	 */
	public LoginResult login(boolean notify) {
		// The flag is stored for the token route, which reads the field, and also passed to the
		// LoginResponse, which keeps its own copy.
		notifyLoginStatus = notify;
		return login(new LoginResponse(null,null,notifyLoginStatus));
	}
	
	/**
	 * Login the user on to the RTC server via j_security_check
	 */
	protected LoginResult login(ResponseHandler handler) {
		LoginResult result = null;
		// Direct and forward-proxy connections post to the server's own paths; the two
		// reverse-proxy types add the proxy suffix. Any other type value falls through and returns
		// null.
		int connectionType = getConnectionType();

		if(connectionType == DIRECT_CONNECTION || connectionType == VIA_FORWARD_PROXY) {
			result = loginDirect(handler);
		} else if(connectionType == VIA_REVERSE_PROXY || connectionType == VIA_FORWARD_REVERSE_PROXIES){
			result = loginViaReverseProxy(handler);
		}
		
		return result;
	}

	/**
	 * Login directly to the server.
	 */
	protected LoginResult loginDirect(ResponseHandler handler) {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "loginDirect entry");
		
		LoginResult result = null;
		
		String loginUrl = null;
		String securePrefix = "";
		// A non-empty secure prefix such as a scheme plus host makes the login POST use an
		// absolute URL instead of a path relative to the host configuration.
		if(secureLoginUrl != null && !secureLoginUrl.equals("")) {
			if(logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "Logging in securely");
			securePrefix = secureLoginUrl;
		} 
			
		if (getAuthenticationContextRoot() != null) {
			loginUrl = securePrefix + "/" + getAuthenticationContextRoot() + loginAuthUrl;
		} else {
			loginUrl = securePrefix + loginAuthUrl;
		}

		// The token route ignores the handler that was passed in; executeTokenVerify uses a new
		// VerifyTokenHandler, and loginUrl is not used.
		if (loginViaTokens) {
			result = sendLoginWithToken();
		} else {
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "loginDirect using username/password: " + getUserName());
			PostMethod method = new PostMethod(loginUrl);
			// These are the standard form-login fields for j_security_check. The password is read
			// back from PasswordUtils rather than from a field.
			method.addParameter("j_username", getUserName());
			method.addParameter("j_password", getMeetingServerPassword());
			method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			// On success LoginResponse expects a 302 response carrying LTPA cookies. Redirects are
			// not turned off here, but a POST does not follow them by default in this library.
			result = execLoginMethod(method, handler);
		}
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "loginDirect exit");
		return result;
	}

	/**
	 * Login to the server via a Reverse proxy.
	 */
	protected LoginResult loginViaReverseProxy(ResponseHandler handler) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(HttpClientManager.class.getName(), "loginViaReverseProxy");
		String loginUrl = null;
		PostMethod method = null;
		LoginResult result = null;
		// Same path rule as the verify URL: suffix, then "/" and the context root, then the auth
		// path, with each missing part left out.
		if (getAuthenticationContextRoot() != null) {
			if (getProxySuffixPath() != null) {
				loginUrl = getProxySuffixPath() + "/" + getAuthenticationContextRoot() + loginAuthUrl;
			} else {
				loginUrl = "/" + getAuthenticationContextRoot() + loginAuthUrl;
			}
		} else {
			if (getProxySuffixPath() != null) {
				loginUrl = getProxySuffixPath() + loginAuthUrl;
			} else {
				loginUrl = loginAuthUrl;				
			}			
		}
		if (loginViaTokens) {
			result = sendLoginViaReverseProxyWithToken();
		} else {
			method = new PostMethod(loginUrl);
			// Behind a reverse proxy the form is sent with the server-side account, not with
			// userName, which belongs to the proxy login.
			method.addParameter("j_username", getDestinationUserName());
			method.addParameter("j_password", getDestinationPassword());
			method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			result = execLoginMethod(method, handler);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(HttpClientManager.class.getName(), "loginViaReverseProxy");
		return result;
	}

	protected void getTimeToLiveForLTPATokens(){
			
			if(logger.isLoggable(Level.FINEST))
				logger.entering(HttpClientManager.class.getName(), "getTimeToLiveForLTPATokens()");
			
			// Starts as "" so that the no-suffix branches build a path by appending, such as
			// "/ctx/token_check.jsp" or "/token_check.jsp".
			String tokenTtlUrl = "";
			if (getAuthenticationContextRoot() != null) {
				if (getProxySuffixPath() != null) {
					tokenTtlUrl = getProxySuffixPath() + "/" + getAuthenticationContextRoot() + tokenCheckUrl;
				} else {
					tokenTtlUrl = tokenTtlUrl + "/" + getAuthenticationContextRoot() + tokenCheckUrl;
				}
			} else {
				if (getProxySuffixPath() != null) {
					tokenTtlUrl = getProxySuffixPath() + tokenCheckUrl;
				} else {
					tokenTtlUrl = tokenTtlUrl + tokenCheckUrl;
				}
			}
			
			GetMethod request = new GetMethod(tokenTtlUrl);
			
			// Redirects are not followed; only a 200 response with a numeric body gives a
			// lifetime.
			request.setFollowRedirects(false);
			
			request.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			
			// execMethod sends this only while isLoggedIn is true, so callers must set the flag
			// first, as LoginResponse does.
			execMethod(request, new TokenTimeOutHandler());
			
			if(logger.isLoggable(Level.FINEST))
				logger.exiting(HttpClientManager.class.getName(), "getTimeToLiveForLTPATokens()");
			
	}	
	
	public void stop() {
		// getHttpClient always builds a MultiThreadedHttpConnectionManager, so the cast holds.
		// Shutting it down closes the pooled connections.
		if (httpClient != null) {
			((MultiThreadedHttpConnectionManager) 
						httpClient.getHttpConnectionManager()).shutdown();
		}
		// Cancelling the timer stops a scheduled relogin and ends the timer's own thread.
		if (loginTimer != null) {
			loginTimer.cancel();
			loginTimer = null;
		}
		
		try {
			// Deletes every password stored for this instance. Any exception from PasswordUtils is
			// swallowed so that stop always finishes.
			PasswordUtils.removeAccount(getAccountKey());
		} catch (Exception e) {}

	}

	/**
	 * Set the username and password
	 */
	public synchronized void setCredentials(String userName, String password) {
		// The client is dropped when the user name or the stored password differs, so the next
		// getHttpClient call installs the new credentials. Because compareValues reports a null
		// existing value as different, the first call always resets it.
		if(!compareValues(this.userName, userName) || !compareValues(getMeetingServerPassword(), password)) {
			httpClient = null;
		}
		this.userName = userName;
		// A null password leaves any earlier stored password in place.
		if (password != null)
			PasswordUtils.storePassword(getAccountKey(), "DestWebSvcPassword", password);
		
	}
	
	private boolean compareValues(String existingValue,String newValue) {
		// A null existing value is never treated as equal, even when the new value is also null.
		boolean isSame = true;
		if(existingValue == null)
			isSame = false;
		else if(!existingValue.equals(newValue))
			isSame = false;
		
		return isSame;
	}
	
	/**
	 * Set the proxy login username and password
	 * 
	 * @param userName
	 * @param password
	 */
	public synchronized void setProxyCredentials(String userName, String password) {
		// Takes effect only when getHttpClient builds a client with a non-null proxyHost. A null
		// password keeps the earlier one.
		proxyUserName = userName;
		if (password != null)
			PasswordUtils.storePassword(getAccountKey(), "ProxyPassword", password);
	}

	/**
	 * Send the XSTCSRFHEADER
	 * 
	 * @param sendIt
	 */
	public void sendXSTCSRFHeaderWithRequests(boolean sendIt) {
		// Read by execMethod on each request; a change does not require a new client.
		sendXSTCSRFHeader = sendIt;
	}

	protected void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}
	
	public int getConnectionType() {
		return connectionType;
	}

	public String getAuthenticationContextRoot() {
		return loginUrlPrefix;
	}

	public String getHost() {
		return host;
	}
	
	public String getFullyQualifiedServerUrl() {
		String serverUrl = null;
		if (connectionType == VIA_REVERSE_PROXY || connectionType == VIA_FORWARD_REVERSE_PROXIES) {
			if (getProxySuffixPath() != null) {
				serverUrl = getHost() + getProxySuffixPath();
			} else {
				serverUrl = getHost();
			}
		} else {
			serverUrl = getHost();
		}
		return serverUrl;
	}
	
	public String getUserName() {
		
		String tmpUserName = null;
				
		// The primary user name wins when it is non-empty; otherwise the destination user name is
		// used. The result is null when both are null or empty.
		if(userName != null && !userName.equals(""))
			tmpUserName = userName;
		else if(getDestinationUserName() != null && !getDestinationUserName().equals(""))
			tmpUserName = getDestinationUserName();
		
		return tmpUserName;
	}
	
	private String getAccountKey() {
		// hashCode gives each instance its own PasswordUtils account, so several managers can
		// store passwords side by side without sharing slots.
		return "HttpClientTempAcct" + hashCode();
	}

	public String getReverseProxyServerPassword() {
		// Holds the reverse-proxy login password, used for host credentials on the two
		// reverse-proxy connection types.
		return PasswordUtils.retrievePassword(getAccountKey(), "UserPassword");
	}

	public String getMeetingServerPassword() {
		// Reads the same "DestWebSvcPassword" slot as getDestinationPassword. It is used for host
		// credentials on direct and forward-proxy connections and for the direct login form.
		return PasswordUtils.retrievePassword(getAccountKey(), "DestWebSvcPassword");
	}

	public String getDestinationUserName() {
		return destinationUserName;
	}

	public String getProxySuffixPath() {
		return proxySuffixPath;
	}

	public String getDestinationPassword() {
		return PasswordUtils.retrievePassword(getAccountKey(), "DestWebSvcPassword");
	}

	/**
	 * Post to the server.
	 * 
	 * @param method HttpMethod
	 */
	public void post(HttpMethod method) {
		// The method is only queued. It is sent later through execMethod when the POST dispatcher
		// runs the command, and no handler sees the response.
		postDispatcher.postCommand(new HttpCommand(method, null));
	}
	
	/**
	 * Post to the server.
	 * 
	 * @param method HttpMethod
	 * @param handler ResponseHandler
	 */	
	public void post(HttpMethod method, ResponseHandler handler) {
		postDispatcher.postCommand(new HttpCommand(method, handler));
	}

	/**
	 * Get from the server.
	 * 
	 * @param method HttpMethod
	 * @param handler ResponseHandler
	 */
	public void get(HttpMethod method, ResponseHandler handler) {
		// Queued on the separate GET dispatcher, so pausing or ordering on one queue does not
		// affect the other.
		getDispatcher.postCommand(new HttpCommand(method, handler));
	}

	/**
	 * Pause all outgoing POST and GET request queues.
	 */
	public void pauseClient() {
		if(logger.isLoggable(Level.FINE))
			logger.fine("Pausing all outgoing POST/GET requests " +
					"from client QUEUE.");
		// Both queues are paused so that neither kind of request runs until unpauseClient is
		// called.
		getDispatcher.pause();
		postDispatcher.pause();
	}

	/**
	 * Un-pause POST and GET request queues.
	 */
	public void unpauseClient() {
		if(logger.isLoggable(Level.FINE))
			logger.fine("Unpausing all outgoing POST/GET requests " +
					"from client QUEUE.");
		getDispatcher.unpause();
		postDispatcher.unpause();
	}
	
	public int execMethod(HttpMethod request) {
		return execMethod(request,null);
	}

	/**
	 * Add the XST-CSRF token to the method header
	 */
	private void addXSTCSRFToken(HttpMethod method) {
		// Uses the first JSESSIONID cookie in the client state. If there is none, no header is
		// added.
		String token = "";
		Cookie[] cookies = getHttpClient().getState().getCookies();
		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equals(JSESSIONID)) {
				token = cookies[i].getValue();
				break;
			}
		}
		if (token != null && !token.equals("")) {
			method.addRequestHeader("X-ST-CSRF-Token", token);
		}
	}
	
	/**
	 * Execute the HTTP request.
	 * 
	 * @param method
	 * @param handler
	 */
	public int execMethod(HttpMethod method, ResponseHandler handler) {
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpClientManager.class.getName(),"execMethod");
		}
		
		// Add the rtc4web nonce header if one was set
		if (rtc4webNonce != null)
			method.addRequestHeader(RTC4WEB_NONCE, rtc4webNonce);
		
		// Add X-ST-CSRF header if enabled
		if (sendXSTCSRFHeader) {
			// The CSRF header is added before the login wait, so its value is the session id at
			// queue time, not at send time.
			addXSTCSRFToken(method);
		}
		
		// 0 stands for "not sent or failed". Handlers and the failure logging below test for it.
		int statusCode = 0;
		int count = 0;
		byte[] body = null;

		// Wait for a login in progress, up to 5 tries
		while((!isLoggedIn()) && (count != 5)) {
			// Waits for a login already in progress. Each pass sleeps 100 ms only while
			// isLoggingIn is set, so the wait is about 500 ms at most; when no login is running,
			// the five passes end at once.
			if(isLoggingIn) {
				try {
					if(logger.isLoggable(Level.FINEST))
						logger.finest("execMethod:: isLoggingIn=true; Putting thread to sleep" );
					Thread.sleep(100);
					if(logger.isLoggable(Level.FINEST))
						logger.finest("execMethod:: Woke up from sleep. Trying to execute method" );
				} catch (InterruptedException e) {
					if(logger.isLoggable(Level.WARNING))
						logger.log(Level.WARNING, "Interrupted exception in execMethod", e);
				}
			}
			count++;
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Number of retries so far:: " + count);
		}

		// This only logs. The next check sends the request if a login finished in time.
		if(!isLoggedIn()) {
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINE, "execMethod retries = 5, giving up");

		} 
		if(isLoggedIn()) {			
			try {
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, method.getName() + " " + method.hashCode() + "\t" + getUserName() + "\t" + getJSessionId() + "\t" + method.getURI());

				// Both executeMethod and the handler share the lazily built client, so the host,
				// proxy and credentials come from when it was built.
				statusCode = getHttpClient().executeMethod(method);
				
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "STATUS: " + method.hashCode() + "\t" + statusCode + "\t" + method.getPath());
			
			} catch (Exception e) {
				logger.log(Level.SEVERE, NLS.bind(LogMessages.err_CONNECTION_EXCEPTION, new String[]{getHost(), method.getPath(), e.getMessage()}));
				// An aborted method is one that was cancelled on purpose, so it is not reported as
				// a connection failure. Other methods always report one.
				if (method instanceof HttpMethodBase) {
					if (!((HttpMethodBase)method).isAborted())
						notificationCenter.notify(this, "ConnectionFailed", method);
				} else {
					notificationCenter.notify(this, "ConnectionFailed", method);	
				}
			// Be sure to clean up the connection.
			} finally {
	
				try {
					// The handler runs only when one was given. Because of the finally block it
					// runs after a failed request too, and then receives status 0.
					if (handler != null) {
						if (statusCode != 0) {
							// Save the response body so that it can be logged if the request failed
							body = method.getResponseBody();
						} else {
							// Status 0 means executeMethod threw, so there is no body to read. The
							// handler is still told, so it can retry or reconnect.
							logger.severe(NLS.bind(LogMessages.err_REQUEST_EXECUTE_FAILURE, method.getURI()));
						}
						// status 0: the request failed; the handler learns of it (retry, rejoin)
						handler.processResponse(statusCode, method);
					}
				} catch (Throwable t) {
					logger.log(Level.SEVERE, " calling processResponse", t);
				}

				// Any response other than 200 gets a detailed dump: path, status, body decoded
				// with the response charset, and request and response headers. Status 0 is skipped
				// because nothing was received.
				if (statusCode != 200 && statusCode != 0) {
					try {
						String bodyText = "";
						if (body != null && body.length > 0)
							bodyText = EncodingUtil.getString(body, getContentCharSet(method.getResponseHeader("Content-Type")));
						logger.severe(NLS.bind(LogMessages.err_METHOD_URI, new String[]{Integer.toString(method.hashCode()), method.getPath()}));
						logger.severe(NLS.bind(LogMessages.err_METHOD_STATUS, new String[]{Integer.toString(method.hashCode()), Integer.toString(method.getStatusCode())}));
						logger.severe(NLS.bind(LogMessages.err_BODY_FAILURE, bodyText));
						logger.severe("\n----------------------\n");
						logger.severe(NLS.bind(LogMessages.err_REQUEST_HEADERS_SENT, Integer.toString(method.hashCode())));
						Header[] headers = method.getRequestHeaders();
						for (int i = 0; i < headers.length; i++) {
							String headerName = headers[i].getName();
							// Values of session and auth headers, the CSRF token and the nonce are
							// replaced by "****", so logs never hold them. Any header added later
							// that carries a secret needs to be listed here.
							boolean hidden = headerName.equalsIgnoreCase("Cookie") || headerName.equalsIgnoreCase("Authorization")
									|| headerName.equalsIgnoreCase("Proxy-Authorization") || headerName.equalsIgnoreCase("X-ST-CSRF-Token")
									|| headerName.equalsIgnoreCase(RTC4WEB_NONCE);
							logger.severe(headerName + " :: " + (hidden ? "****" : headers[i].getValue()) + "\n");
						}
						logger.severe("\n----------------------\n");
						logger.severe(NLS.bind(LogMessages.err_RESPONSE_HEADERS, Integer.toString(method.hashCode())));
						headers = method.getResponseHeaders();
						for (int i = 0; i < headers.length; i++) {
							logger.severe(headers[i].getName() + " :: " + headers[i].getValue());
						}
						logger.severe("\n----------------------\n");
						// The last token lifetime is logged to help match failures with token
						// expiry.
						logger.severe(NLS.bind(LogMessages.err_LTPA_TTL, ltpaTimeToLive));
					} catch (Throwable t) {
						if (logger.isLoggable(Level.WARNING))
							logger.log(Level.WARNING, t.getMessage(), t);
					}
				}

				// Get connection released.
				method.releaseConnection();
			}
		} else {
			// Not logged in after the wait: the request is not sent, the handler is not called,
			// and 0 is returned.
			notificationCenter.notify(this, "LoginError", null);
		}
		
		if(logger.isLoggable(Level.FINEST))
			logger.exiting(HttpClientManager.class.getName(),"execMethod", statusCode);			
	
		return statusCode;
	}

	/**
	 * Parse the JSESSIONID from the http client
	 * 
	 * @return String JSESSIONID
	 */
	private String getJSessionId() {
		// Returns the value of the last JSESSIONID cookie, or null if there is none. It is used
		// only for logging.
		Cookie[] cookies = getCookies();
		String jSessionId = null;
		for (int i = 0; i < cookies.length; i++) {
			if(cookies[i].getName().equals("JSESSIONID")) {
				jSessionId = cookies[i].getValue();
			}
		}
		return jSessionId;
	}

	/**
	 * Execute the login POST request and pass the response to the handler. 
	 * 
	 * @param method
	 * @param handler
	 * @return
	 */
	private LoginResult execLoginMethod(HttpMethod method, ResponseHandler handler) {
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpClientManager.class.getName(),"execLoginMethod");
		}
		// result.statusCode is set only after the handler accepts a non-zero status, so it stays 0
		// on failure or when there is no handler.
		LoginResult result = new LoginResult();
		result.method = method;
		
		int statusCode = 0;	
		
		try {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, method.getName() + " " + method.hashCode() + "\t" + getUserName() + "\t" + getJSessionId() + "\t" + method.getURI());
			statusCode = getHttpClient().executeMethod(method);
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "STATUS: " + method.hashCode() + "\t" + statusCode + "\t" + method.getPath());
		} catch (Exception e) {
			logger.log(Level.SEVERE, NLS.bind(LogMessages.err_LOGIN_EXCEPTION,e.getMessage()));
			result.executionException = e;
			// A request that fails during login always reports ConnectionFailed. The handler is
			// not called, because the status is still 0.
			notificationCenter.notify(this, "ConnectionFailed", method);
			
		// Be sure to clean up the connection.
		} finally {
			try {
				if (handler != null)
				// Handler may need to examine headers
					if(statusCode != 0) {
						// The handler reads the response headers to find the LTPA cookies, so it
						// must run before releaseConnection.
						handler.processResponse(statusCode, method);
						result.statusCode = statusCode;
					}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, " calling processResponse", t);
			}
			// Always returns the connection to the pool, whatever the outcome.
			method.releaseConnection();
		}
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(HttpClientManager.class.getName(),"execLoginMethod", statusCode);
		}
		return result;
	}

	protected String getContentCharSet(final Header contentheader) 
	throws UnsupportedEncodingException {
		// The charset parameter is used only when the Content-Type header has exactly one element.
		// For "text/plain; charset=ISO-8859-1", the result is "ISO-8859-1".
		String charset = null;
		if (contentheader != null) {
			HeaderElement[] values = contentheader.getElements();
			if (values.length == 1) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		if(charset == null) {
			// Falls back to the client's content charset, which getHttpClient sets to UTF-8.
			charset = getHttpClient().getParams().getContentCharset();
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Default charset used: " + charset);
		}
		return charset;
	}
	
	/**
	 * Reads the response body from its stream and decodes it using the
	 * charset of the response.
	 * 
	 * @return response
	 */
	public String getResponseAsString(HttpMethod method) {
		String responseStr = null;
		byte[] responseBody = null;
		try {
			// Reads the whole stream into memory in 4096-byte chunks, then decodes it with
			// getContentCharSet. Returns null when there is no stream or when reading fails.
			InputStream res = method.getResponseBodyAsStream();
			if(res != null) {
		        ByteArrayOutputStream bis = new ByteArrayOutputStream();
		        byte[] buffer = new byte[4096];
		        int rc;
		        // The loop stops when read returns -1 at the end of the stream, or when it returns
		        // 0.
		        while((rc = res.read(buffer)) > 0) {
	                bis.write(buffer, 0 , rc);
		        }
		        bis.close();
		        res.close();
		        responseBody = bis.toByteArray();
			}
	        if(responseBody != null) {
	        	responseStr = EncodingUtil.getString(responseBody,
					getContentCharSet(method.getResponseHeader("Content-Type")));
	        }
		} catch (IOException e) {
			if(logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, e.getMessage(), e);
			logger.log(Level.SEVERE,"validateResponse",e);
		}
		return responseStr;
	}
	
	
	public Cookie[] getCookies() {
		// Forces the client to be built if it does not exist yet, so the cookie state always
		// belongs to the current client.
		return getHttpClient().getState().getCookies();
	}
	
	public void setLoggedIn(boolean loggedIn) {
		if(logger.isLoggable(Level.FINER))
			logger.finer("Setting logged in: " + loggedIn);
		// This flag is all that execMethod checks. Clearing it makes queued requests wait briefly
		// and then give up with LoginError.
		this.isLoggedIn = loggedIn; 
	}
	
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	/**
	 * Notify the NotificationCenter indicating the outcome of the 
	 * login process.
	 * @param method HttpMethod 
	 */
	protected void notifyLoginStatus(HttpMethod method) {
		// Sends LoginSuccess when the flag is set; otherwise it logs the method's status and sends
		// LoginError with the method. VerifyTokenHandler calls it only after a success.
		if(isLoggedIn()) {
			notificationCenter.notify(this, "LoginSuccess", null);
		} else {
			logger.severe(NLS.bind(LogMessages.err_LOGIN_FAILURE, method.getStatusCode()));
			notificationCenter.notify(this, "LoginError", method);
		}
	}
	
	public synchronized HttpClient getHttpClient() {
		// Builds the client once and then returns the same instance until a connect method or
		// setCredentials resets the field. The method is synchronized so concurrent callers cannot
		// build two clients.
		if(httpClient == null) {
			HttpConnectionManagerParams cmParams = new HttpConnectionManagerParams();
			cmParams.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
			cmParams.setConnectionTimeout(connectionTimeout);
			cmParams.setSoTimeout(soTimeout);
			HttpConnectionManager thManager = new MultiThreadedHttpConnectionManager();
  			((MultiThreadedHttpConnectionManager)thManager).setParams(cmParams);
			httpClient = new HttpClient(thManager);
			
			// Send all cookies in a single Cookie header.
			httpClient.getParams().setParameter("http.protocol.single-cookie-header", true);
			// Default charset for requests and for decoding responses that name no charset;
			// getContentCharSet relies on it.
			httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
			 
			try {
				// The host string is parsed as an unescaped URI. If parsing fails, the warning is
				// logged and the client is returned without host configuration or credentials.
				URI uri = new URI(getHost(), false);
				HostConfiguration hc = new HostConfiguration(); 
				hc.setHost(uri);				
				if (proxyHost != null)
					hc.setProxyHost(proxyHost);
				httpClient.setHostConfiguration(hc);
				// The two reverse-proxy types authenticate against the proxy with its password
				// from "UserPassword"; other types use the server password. In both cases the
				// scope covers any realm on that host and port.
				if (connectionType == VIA_REVERSE_PROXY || connectionType == VIA_FORWARD_REVERSE_PROXIES) {
					if (getReverseProxyServerPassword() != null)
						httpClient.getState().setCredentials(  
							new AuthScope( uri.getHost(), uri.getPort(),
								       AuthScope.ANY_REALM ),  
							new UsernamePasswordCredentials( userName, getReverseProxyServerPassword()));
				} else {
					if (getMeetingServerPassword() != null)
						httpClient.getState().setCredentials(  
							new AuthScope( uri.getHost(), uri.getPort(),
								       AuthScope.ANY_REALM ),  
							new UsernamePasswordCredentials( userName, getMeetingServerPassword()));
				}
				
				// Proxy credentials are set only when there is a forward proxy and both the proxy
				// user name and the stored proxy password are present.
				String proxyPassword = PasswordUtils.retrievePassword(getAccountKey(), "ProxyPassword");
				if (proxyHost != null 
						&& proxyUserName != null && proxyUserName != ""
						&& proxyPassword != null && proxyPassword != "")
					httpClient.getState().setProxyCredentials(new AuthScope(proxyHost.getHostName(),
							proxyHost.getPort(), AuthScope.ANY_REALM),
							new UsernamePasswordCredentials(proxyUserName, proxyPassword));
			} catch (URIException e) {
				if (logger.isLoggable(Level.WARNING))
					logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return httpClient;
	}

	protected boolean hasLtpaTokens(HttpMethod method) {
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "hasLtpaTokens entry");
		// Looks through the values of every response header, not only cookie headers, and reports
		// whether either token name appears.
		boolean bHasLtpaTokens = false;
		
		Header[] headers = method.getResponseHeaders();
		if(logger.isLoggable(Level.FINER))
			logger.finer("Headers received on logging in::");
		
		for(int i=0;i<headers.length;i++) {
			if(logger.isLoggable(Level.FINER))
				logger.finer(headers[i].getName()+" :: "+headers[i].getValue());
			
			// "LtpaToken=" cannot match inside "LtpaToken2=", because the character after
			// "LtpaToken" is then '2', so the two searches stay separate.
			int lap1 = headers[i].getValue().indexOf("LtpaToken=");
			int lap2 = headers[i].getValue().indexOf("LtpaToken2=");
			
			if( lap1 >= 0 || lap2 >= 0)
				bHasLtpaTokens = true;
			
			if (lap1 >= 0) {
				int idx = headers[i].getValue().indexOf(";", lap1);
				// The offset of 10 is the length of "LtpaToken=". The value runs up to the next
				// ';', so "LtpaToken=abc; Path=/" yields "abc". Only the LtpaToken value is kept.
				String token = headers[i].getValue().substring(lap1 + 10, idx);
				setLtpaToken(token);
				// Get out of loop if got ltpa a token sought
				break;
			}
		}
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "hasLtpaTokens exit: " + bHasLtpaTokens);
		return bHasLtpaTokens;
	}	
	
	class VerifyTokenHandler implements ResponseHandler {
		/**
		 * Only status 200 counts as a token login. It sets the logged-in flag and clears
		 * isLoggingIn. Unlike LoginResponse, it does not ask for the token lifetime, so no relogin
		 * timer is scheduled.
		 */
		public void processResponse(int statusCode, HttpMethod method) {
			if(statusCode == 200 ) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("Login succeeded with token");
				
				setLoggedIn(true);
				isLoggingIn = false;
				
			} else if(logger.isLoggable(Level.SEVERE)){
				logger.severe(NLS.bind(LogMessages.err_TOKEN_VERIFY_FAILED, new String[]{Integer.toString(statusCode), method.getPath()}));
			}
			// Only success is announced, and only when the shared notify flag is set. A failed
			// token check just logs.
			if (notifyLoginStatus && isLoggedIn())
				notifyLoginStatus(method);
		}
	}
	
	class TokenTimeOutHandler implements ResponseHandler {
		
		public void processResponse(int statusCode, HttpMethod method) {
			
			if(logger.isLoggable(Level.FINER))
				logger.entering(TokenTimeOutHandler.class.getName(),"processResponse", statusCode);
			
			// A 200 body is expected to be the token lifetime in milliseconds as a bare number.
			// Parse errors and timer errors are logged by the catch below.
			if(statusCode == 200 ) {
				long ltpaTTL = 0;
				try {
					ltpaTTL = Long.parseLong(getResponseAsString(method).trim());
					
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Received LTPA TTL: " + ltpaTTL);
					}
					
					// Schedules the next login based on the lifetime the server reported.
					setReloginTimer(ltpaTTL);
					
					if(logger.isLoggable(Level.FINER)) {
						Header[] headers = method.getResponseHeaders();
						logger.finer("Headers received on token check call::");
						for(int i=0;i<headers.length;i++) {
							logger.finer(headers[i].getName()+" :: "+headers[i].getValue());
						}
					}
				}catch (Exception e) {
					logger.log(Level.SEVERE,e.getMessage(),e);
				}
			} 
			
			if(logger.isLoggable(Level.FINER))
				logger.exiting(TokenTimeOutHandler.class.getName(),"processResponse", statusCode);
		}
	}
	
	
	
	/**
	 * ResponseHandler for Login requests
	 * 
	 */
	class LoginResponse implements ResponseHandler {

		/**
		 * A method and handler to run once login succeeds. The login calls in this class pass
		 * null, so nothing is replayed.
		 */
		private final HttpMethod method;
		private final ResponseHandler handler;
		private final boolean notifyLoginSuccess;
		
		public LoginResponse(HttpMethod method,ResponseHandler handler,boolean notify) {
			this.method = method;
			this.handler = handler;
			this.notifyLoginSuccess = notify;
		}

		@Override
		public void processResponse(int statusCode, HttpMethod responseMethod) {
			if(logger.isLoggable(Level.FINEST))
				logger.entering(LoginResponse.class.getName(),"processResponse", statusCode);
			
			// A successful form login answers with a 302 redirect. Only a 302 that also sets LTPA
			// cookies counts as success.
			if(statusCode == 302) {
				if(logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST, "status code was 302");
				
				if(hasLtpaTokens(responseMethod)) {
					if(logger.isLoggable(Level.FINEST))
						logger.log(Level.FINEST, "hasLtpaTokens is true");
					// The flag must be set before getTimeToLiveForLTPATokens, because that call
					// goes through execMethod, which refuses to send while logged out.
					setLoggedIn(true);
					isLoggingIn = false;
					getTimeToLiveForLTPATokens();
					if(method != null) {
						// The replayed request runs on this thread after login and uses the stored
						// handler.
						execMethod(method, handler);
					}
					
					if(notifyLoginSuccess)
						notificationCenter.notify(this, "LoginSuccess", null);
					
					
				} else {
					if(logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, NLS.bind(LogMessages.err_LOGIN_FAILURE, responseMethod.getStatusCode()));
					notificationCenter.notify(this, "LoginFailed", null);
				}
			} else {
				// Any status other than 302 is logged as a failure. LoginError is sent only when
				// no LTPA token appeared in the headers either.
				if(logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, NLS.bind(LogMessages.err_LOGIN_FAILURE, Integer.toString(responseMethod.getStatusCode())));
				if(!hasLtpaTokens(responseMethod)){
					if (logger.isLoggable(Level.FINEST))
						logger.log(Level.FINE, "hasLtpaTokens is false"); 
					notificationCenter.notify(this, "LoginError",null);
				}
			}
			if(logger.isLoggable(Level.FINEST))
				logger.exiting(LoginResponse.class.getName(), "processResponse", statusCode);
		}
	}
	
	class HttpCommand extends AbstractCommand {

		/**
		 * The dispatchers run these commands; each one just calls execMethod with the stored
		 * method and handler.
		 */
		private final HttpMethod method;
		private final ResponseHandler responseHandler;

		public HttpCommand(HttpMethod method, ResponseHandler responseHandler) {
			this.method = method;
			this.responseHandler = responseHandler;
		}

		@Override
		public void process() {
			execMethod(method, responseHandler);
		}
	}

	public String getLtpaToken() {
		return ltpaToken;
	}
	
	protected void setReloginTimer(long ltpaTTL) {
		if (logger.isLoggable(Level.FINEST))
			logger.entering(HttpClientManager.class.getName(), "setReloginTimer", ltpaTTL);
		
		// Schedule the relogin 2 minutes before the token expires
		ltpaTimeToLive = ltpaTTL;
		// Schedules the relogin two minutes (120000 ms) before expiry, so a lifetime of 7200000
		// gives a delay of 7080000 ms. A lifetime under 120000 gives a negative delay, which
		// Timer.schedule rejects with IllegalArgumentException.
		long updatedTemp = ltpaTTL - 120000; 

		if(logger.isLoggable(Level.FINE))
			logger.finer("Setting Relogin Timer -- " + updatedTemp);
		
		// Only one relogin can be pending: any earlier timer is cancelled before the new one is
		// made.
		if(loginTimer != null) {
			loginTimer.cancel();
			loginTimer = null;
		}

		loginTimer = new Timer("HttpClientManagerLoginTimer");
		loginTimer.schedule(new TimerTask() {
			public void run() {
				if(logger.isLoggable(Level.FINE))
					logger.finer("In LoginTimer, Relogging In Now");
				// isLoggingIn is set before the logged-in flag is cleared, so that execMethod
				// callers sleep and wait instead of giving up at once during the relogin.
				isLoggingIn = true;
				setLoggedIn(false);
				// The relogin is silent, and it runs on the timer's thread through the same route
				// as the first login.
				login(false);
			}
		}, updatedTemp);
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(HttpClientManager.class.getName(), "setReloginTimer", updatedTemp);
	}
	
	public void setLtpaToken(String ltpaToken) {
		// hasLtpaTokens sets this from a login response. The token routes read it again the next
		// time they add the token cookies.
		this.ltpaToken = ltpaToken;
	}

	
}
