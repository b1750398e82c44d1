/*
 * Builds the hex response value for HTTP Digest authentication from the A1, A2 and KD strings
 * described in the comments below. createResponse builds a key string: the plain credentials for
 * MD5, or H(A1) with nonce and cnonce for MD5-sess. It builds A2 from the method and URI, adding a
 * body hash for auth-int, hashes both and hands them to createKD for the final hash. All hashing
 * goes through one shared MD5 MessageDigest, created lazily and used only under the class lock, so
 * one call's update, digest and reset never interleave with another's. The string constants name
 * the header parameters and their token values.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("nls")
/**
 * Utility methods and constants related to building DIGEST http
 * authenticate headers.
 */ public class DigestUtils
{
	public static final String DIGEST = "Digest";
    // Parameter tokens
	public static final String USERNAME = "username";
	public static final String REALM = "realm";
	public static final String NONCE = "nonce";
	public static final String URI = "uri";
	public static final String RESPONSE = "response";
	public static final String QOP = "qop";
	public static final String NC = "nc";
	public static final String CNONCE = "cnonce";
	public static final String ALGORITHM = "algorithm";
	public static final String OPAQUE = "opaque";
	public static final String STALE = "stale";

    // QOP tokens
	public static final String QOP_AUTH = "auth";
	public static final String QOP_AUTH_INT = "auth-int";

    // algorithm tokens
	public static final String ALG_MD5 = "MD5";
	public static final String ALG_MD5_SESS = "MD5-sess";

	/**
	 * Shared by all callers; it is created on first use by getMessageDigest and only touched while
	 * the DigestUtils class lock is held.
	 */
	private static MessageDigest messageDigest = null;

    private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException
    {
    // The lock makes the null check and the creation one step, so only one instance is ever made;
    // digest holds the same lock, and Java locks are re-entrant, so calling this from inside
    // digest is fine.
    synchronized (DigestUtils.class)
      {
        if (messageDigest == null)
          {
          messageDigest = MessageDigest.getInstance(ALG_MD5);
          }
      }
        return messageDigest;
    }

    private static final char[] HEX_CHARS = { '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the result is twice the
     * array length; byte 0x3F (63) gives "3f", and an empty array gives an empty string.
     */
    public static String toHexString( byte bytes[] )
    {
        char[] chars = new char[ bytes.length * 2 ];
        for( int n = 0, i = 0; n < bytes.length; n++ )
        {
            // Shift binds tighter than the mask, and the mask drops the sign bits that >> copies
            // in for negative bytes: byte -1 shifts to -1, and & 0xf gives index 15, 'f'.
            chars[ i++ ] = HEX_CHARS[ bytes[ n ] >> 4 & 0xf ];
            chars[ i++ ] = HEX_CHARS[ bytes[ n ] & 0xf ];
        }
        return new String( chars );
    }

    /**
     * Digests the specified bytes and returns the hashed bytes.
     */
    private static byte[] digest(byte[] bytes) throws NoSuchAlgorithmException
    {
        // Update, digest and reset must run as one unit on the shared instance, otherwise a
        // concurrent caller's bytes could be mixed into this hash.
        synchronized (DigestUtils.class)
        {
            getMessageDigest().update(bytes);
            byte[] rc = getMessageDigest().digest();
            getMessageDigest().reset();
            return rc;
        }
    }
    /**
     * Digests the specified string and returns the hex string representation.
     */
    private static String textDigest(String entityBody) throws NoSuchAlgorithmException
    {
    	// The string is encoded with the platform default charset before hashing, so non-ASCII
    	// text hashes by that charset.
    	return textDigest(entityBody.getBytes());
    }
    private static String textDigest(byte[] a1) throws NoSuchAlgorithmException
    {
        return toHexString(digest(a1));
    }

    /**
     * Created the hex string representation of the A1 hashed segment.
     */
    public static String createHashedA1(String username, String realm, String password) throws NoSuchAlgorithmException
    {
        StringBuffer buf = new StringBuffer();
        buf.append(username);
        buf.append(':');
        buf.append(realm);
        buf.append(':');
        buf.append(password);
        return textDigest(buf.toString());
    }

    /**
     * Creates the A1 string used to calculate the H(A1) segment for MD5-sess.
     */
    private static String createA1MD5Sess(String username, String realm, String password)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(username);
        buf.append(':');
        buf.append(realm);
        buf.append(':');
        buf.append(password);
        return buf.toString();
    }

    /**
     * A2 = Method ":" digest-uri-value ":" H(entity-body). This is the quality of protection == auth-int
     */
    private static String createA2WithBody(String method, String digestUri, String entityBody)
    {
        StringBuffer buf = new StringBuffer();
        if (entityBody == null)
        {
          entityBody = "";
        }
        buf.append(method.toUpperCase());
        buf.append(':');
        buf.append(digestUri);
        buf.append(':');
        buf.append(entityBody);

        return buf.toString();
    }

    /**
     * A2 = Method ":" digest-uri-value. This is the quality of protection == auth
     */
    private static String createA2(String method, String digestUri)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(method.toUpperCase());
        buf.append(':');
        buf.append(digestUri);

        return buf.toString();
    }

    /**
     * Creates the KD value used for the response parameter in the Authorization request header
     */
    private static String createKD(String k, String nonce, String nc, String cnonce, String qop, String all) throws NoSuchAlgorithmException
    {
        StringBuffer buf = new StringBuffer();
        buf.append(k);
        buf.append(':');
        buf.append(nonce);
        if (qop != null
            && (qop.equals(QOP_AUTH) || qop.equals(QOP_AUTH_INT)))
        {
            buf.append(':');
            buf.append(nc);
            buf.append(':');
            buf.append(cnonce);
            buf.append(':');
            buf.append(qop);
        }
        buf.append(':');
        buf.append(all);
        return textDigest(buf.toString());
    }

    /**
     * This is the KD or response parameter to be used in the Authorization header. The entityBody must be null if the
     * qop is not auth-int
     */
    public static String createResponse(String username, String password, String algorithm,
                                        String realm, String nonce, String qop, String nc,
                                        String cnonce, String fromHeaderURI, String requestLine, byte[] entityBody) throws NoSuchAlgorithmException
    {
        String responseStr = null;

        StringBuffer k = new StringBuffer();
        // The algorithm picks the key material, compared without regard to case; any other name
        // throws NoSuchAlgorithmException, and a null algorithm throws NullPointerException here.
        if (algorithm.equalsIgnoreCase(ALG_MD5))
        {
            k.append(username).append(':');
            k.append(realm).append(':');
            k.append(password);
        }
        else if (algorithm.equalsIgnoreCase(ALG_MD5_SESS))
        {
            // For MD5-sess the key string is H(username:realm:password):nonce:cnonce, which is
            // hashed again at the end.
            k.append(createHashedA1(username, realm, password)).append(':');
            k.append(nonce).append(':');
            k.append(cnonce);
        }
        else
        {
            throw new NoSuchAlgorithmException(algorithm);
        }

        StringBuffer a2 = new StringBuffer(1);
        // A null qop is treated as auth; a qop that is neither auth nor auth-int leaves A2 empty,
        // so the hash of an empty string is used for it.
        if (qop == null || qop.equalsIgnoreCase("auth"))
        {
            a2.append(createA2(requestLine, fromHeaderURI));
        }
        else if (qop.equalsIgnoreCase("auth-int"))
        {
            // For auth-int the body is hashed first and its hex digest becomes the last A2
            // segment; a null body hashes as zero bytes.
            a2.append(createA2WithBody(requestLine, fromHeaderURI, textDigest(entityBody == null ? new byte[0] : entityBody)));
        }

        // The result is MD5 over H(k), the nonce, the optional qop fields and H(A2), each in
        // lowercase hex.
        return createKD(textDigest(k.toString()), nonce, nc, cnonce, qop, textDigest(a2.toString()));
    }


}
