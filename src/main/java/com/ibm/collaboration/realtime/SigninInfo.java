package com.ibm.collaboration.realtime;

/**
 * SigninInfo contains the information needed to sign into a realtime communication server as a particular user.
 */
public abstract class SigninInfo {
	/**
	 * Compared with equals in RtcSessionFactory. Every other id, including SIP_PROTOCOL_ID,
	 * selects the SIP factory class.
	 */
	public static final String SAMETIME_PROTOCOL_ID = "Sametime";
	public static final String SIP_PROTOCOL_ID = "SIP";
	
	protected String _signinName;
	protected String _presentityId;
	protected String _initialStatusDescription;
	protected String _initialStatus;
	protected Location _initialLocation;
	protected String _displayName;
	protected String _token;
	protected String _hostName;
	/**
	 * Final, so it is fixed at construction. RtcSessionFactory reads it to choose the protocol
	 * factory.
	 */
	protected final String _protocolId;
	/**
	 * No constructor sets this; it stays null until setConnectionInfo is called.
	 */
	protected ConnectionInfo _connectionInfo = null;
	
	/**
	 * Construct a SigninInfo containing the givin sign in information
	 * 
	 * @param signinName
	 * 			name used to sign into server
	 * @param presentityId
	 * 			id used for contacts 
	 * @param displayName
	 * 			full name 
	 * @param token
	 * 			community access token
	 * @param hostName
	 * 			server that this signin info should be sign into
	 * @param protocolId
	 * 			name of protocol
	 * @param initialStatus
	 * @param initialStatusDescription
	 * @param initialLocation
	 */
	public SigninInfo(
			String signinName, 
			String presentityId, 
			String displayName, 
			String token, 
			String hostName, 
			String protocolId, 
			String initialStatus, 
			String initialStatusDescription,
			Location initialLocation){
		
		_signinName = signinName;
		_presentityId = presentityId;
		_displayName = displayName;
		_token = token;
		_hostName = hostName;
		_protocolId = protocolId;
		_initialStatus = initialStatus;
		_initialStatusDescription = initialStatusDescription;
		_initialLocation = initialLocation;
	}

	
	/**
	 * Construct a SigninInfo containing the given sign in information, an empty status and null location
	 * 
	 * @param signinName
	 * 			name used to sign into server
	 * @param presentityId
	 * 			id used for contacts 
	 * @param displayName
	 * 			full name 
	 * @param token
	 * 			community access token
	 * @param hostName
	 * 			server that this signin info should be sign into
	 * @param protocolId
	 * 			name of protocol
	 */
	public SigninInfo(
			String signinName, 
			String presentityId, 
			String displayName, 
			String token, 
			String hostName, 
			String protocolId) {
		// Delegates with empty status strings and a null initial location.
		this(signinName, presentityId,
						displayName, 
						token, 
						hostName, 
						protocolId, 
						"", 
						"", 
						null);
	}

	/**
	 * Only the protocol id is set here. Every other field stays null until a setter fills it.
	 */
	protected SigninInfo(String protocolId) {
		_protocolId = protocolId;
	}

	/**
	 * Get the name used to identify user when signing in
	 * 
	 * @return signinName 
	 */
	public String getSigninName() {
		return _signinName;
	}

	/**
	 * Set the name used to identify user when signing in
	 */
	public void setSigninName(String signinName) {
		_signinName = signinName;
	}

	/**
	 * Get the id to use when communicating with peers
	 * 
	 * @return presentityId 
	 */
	public String getPresentityId() {
		return _presentityId;
	}

	/**
	 * @param presentityId the presentityId to set
	 */
	public void setPresentityId(String presentityId) {
		_presentityId = presentityId;
	}

	/**
	 * Get the server to sign in to
	 * 
	 * @return hostName 
	 */
	public String getHostName() {
		return _hostName;
	}

	/**
	 * Set the server to sign in to
	 * 
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		_hostName = hostName;
	}

	/**
	 * Returns the community access token
	 * @return the value of the secured token
	 */	
	public String getToken() {
		return _token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		_token = token;
	}

	/**
	 * Get the display name of user
	 * 
	 * @return displayName 
	 */
	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * Set the display name of user
	 * 
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	/**
	 * Get the name associated with this set of login information
	 * 
	 * @return name 
	 */
	public String getProtocolId() {
		return _protocolId;
	}

	/**
	 * @return initialStatus 
	 */
	public String getInitialStatus() {
		return _initialStatus;
	}

	/**
	 * @param initialStatus
	 */
	public void setInitialStatus(String initialStatus) {
		_initialStatus = initialStatus;
	}

	/**
	 * @return initialStatusDescription 
	 */
	public String getInitialStatusDescription() {
		return _initialStatusDescription;
	}

	/**
	 * @param initialStatusDescription
	 */
	public void setInitialStatusDescription(String initialStatusDescription) {
		_initialStatusDescription = initialStatusDescription;
	}

	/**
	 * @return initialLocation 
	 */
	public Location getInitialLocation() {
		return _initialLocation;
	}

	/**
	 * @param location
	 */
	public void setInitialLocation(Location location) {
		_initialLocation = location;
	}
	
	/**
	 * Returns the connection information needed to sign in to the server
	 * @return connectionInfo
	 */
	public ConnectionInfo getConnectionInfo(){
		return _connectionInfo;
	}
	
	/**
	 * Sets the connection information needed to sign in to the server
	 * @param info
	 */
	public void setConnectionInfo(ConnectionInfo info){
		_connectionInfo = info;
	}

	/**
	 * If the protocol stack needs a password for authentication then call this method.
	 * This base implementation ignores the password.
	 * @param password
	 */
	public void setPassword(char[] password) {
	}
	
	/**
	 * If using connection services an application should not include the password in the info object, it will have to 
	 * set it after install.
	 * @return true if this sign-in information package contains a password.
	 */
	public boolean containsPassword() {
		// The base class never holds a password, because setPassword discards it. A subclass that
		// stores one overrides both methods so the two answers agree.
		return false;
	}
}
