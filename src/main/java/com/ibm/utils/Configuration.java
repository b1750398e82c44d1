/*
 * Holds one shared Properties object and derives typed settings from it. setup stores the object
 * and, when it differs by reference from the one held, reloads the buffer sizes and socket factory
 * name into static fields. Other getters read the Properties on each call through getIntProperty
 * and getBoolProperty, which fall back to the caller's default when no Properties are set, the key
 * is absent or, for ints, the text does not parse. Getters that read _properties directly need
 * setup to have run with a non-null object first.
 */
package com.ibm.utils;

import com.ibm.network.agent.nio.NioAgent;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * singleton Configuration class to hold and provide the configuration
 * parameters.
 * </p>
 */
public class Configuration {

	private final static Logger _logger = Logger.getLogger(Configuration.class
			.getName());

	/**
	 * Created eagerly at class load; getInstance returns this one object, and the private
	 * constructor prevents any other.
	 */
	private static Configuration s_configuration = new Configuration();

	private static final String STOP_WHEN_SUCCESS = "ice.stopWhenSuccess";
	private static final String IPV6_AFFECTS_ON_ALLOCATION = "ice.localIpv6AffectsOnAllocation";
	public static final String SEND_BUFFER_SIZE = "ibm.ice.send.buffer.size";
	public static final String RECEIVE_BUFFER_SIZE = "ibm.ice.receive.buffer.size";
	public static final String SOCKET_FACTORY = "ice.socketFactory";
	public static final String CF_OUTBOUD_CHAIN = "ice.cfOutbound";
	public static final String TURN_SERVER_UDP_HOST = "av.TurnServerUdpHost";
	public static final String TURN_SERVER_UDP_PORT = "av.TurnServerUdpPort";
	public static final String TURN_SERVER_TCP_HOST = "av.TurnServerTcpHost";
	public static final String TURN_SERVER_TCP_PORT = "av.TurnServerTcpPort";

	public static final Configuration getInstance() {
		return s_configuration;
	}

	public Properties get_properties() {
		return _properties;
	}

	/**
	 * Buffer sizes and the socket factory name are static, so values loaded by setup are seen
	 * through any reference, and these defaults apply until setup runs.
	 */
	public static int s_sendBufferSizeDefault = 33;
	private static int s_sendBufferSize = s_sendBufferSizeDefault;
	private static String s_socketFractory = NioAgent.class.getName().trim();
	public static int s_receiveBufferSizeDefault = 33;
	private static int s_receiveBufferSize = s_receiveBufferSizeDefault;
	private Properties _properties = null;
	private InetSocketAddress _deprecatedTurnServerArg;

	private Configuration() {

	}

	/**
	 * Get an int value from property if the property is not set or the value is
	 * not a vaild int, return default value.
	 * 
	 * @param propName
	 * @param defaultVal
	 * @return the parsed value or the default value
	 */
	public int getIntProperty(String propName, int defaultVal) {

		int result = defaultVal;

		if (_properties == null) {
			return result;
		}

		String prop = null;

		prop = _properties.getProperty(propName);

		if (prop == null) {
			return result;
		}

		// A malformed value such as "12a" prints the stack trace and leaves result at defaultVal,
		// so the caller still gets a usable number.
		try {
			result = Integer.parseInt(prop);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public boolean getBoolProperty(String propName, boolean defaultVal) {

		if (_properties == null) {
			return defaultVal;
		}

		String prop = null;

		prop = _properties.getProperty(propName);

		if (prop == null) {
			return defaultVal;
		}

		// Boolean.parseBoolean gives true only for "true" in any letter case, so text such as
		// "yes" or "1" yields false rather than defaultVal.
		return Boolean.parseBoolean(prop);
	}

	public void setup(Properties properties) {
		// Compared by reference, so passing the same object again does not reload values even if
		// its entries have changed.
		if (_properties != properties) {
			if (_logger.isLoggable(Level.INFO)) {
				_logger.info("Replays properties file.");
			}
			_properties = properties;
			loadProperties();
		}
	}

	private void loadProperties() {
		s_sendBufferSize = getIntProperty(SEND_BUFFER_SIZE,
				s_sendBufferSizeDefault);
		s_receiveBufferSize = getIntProperty(RECEIVE_BUFFER_SIZE,
				s_receiveBufferSizeDefault);
		// The current name, NioAgent's class name at first, is the fallback, so an absent key
		// keeps whatever was loaded before.
		s_socketFractory = _properties.getProperty(SOCKET_FACTORY,
				s_socketFractory);
	}

	public int getSendBufferSize() {
		return s_sendBufferSize;
	}

	public String getSocketFactory() {
		return s_socketFractory;
	}

	public String getCFOutboundChain() {
		return _properties.getProperty(CF_OUTBOUD_CHAIN);
	}

	public int getReceiveBufferSize() {
		return s_receiveBufferSize;
	}

	public boolean localIpv6FlagAffectsOnAllocatio() {

		// Defaults to true when the key is unset, so only an explicit value other than "true"
		// turns it off.
		boolean val = getBoolProperty(IPV6_AFFECTS_ON_ALLOCATION, true);

		if (val == false) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If a client wants to probe all candidate pairs.
	 * 
	 * @return true unless stopping on the first success is configured
	 */
	public boolean checkAllPairs() {

		// Inverts the flag: unset or "true" gives false, while "false" or any other text gives
		// true.
		boolean val = getBoolProperty(STOP_WHEN_SUCCESS, true);

		if (val == false) {
			return true;
		} else {
			return false;
		}
	}

	public String getProperty(String key) {

		return _properties.getProperty(key);
	}

	/**
	 * The TurnServer info into ICE engine is depracated.
	 */
	public InetSocketAddress getDeprecatedTurnServerArg() {
		return _deprecatedTurnServerArg;
	}

	public void setDeprecatedTurnServerArg(
			InetSocketAddress deprecatedTurnServerArg) {
		// Kept only on the instance and not read from the Properties, so setup leaves it
		// unchanged.
		this._deprecatedTurnServerArg = deprecatedTurnServerArg;
	}
}
