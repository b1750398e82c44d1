/*
 * Describes one side's crypto settings for a secured media stream and produces the text that goes
 * into a session description. The constructor first maps the suite name to cipher and
 * authentication types and to master key and salt sizes. It then makes or decodes a key of exactly
 * masterKeySize+masterSaltSize bytes, and applies any session params last. That order matters:
 * createKey and decodeKey read the sizes the suite branch just set, and the session-param flags
 * override what the suite chose. getSecureDescription and getInlineKey format the resulting state
 * for export.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.security.SIPJSSEProvider;
import com.ibm.collaboration.realtime.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Crypto policy
 */
public class CryptoPolicy
{
	int cipherType = -1;				// cipher type
	int cipherKeyLength = -1;			// cipher key length
	int authType = -1;					// auth type
	int authKeyLength = -1; 			// auth key length
	/**
	 * Stays -1 for the NULL, ST_FIPS and ST_RC2 suites unless session params set it to 0.
	 */
	int authTagLength = -1; 			// auth tag length
	int security = -1;	 				// authentication, encryption or both
	String cryptoSuite = null;			// crypto suite
	int masterKeySize = -1;				// master key bytes size
	int masterSaltSize = -1;			// master salt bytes size
	/**
	 * Master key bytes followed directly by master salt bytes, so its length is always
	 * masterKeySize+masterSaltSize once construction succeeds.
	 */
	byte[] key = null;					// inline key	
	String lifetime = null;				// key lifetime
	/**
	 * Only set by decodeKey from a third '|' field; getInlineKey adds its extra field only when
	 * this is above 0.
	 */
	int MKI = -1; 						// master key identifier
	String sessionParams = null;		// session params: ie. UNENCRYPTED_SRTP
	private static final String CNAME = CryptoPolicy.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;

	// cip.type
	public static final int CIPHER_NULL            = 0;
	public static final int CIPHER_AES_128_CM      = 1;
	// auth.type
	public static final int AUTH_NULL       	   = 0;
	public static final int AUTH_HMAC_SHA1  	   = 3;
	// security
	public static final int SECURITY_NONE 			 = 0;
	public static final int SECURITY_ENCRYPTION 	 = 1;
	public static final int SECURITY_AUTHENTICATION  = 2;
	public static final int SECURITY_ENCRYPTION_AND_AUTHENTICATION = 3;
	// crypto suite
	public static final String NULL = "NULL";
	public static final String AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80";
	public static final String AES_CM_128_HMAC_SHA1_32 = "AES_CM_128_HMAC_SHA1_32";
	public static final String F8_128_HMAC_SHA1_80 = "F8_128_HMAC_SHA1_80";
	public static final String ST_FIPS = "ST_FIPS";
	public static final String ST_RC2 = "ST_RC2";
	// key
	public static final String INLINE_KEY = "inline:";
	// supported crypto suites
	public static final String[] SUPPORTED_CRYPTO_SUITES = {AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32, NULL, ST_FIPS, ST_RC2};
	// session params
	public static final String KDR =  "KDR"; // key derivation rate
	public static final String UNENCRYPTED_SRTP = "UNENCRYPTED_SRTP";
	public static final String UNENCRYPTED_SRTCP = "UNENCRYPTED_SRTCP";
	public static final String UNAUTHENTICATED_SRTP = "UNAUTHENTICATED_SRTP";
	public static final String FEC_ORDER = "FEC_ORDER";
	public static final String FEC_KEY = "FEC_KEY";
	public static final String WSH = "WSH"; // window size hint

	/**
	 * Constructor
	 */
	public CryptoPolicy(String cryptoSuite, String sessionParams) throws MediaException
	{
		this(cryptoSuite, null, sessionParams);
	}
	
	/**
	 * A null key makes a random one; otherwise key is parsed as
	 * "inline:<base64>[|lifetime][|mki[:len]]" or as bare Base64.
	 */
	public CryptoPolicy(String cryptoSuite, String key, String sessionParams) throws MediaException
	{
		this.cryptoSuite = cryptoSuite;
		this.sessionParams = sessionParams;
		
		// Every failure inside, including unknown suites, bad Base64, a wrong key length or a bad
		// MKI number, is rethrown as MediaException.
		try {
			// set default
			cipherKeyLength = 30;
			authType = AUTH_HMAC_SHA1;
			authKeyLength = 20;
			security = SECURITY_ENCRYPTION_AND_AUTHENTICATION;
			masterKeySize = 16;
			masterSaltSize = 14;
			// Suite names match case-insensitively; a null suite falls through to the final else
			// and fails.
			if(cryptoSuite != null && cryptoSuite.equalsIgnoreCase(NULL)) {
				// behave as RTP
				cipherType = CIPHER_NULL;
				authType = AUTH_NULL;
				security = SECURITY_NONE;
			} else if(cryptoSuite != null && cryptoSuite.equalsIgnoreCase(AES_CM_128_HMAC_SHA1_80) ) {
				cipherType = CIPHER_AES_128_CM;
				authTagLength = 10;
			} else if(cryptoSuite != null && cryptoSuite.equalsIgnoreCase(AES_CM_128_HMAC_SHA1_32) ) {
				cipherType = CIPHER_AES_128_CM;
				authTagLength = 4;
			} else if(cryptoSuite != null && cryptoSuite.equalsIgnoreCase(F8_128_HMAC_SHA1_80) ) {
				// not supported
				throw new IllegalArgumentException(cryptoSuite);
			} else if(cryptoSuite != null && (cryptoSuite.equalsIgnoreCase(ST_FIPS) ||
											  cryptoSuite.equalsIgnoreCase(ST_RC2))) {
				// ST_FIPS and ST_RC2 need a 64+64 = 128 byte key with no authentication.
				cipherKeyLength = 128;
				authType = AUTH_NULL;
				authKeyLength = 0;
				security = SECURITY_ENCRYPTION;
				masterKeySize = 64;
				masterSaltSize = 64;
			} else {
				throw new IllegalArgumentException(cryptoSuite);
			}
			
			if(key == null) {
				// create key
				createKey();
			} else {
				// use specified key
				decodeKey(key);
			}
			
			// Runs after the key is set. For example, AES_CM_128_HMAC_SHA1_80 with
			// "UNENCRYPTED_SRTP" ends with security SECURITY_AUTHENTICATION, CIPHER_NULL and
			// cipherKeyLength 0, while authTagLength stays 10.
			setSessionParams(sessionParams);
		} catch (Throwable e) {
			throw new MediaException(e);
		}
	}
	
	public int getAuthKeyLength() {
		return authKeyLength;
	}

	public void setAuthKeyLength(int authKeyLength) {
		this.authKeyLength = authKeyLength;
	}

	public int getAuthTagLength() {
		return authTagLength;
	}

	public void setAuthTagLength(int authTagLength) {
		this.authTagLength = authTagLength;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public int getCipherKeyLength() {
		return cipherKeyLength;
	}

	public void setCipherKeyLength(int cipherKeyLength) {
		this.cipherKeyLength = cipherKeyLength;
	}

	public int getCipherType() {
		return cipherType;
	}

	public void setCipherType(int cipherType) {
		this.cipherType = cipherType;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public String getCryptoSuite() {
		return cryptoSuite;
	}

	public int getMasterKeySize() {
		return masterKeySize;
	}

	public void setMasterKeySize(int masterKeySize) {
		this.masterKeySize = masterKeySize;
	}
	
	public int getMasterSaltSize() {
		return masterSaltSize;
	}

	public void setMasterSaltSize(int masterSaltSize) {
		this.masterSaltSize = masterSaltSize;
	}

	public String getSessionParams() {
		return sessionParams;
	}

	/**
	 * Matches flags by substring, so any surrounding text or order works. A null value stores null
	 * and changes no other field. The last branch only resets security; cipher or auth fields
	 * zeroed by an earlier call stay zeroed.
	 */
	public void setSessionParams(String sessionParams) {
		this.sessionParams = sessionParams;
		if(sessionParams != null) {
			boolean unencryptedSRTP = sessionParams.contains(UNENCRYPTED_SRTP);
			boolean unauthenticatedSRTP = sessionParams.contains(UNAUTHENTICATED_SRTP);
			if( unencryptedSRTP && unauthenticatedSRTP) {
				security = SECURITY_NONE;
				cipherType = CryptoPolicy.CIPHER_NULL;
				cipherKeyLength = 0;
				authType = AUTH_NULL;
				authKeyLength = 0;
				authTagLength = 0;
			} else if( unencryptedSRTP && !unauthenticatedSRTP) {
				security = SECURITY_AUTHENTICATION;
				cipherType = CryptoPolicy.CIPHER_NULL;
				cipherKeyLength = 0;
			} else if( !unencryptedSRTP && unauthenticatedSRTP) {
				security = SECURITY_ENCRYPTION;
				authType = AUTH_NULL;
				authKeyLength = 0;
				authTagLength = 0;
			} else if( !unencryptedSRTP && !unauthenticatedSRTP) {
				security = SECURITY_ENCRYPTION_AND_AUTHENTICATION;
			}
		}
	}
	
	/**
	 * Get secure policy description portion of SDP
	 * @return secure policy description portion of SDP: crypto suite, inline key and session params
	 */
	public String getSecureDescription() {
		// Yields "suite inline:<base64>[|lifetime][|4][ params]". The suite is never null here
		// because the constructor rejects null.
		StringBuffer buf = new StringBuffer();
		buf.append(cryptoSuite).append(' ');
		buf.append(getInlineKey());
		if(sessionParams!=null) {
			buf.append(' ').append(sessionParams);
		}
		return buf.toString();
	}
	
	/**
	 * The lifetime string is echoed exactly as decodeKey parsed it.
	 */
	public String getInlineKey() {
		StringBuffer buf = new StringBuffer();
		String sInlineKey = Base64.encode(key);
		buf.append(INLINE_KEY).append(sInlineKey); // inline:..
		if(lifetime != null) {
			buf.append('|').append(lifetime);
		}
		if(MKI>0) {
			buf.append('|').append(4); // size of mki
		}
		return buf.toString();
	}
	
	/**
	 * Returns the held array itself, so writing into it changes this policy's key.
	 */
	public byte[] getKey() {
		return key;
	}

	/**
	 * Draws from the provider's SHA1PRNG. The master key and the salt come from separate nextBytes
	 * calls into one buffer.
	 */
	private void createKey() throws Exception {
		long time = System.currentTimeMillis();
		// create master key
		SecureRandom sr = SIPJSSEProvider.getSIPJSSEProvider().getSecureRandom("SHA1PRNG");
		// allocate space for master key and salt in a buffer
		ByteBuffer buf = ByteBuffer.wrap(new byte[masterKeySize+masterSaltSize]);
		// create master key
		byte[] masterKey = new byte[masterKeySize];
		sr.nextBytes(masterKey);
		// copy into buffer
		buf.put(masterKey);
		// create salt
		byte[] masterSalt = new byte[masterSaltSize];
		sr.nextBytes(masterSalt);
		// copy into buffer
		buf.put(masterSalt);
		// array() returns the wrapped backing array, which is exactly the size of the two parts
		// put into it, so rewind does not affect the result.
		key = buf.rewind().array();
		// Logs only attributes and timing, because toString leaves out the key bytes.
		if(LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "createKey", this.toString()+" elapsed time="+(System.currentTimeMillis()-time));
		}
	}
	
	/**
	 * For example, "inline:<b64>|2^20|1:4" yields key <b64>, lifetime "2^20" and MKI 1. Without
	 * the prefix, the whole string is decoded as Base64.
	 */
	private void decodeKey(String encodedKey) throws Exception {
		if(encodedKey.startsWith(INLINE_KEY)) {
			// strip inline:
			encodedKey = encodedKey.substring(INLINE_KEY.length());
			// parse
			StringTokenizer st = new StringTokenizer(encodedKey, "|");
			// Throws NoSuchElementException when nothing but '|' follows "inline:".
			encodedKey = st.nextToken();
			if(st.hasMoreTokens()) {
				lifetime = st.nextToken();
			}
			if(st.hasMoreTokens()) {
				String mki = st.nextToken();
				int colon = mki.indexOf(':');
				// Only the part before ':' is parsed; a non-numeric value throws
				// NumberFormatException.
				MKI = Integer.parseInt(colon < 0 ? mki : mki.substring(0, colon));
			}
		}
		byte[] k = Base64.decode(encodedKey);
		// The decoded length must equal the suite's key+salt size: 30 bytes for NULL and AES, 128
		// for ST_FIPS and ST_RC2.
		if(k.length != (masterKeySize + masterSaltSize)) {
			throw new IllegalArgumentException(encodedKey);
		} else {
			this.key = k;
		}
			
		if(LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "decodeKey", this.toString());
		}
	}
	
	/**
	 * Writes two lowercase hex digits per byte. & 0xFF maps negative bytes to 128–255, so -1
	 * becomes "ff", and a leading '0' pads values below 16, so 10 becomes "0a".
	 */
	public String getKeyHex() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < key.length; i++) {
			if((key[i] & 0xFF) < 16)
				buf.append('0');
			buf.append(Long.toString(key[i] & 0xFF, 16));
		}
		return buf.toString();
	}

	/**
	 * For debugging; the key material itself is not included.
	 * @return policy attributes
	 */
	public String toString() {
		// With no key set, only the default Object text is returned.
		StringBuffer buf = new StringBuffer();
		if(key != null) {
			buf.append("key len=").append(key.length);
			buf.append("\ncipherType=").append(cipherType);
			buf.append(" cipherKeyLength=").append(cipherKeyLength);
			buf.append(" authType=").append(authType);
			buf.append(" authKeyLength=").append(authKeyLength);
			buf.append(" authTagLength=").append(authTagLength);
			buf.append(" security=").append(security);
			buf.append(" cryptoSuite=").append(cryptoSuite);
			buf.append(" masterKeySize=").append(masterKeySize);
			buf.append(" masterSaltSize=").append(masterSaltSize);
			buf.append(" lifetime=").append(lifetime);
			buf.append(" MKI=").append(MKI);
			buf.append(" sessionParams=").append(sessionParams);
		} else {
			buf.append(super.toString());
		}
		return buf.toString();
	}

}
