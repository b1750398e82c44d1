package com.ibm.collaboration.realtime.telephony.softphone.security;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The SIPJSSEProvider class loads the TrustManager and KeyStore
 * implementations.
 * <br><br>
 * Persistence: Singleton
 */
@SuppressWarnings("nls")
public class SIPJSSEProvider extends Provider
{
	/** Constants */
	private static final String CNAME = SIPJSSEProvider.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;
	private static final String KEYSTORE_FILENAME = "sipjsse.jks";

	/** Instance Constants */
	private static final long serialVersionUID = 1L;
	private static final String PROVIDER_NAME = "SIPJSSE";
	private static final double VERSION = 1.0;
	private static final String INFO = "SIP JSSE Provider";

	/** Instance Fields */
	private String keystoreFilename = null;
	private String keystorePassword = null;
	private String algorithm = null;
	private Map acceptedIssuers = null;
	private boolean allowPeerCerts = false;
	private Map<String,SecureRandom> secureRNGs = null;

	/**
	* Constructor.
	*/
	private SIPJSSEProvider()
	{
		super(PROVIDER_NAME, VERSION, INFO);
		initialize();
	}
	
	/**
	* Register the TrustManagerFactory impl and secure RNGs.
	*/
	private void initialize()
	{
		// Algorithm for the trust managers
		algorithm = "IBMJ9X509";

		// Get the JSSE provider for the secure RNG's
		Provider jsseProvider = Security.getProvider("J9JSSE");
		if (jsseProvider == null)
		{
			if (System.getProperty("java.vendor").startsWith("IBM"))
			  {
				algorithm = "IBMX509";
			  }
			else
			  {
				algorithm = "SUNX509";
			  }

			Provider[] providers = Security.getProviders();
			for (int i=0; i<providers.length; i++)
			{
				Provider curProvider = providers[i];
				String curProviderName = curProvider.getName().toLowerCase();
				if (curProviderName.contains("jsse"))
				{
					jsseProvider = curProvider;
					break;
				}
			}
		}

		// Register Cipher and Trust Manager implementations
		for (Iterator iterator = jsseProvider.keySet().iterator(); iterator.hasNext();)
		  {
			String key = (String) iterator.next();
			String value = jsseProvider.getProperty(key);
			if (key.startsWith("TrustManagerFactory"))
			  {
				this.put(key, SIPX509TrustManagerFactory.class.getName());
			  }

			else
			  {
				this.put(key, value);
			  }
		  }

		// Update configuration
		acceptedIssuers = new HashMap();
		secureRNGs = new HashMap<String,SecureRandom>(1);
		try
		{
			getSecureRandom("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e)
		{
			LOGGER.throwing(CNAME, "initialize", e); //$NON-NLS-1$
		}
		loadKeyStore();
	}

	/**
	* Returns the singleton.
	*/
	public static SIPJSSEProvider getSIPJSSEProvider()
	{
		SIPJSSEProvider provider = (SIPJSSEProvider)Security.getProvider(PROVIDER_NAME); 
		if (provider == null)
		{
			Security.addProvider(provider = new SIPJSSEProvider());
		}
		return provider;
	}

	/**
	* Returns a map containing issuer name and data.
	*
	* @return The map containing the issuers and data.
	*/
	public Map getAcceptedIssuers()
	{
		return acceptedIssuers;
	}

	/**
	*   Returns the name of the key store file.
	*
	*   @return Returns the name of the key store file.
	*/
	public String getKeyStoreFilename()
	{
		return keystoreFilename;
	}

	/**
	*   Returns the password of the key store file.
	*
	*   @return Returns the password of the key store file.
	*/
	public String getKeyStorePassword()
	{
		return keystorePassword;
	}

	/**
	*   Returns the algorithm for the TrustManagers.
	*
	*   @return Returns the algorithm for the TrustManagers.
	*/
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	*   Returns the flag indicating whether or not the system is configured
	*   to allow peer certificates to be accepted.
	*
	*   @return Returns true if the system is configured to allow peer certificates.
	*/
	public boolean allowPeerCerts()
	{
		return allowPeerCerts;
	}

	/**
	*   Adds an accepted issuer.
	*
	*   @param issuer The issuer that is to be accepted.
	*/
	public void addAcceptedIssuer(String issuer)
	{
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append("CN=".intern());
		keyBuffer.append(issuer);
		keyBuffer.append(", OU=Root Certificate, O=IBM, C=".intern());
		keyBuffer.append(Locale.getDefault().getCountry());

		// Add the issuer name to the accepted issuers
		acceptedIssuers.put(keyBuffer.toString(), issuer);
	}

	/**
	*   Returns true if the principal's common name is an accepted issuer name or its first dotted part.
	*
	*   @param principal The principal to be checked against the accepted list.
	*/
	public boolean isIssuerAccepted(String principal)
	{
		// Get the accepted issuer names
		boolean rc = false;
		Object[] issuers = acceptedIssuers.values().toArray();
		String commonName = null;
		try
		{
			for (Rdn rdn : new LdapName(principal).getRdns())
			{
				if (rdn.getType().equalsIgnoreCase("CN")) commonName = rdn.getValue().toString().toLowerCase();
			}
		}
		catch (InvalidNameException e)
		{
			LOGGER.throwing(CNAME, "isIssuerAccepted", e);
		}

		for (int i=0; i<issuers.length && !rc; i++)
		{
			String issuer = issuers[i].toString().toLowerCase();
			if (issuer.equals(commonName))
			{
				// Return true to indicate that the principal is accepted
				rc = true;
			}
			else
			{
				// Tokenize the issuer name by periods and check the first element
				StringTokenizer st = new StringTokenizer(issuer,".");
				String key = null;
				if (st.countTokens()>0)
				{
					key = st.nextToken().toLowerCase();
				}

				// If the key is not null, then see if the principal's common name is it
				if (key!=null && key.equals(commonName))
				{
					// Return true to indicate that the principal is accepted
					rc = true;
				}
			}
		}
		return rc;
	}

	public SecureRandom getSecureRandom( String algorithm ) throws NoSuchAlgorithmException
	{
		SecureRandom rng = secureRNGs.get(algorithm);
		if ( rng == null )
		  {
			rng = SecureRandom.getInstance( algorithm );
			secureRNGs.put(algorithm, rng);
		  }

		return rng;
	}

	/**
	* Loads the key store, creating it from the CA key store if it cannot be loaded.
	*/
	private void loadKeyStore()
	{
		// Get the file location of the key store file
		try
		{
			allowPeerCerts = Preferences.getPreferences().getBoolean("sip.security.allow.peer.certs");

			// Retrieve the keystore file and it's password
			keystoreFilename = Preferences.getPreferences().getString("sip.keystore.filename");
			if (keystoreFilename.equals(""))
			{
				File file = new File(".");

				if(Activator.getDefault() != null)
				{
					file = new File(Activator.getDefault().getFilePath());
				}
				File f = new File(file, KEYSTORE_FILENAME);
				keystoreFilename = f.getAbsoluteFile().toString();
			}
			keystorePassword = Preferences.getPreferences().getString("sip.keystore.password");
			if (keystorePassword.equals(""))
			{
				keystorePassword = keystoreFilename;
			}
		}
		catch ( Throwable t )
		{
			LOGGER.throwing(CNAME, "loadKeyStore", t); //$NON-NLS-1$
		}

		try
		{
			KeyStore ks = KeyStore.getInstance("JKS");
			if (!new File(keystoreFilename).exists() ||
				!loadKeyStore(ks, keystoreFilename, keystorePassword.toCharArray()))
			{
				// Attempt to load the cacerts file
				String cacertsPath = Preferences.getPreferences().getString("certificate.authority.filename");
				if (cacertsPath.equals(""))
				{
					// Root the file name in the java installation directory
					cacertsPath = System.getProperty("java.home")+"/lib/security/cacerts".replace('/', File.separatorChar);
				}
				String capswd = Preferences.getPreferences().getString("certificate.authority.password");
				if (capswd.equals(""))
				{
					capswd = "changeit"; // Use the default password
				}
				if (!loadKeyStore(ks, cacertsPath, capswd.toCharArray()))
				{
					// Initialize the key store to be empty
					if (LOGGER.isLoggable(Level.FINE))
						LOGGER.logp(Level.FINE, CNAME, "loadKeyStore", 
								"Initializing empty keystore due to failure loading CA filename=" + cacertsPath);
					ks.load(null, null);
				}
				saveKeyStore(ks);
			}

			if (LOGGER.isLoggable(Level.FINER))
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append("Current list of Issuer Names:\n");
				Enumeration aliases = ks.aliases();
				while (aliases.hasMoreElements())
				{
					Certificate cert = ks.getCertificate((String)aliases.nextElement());
					if (cert instanceof X509Certificate)
					{
						buffer.append(((X509Certificate)cert).getIssuerX500Principal().getName()).append('\n');
					}
				}
				LOGGER.logp(Level.FINER, CNAME, "loadKeyStore", buffer.toString());
			}
		}
		catch ( Throwable t )
		{
			LOGGER.throwing(CNAME, "loadKeyStore", t); //$NON-NLS-1$
		}
	}

	/**
	* Loads the key store from the specified location with the specified password.
	*
	* @return Returns true if the key store was loaded.
	*/
	private boolean loadKeyStore(KeyStore ks, String keystoreFile, char[] password)
	{
		boolean rc = false;
		InputStream in = null;
		try
		{
			in = new FileInputStream(keystoreFile);
			ks.load(in, password);
			in.close();
			in = null;
			rc = true;
		}
		catch ( Throwable t )
		{
			LOGGER.throwing(CNAME, "loadKeyStore", t); //$NON-NLS-1$
		}
		finally
		{
			try
			{
				if (in!=null)
				{
					in.close();
				}
			}
			catch ( Throwable t )
			{
				LOGGER.throwing(CNAME, "loadKeyStore", t); //$NON-NLS-1$
			}
		}
		return rc;
	}

	/**
	*   Saves the key store to the location specified.
	*
	*   @param keystore The key store to be saved.
	*/
	void saveKeyStore(KeyStore keystore)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(keystoreFilename);
			// Store with the same password that is used to load the key store
			String password = keystorePassword != null ? keystorePassword : keystoreFilename;
			keystore.store(out, password.toCharArray());
			out.close();
			out = null;
		}
		catch (Throwable t)
		{
			LOGGER.throwing(CNAME, "saveKeyStore", t); //$NON-NLS-1$
		}
		finally
		{
			try
			{
				if (out!=null)
				{
					out.close();
				}
			}
			catch (Throwable t)
			{
				LOGGER.throwing(CNAME, "saveKeyStore", t); //$NON-NLS-1$
			}
		}
	}
}
