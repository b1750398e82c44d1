/*
 * Wraps a delegate X509TrustManager and, when the delegate rejects a chain, applies the provider's
 * own acceptance rules before deferring to a second, platform trust manager. Both check methods
 * try tmProxy first. On CertificateException, acceptCertificate checks SIPJSSEProvider's
 * allow-peer-certs flag, accepted-issuer map and issuer matching, and on acceptance stores the
 * leaf certificate in the key store and saves it. Only if that also fails does tmPlatform decide,
 * and any exception it throws reaches the caller.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

class SIPX509TrustManager implements X509TrustManager
{
	private static final String CNAME = SIPX509TrustManager.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;

	private X509TrustManager tmProxy = null;
	private X509TrustManager tmPlatform = null;
	private KeyStore keyStore = null;
	/**
	 * Both classes are loaded by reflection; if either cannot be built, the platform manager is
	 * just tmProxy.
	 */
	private String defaultTmClassName = "com.ibm.rcp.internal.security.ssl.DefaultX509TrustManager";
	private String platformTmClassName = "com.ibm.rcp.internal.security.ssl.PlatformTrustManager";
    
	SIPX509TrustManager( KeyStore keyStore, String tmProxyClassName ) throws Exception
	{
		// Builds the delegate by reflection from a class name that must have a public constructor
		// taking a KeyStore.
		this(keyStore,(X509TrustManager)Class.forName(tmProxyClassName).getConstructor(new Class[]{KeyStore.class}).newInstance(new Object[] { keyStore }));
	}
	
	SIPX509TrustManager( KeyStore keyStore, X509TrustManager tmProxy )
    {
		this.keyStore = keyStore;
        this.tmProxy = tmProxy;
        try
        {
        	X509TrustManager tmDefault  = (X509TrustManager)Class.forName(defaultTmClassName).getConstructor(new Class[]{KeyStore.class}).newInstance(new Object[] { keyStore });
        	// The platform manager wraps a default manager built over the same key store; the
        	// finally block ensures tmPlatform is never null once construction ends.
        	tmPlatform = (X509TrustManager)Class.forName(platformTmClassName).getConstructor(new Class[]{X509TrustManager.class}).newInstance(new Object[] { tmDefault });
        }
        catch (Throwable t) { LOGGER.logp(Level.WARNING, CNAME, "ctor", t.toString(), t);}
        finally {if(tmPlatform==null) {tmPlatform = this.tmProxy;}}
    }

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			tmProxy.checkClientTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			// The delegate's exception is logged only when local acceptance also fails;
			// tmPlatform's verdict then stands, and any exception it throws propagates.
			if (!acceptCertificate(chain, authType))
			{
				LOGGER.logp(Level.WARNING, CNAME, "checkClientTrusted", e.getMessage(), e);
				tmPlatform.checkClientTrusted(chain, authType);
			}
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			tmProxy.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			if (!acceptCertificate(chain, authType))
			{
				LOGGER.logp(Level.WARNING, CNAME, "checkServerTrusted", e.getMessage(), e);
				tmPlatform.checkServerTrusted(chain, authType);
			}
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		List list = new ArrayList();
        // Joins both managers' issuers; when tmPlatform is tmProxy the array holds each issuer
        // twice.
        list.addAll(Arrays.asList(tmProxy.getAcceptedIssuers()));
        list.addAll(Arrays.asList(tmPlatform.getAcceptedIssuers()));
        return (X509Certificate[])list.toArray(new X509Certificate[list.size()]);
	}

	private boolean acceptCertificate(X509Certificate[] chain, String authType)
	{
		boolean rc = false;

		// Check to see if peer certificates are allowed and if not, check the certificate's issuer name
		// to see if it matches one that was pre-accepted
		SIPJSSEProvider provider = SIPJSSEProvider.getSIPJSSEProvider();
		// When peer certificates are allowed, every chain that reaches this method is accepted
		// with no further checks and nothing stored.
		rc = provider.allowPeerCerts();
		if (!rc)
			{
			// Check the certificates
			X509Certificate cert = chain[0];

			// Accept the certificate if it is in the list
			String[] issuers = new String[]{cert.getIssuerX500Principal().getName(),cert.getSubjectX500Principal().getName()};
			for (int i=0; i<issuers.length && !rc; i++)
			{
				// Initialize
				String name = issuers[i];
				String hash = null;
				// A name that has a map entry must match the MD5 hash of the certificate's
				// signature bytes, compared as hex ignoring case; a name with no entry falls back
				// to substring matching in isIssuerAccepted.
				Object hashValue = provider.getAcceptedIssuers().get(name);

				// Attempt to accept the certificate
				try
				{
					// Display the Signature
					hash = convertToAscii(MessageDigest.getInstance("MD5").digest(cert.getSignature()));

					// See if we have a match
					if (hashValue != null)
					{
						rc = hash.equalsIgnoreCase(hashValue.toString());
					}
					else
					{
						// Check the certificate name against the list of accepted issuers
						rc = provider.isIssuerAccepted(name);
					}

					// If the certificate was accepted, then save it in the key store
					if (rc)
					{
						// Add the certificate to the key store
						keyStore.setCertificateEntry(String.valueOf(cert.getNotAfter().getTime()), cert);

						// Save the key store
						provider.saveKeyStore(keyStore);
					}
				}
				catch (Throwable t)
				{
					LOGGER.logp(Level.WARNING, CNAME, "acceptCertificate", t.getMessage(), t);
				}
				if (LOGGER.isLoggable(Level.FINE))
					LOGGER.logp(Level.FINE, CNAME, "acceptCertificate", "rc="+rc+" issuer="+name+" hash="+hash+" value="+hashValue+" acceptedIssuers="+provider.getAcceptedIssuers());
			}
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.logp(Level.FINE, CNAME, "acceptCertificate", "rc="+rc+"\nacceptedIssuers="+provider.getAcceptedIssuers()+"\ncert="+cert);
		}

		return rc;
	}

	/**
	 * Uses the same lowercase hex encoding as DigestUtils.toHexString: two digits per byte, high
	 * nibble first.
	 */
	private String convertToAscii(byte[] digest)
	{
		StringBuffer sb = new StringBuffer(digest.length*2);
		for (int i=0; i<digest.length; i++)
		{
			sb.append(Integer.toHexString(0x000F & (digest[i]>>4)));
			sb.append(Integer.toHexString(0x000F & digest[i]));
		}
		return sb.toString();
	}
}
