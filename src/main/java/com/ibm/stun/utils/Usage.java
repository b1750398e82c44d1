package com.ibm.stun.utils;

import com.ibm.stun.messages.MessageMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes which STUN methods are supported and how they are used
 * (fingerprint and authentication).
 */
public class Usage
{
	/** Indicates the type of authentication required. */
	public enum AuthenticationType
	{
		/** No authentication required. */
		NONE,

		/** Short term authentication is required. */
		SHORT_TERM,

		/** Long term authentication is required. */
		LONG_TERM
	};

	/**
	 * Per-method settings: whether a fingerprint is needed and which authentication applies.
	 */
	public class MethodUsage
	{
		protected boolean				_useFingerprint;
		protected AuthenticationType	_authenticationType = AuthenticationType.NONE;
	}

	private Map<MessageMethod, MethodUsage>	_serverMethodUsage = new HashMap<MessageMethod, MethodUsage>();
	/**
	 * Filled by setClientMethodUsage, but none of the queries below read it.
	 */
	private Map<MessageMethod, MethodUsage>	_clientMethodUsage = new HashMap<MessageMethod, MethodUsage>();

	private boolean	_isBackwardCompatible = false;

	/**
	 * Construct a Usage class
	 * @param isBackwardCompatible true if the usage is needed for backward compatible
	 */
	public Usage(boolean isBackwardCompatible)
	{
		_isBackwardCompatible = isBackwardCompatible;
	}

	/**
	 * Sets the server side usage of a STUN method.
	 * @param method The STUN method
	 * @param useFingerprint true if the Fingerprint attribute is mandatory
	 * @param authenticationType The type of authentication required
	 */
	public void	setServerMethodUsage(MessageMethod method,
									 boolean useFingerprint,
									 AuthenticationType authenticationType)
	{
		MethodUsage methodUsage = new MethodUsage();
		methodUsage._authenticationType = authenticationType;
		methodUsage._useFingerprint = useFingerprint;
		// Setting the same method again replaces its earlier settings.
		_serverMethodUsage.put(method, methodUsage);
	}

	public void	setClientMethodUsage(MessageMethod method,
									 boolean useFingerprint,
									 AuthenticationType authenticationType)
	{
		MethodUsage methodUsage = new MethodUsage();
		methodUsage._authenticationType = authenticationType;
		methodUsage._useFingerprint = useFingerprint;
		_clientMethodUsage.put(method, methodUsage);
	}

	public boolean	isBackwardCompatible()
	{
		return _isBackwardCompatible;
	}

	/**
	 * Check whether the specific method is supported.
	 * @param method The STUN method
	 * @return boolean true if the method is supported.
	 */
	public boolean	isSupported(MessageMethod method)
	{
		// Only server-side registrations count. A method registered only for the client is
		// reported as unsupported.
		MethodUsage methodUsage = _serverMethodUsage.get(method);
		return methodUsage != null;
	}

	/**
	 * Check whether the STUN use Fingerprint.
	 * @param method The STUN method
	 * @return boolean true if the Fingerprint attribute is need.
	 */
	public boolean	useFingerprint(MessageMethod method)
	{
		MethodUsage methodUsage = _serverMethodUsage.get(method);
		if (methodUsage == null)
			return false;
		return methodUsage._useFingerprint;
	}

	/**
	 * Get the type of authentication required.
	 * @param method The STUN method
	 * @return AuthenticationType the authentication required.
	 */
	public AuthenticationType	getAuthenticationType(MessageMethod method)
	{
		MethodUsage methodUsage = _serverMethodUsage.get(method);
		// An unregistered method requires no authentication. BaseStunConnection checks isSupported
		// before asking for this.
		if (methodUsage == null)
			return AuthenticationType.NONE;
		return methodUsage._authenticationType;
	}
}
