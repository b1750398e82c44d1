/*
 * Serves as the TrustManagerFactory class that SIPJSSEProvider registers, wrapping each X.509
 * trust manager from the underlying algorithm in SIPX509TrustManager. engineInit must run before
 * engineGetTrustManagers, which returns null until then.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("nls")
public class SIPX509TrustManagerFactory extends TrustManagerFactorySpi
{
	private static final String CNAME = SIPX509TrustManagerFactory.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;

	private TrustManager[] trustManagers = null;

	@Override
	protected TrustManager[] engineGetTrustManagers()
	{
		return trustManagers;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(java.security.KeyStore)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void engineInit(KeyStore keyStore) throws KeyStoreException
	{
		try
		{
			List list = new ArrayList(1);

			// Get the platform (default) TrustManagerFactory
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(SIPJSSEProvider.getSIPJSSEProvider().getAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i=0; i<tms.length; i++)
			{
				if (tms[i] instanceof X509TrustManager)
				{
					list.add(new SIPX509TrustManager(keyStore,(X509TrustManager)tms[i]));
				}
			}
			trustManagers = (TrustManager[])list.toArray(new TrustManager[list.size()]);
		}
		catch (Throwable t)
		{
			LOGGER.throwing(CNAME, "engineInit", t); //$NON-NLS-1$
			throw new KeyStoreException(t);
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(javax.net.ssl.ManagerFactoryParameters)
	 */
	@SuppressWarnings("unused")
	@Override
	protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException
	{
		// Not implemented
		throw new InvalidAlgorithmParameterException();
	}
}
