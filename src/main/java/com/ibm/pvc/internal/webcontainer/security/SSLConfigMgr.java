package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;


public class SSLConfigMgr {

	protected static TraceComponent tc =
		Tr.register(SSLConfigMgr.class, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");		

	private static Properties sslConfig = null;
	private static File configFile = null;
	private static SSLConfigMgr _instance = null;

	/**
	* Private constructor (singleton)
	*/
	private SSLConfigMgr() {}
	
	/**
	* Static method that returns the singleton instance.
	* Creates the instance if does not exist.
	*
	* @return SSLConfigMgr object
	*/
	public static SSLConfigMgr getInstance() {
		if (_instance == null) {
			_instance = new SSLConfigMgr();
		}
		return _instance;
	}

	public Properties initialize() throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "initialize");
		
		if (sslConfig == null) {
			
			String configFilePath = WebContainerUtil.getConfigurationArea() + File.separator + "webcontainer.properties";
			configFile = new File(configFilePath);
			
			// if the config file doesn't exist yet
			if (!configFile.exists()) {
				// see if -Dcom.ibm.pvc.webcontainer.ssl.configfile is specified
				String configfile = System.getProperty("com.ibm.pvc.webcontainer.ssl.configfile");
				if (configfile != null) {
					configFile = new File(configfile);
					sslConfig = WebContainerUtil.loadConfigFile(configfile);
					
					// if the sslEnabled property isn't in the properties file, then skip SSL configuration initialization
					Object sslEnabled = sslConfig.get("sslEnabled");
					if (sslEnabled == null) return sslConfig;
					
					// we need to maintain the user configured property whether true or false, set this for special
					// case when config file does not exist, it will prevent regeneretion
					sslConfig.put("sslEnabled","true_noregen");					
				}
				else {
					return null;
				}
			}
			else {
				// load the config file into memory
				FileInputStream reader = new FileInputStream(configFile);
				sslConfig = new Properties();
				sslConfig.load(reader);
				reader.close();
			}
			
			// get all passwords decrypted
			Enumeration e = sslConfig.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.indexOf("com.ibm.ssl.keyStorePassword") != -1 || key.indexOf("com.ibm.ssl.trustStorePassword") != -1) {
					String value = (String) sslConfig.get(key);
					String password = WebContainerUtil.decrypt(value);
					sslConfig.put(key, password);
				}
			}
			
		}

		if (tc.isEntryEnabled()) Tr.exit(tc, "initialize");
		return sslConfig;
	}
	
	public void close() throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "close");
		
		// if we havent loaded the SSL config, just return
		if (sslConfig == null) return;
		
		// if the SSL was regenerated for this session, note that
		Object sslEnabledStr = sslConfig.get("sslEnabled");
		if (sslEnabledStr == null && configFile != null) {
			sslConfig.put("sslEnabled","true");
			// make sure we use the default config file and delete the old one
			configFile.delete();
		}
		//since we cant change the exiting property, only way to differentiate
		//between user defined and value left on exiting admin for exiting property 
		//is to look for additional string with it(like _noregen)
		else if ( sslEnabledStr!= null && ((String)sslEnabledStr).equalsIgnoreCase("true_noregen") ) {
			return;
		}
		
		//Setting the check to make sure previously saved values are not re-saved.
		String configFilePath = WebContainerUtil.getConfigurationArea() + File.separator + "webcontainer.properties";
		configFile = new File(configFilePath);
		
		if (!configFile.exists()) {

			try {

				/* encrypt all the keyStorePassword and trustStorePassword values */
				Enumeration e = sslConfig.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (key.indexOf("com.ibm.ssl.keyStorePassword") != -1 || key.indexOf("com.ibm.ssl.trustStorePassword") != -1) {
						String value = (String) sslConfig.get(key);
						value = WebContainerUtil.encrypt(value);
						sslConfig.put(key, value);
					}
				}
			
				/* create and write to the config file */
				FileOutputStream writer = new FileOutputStream(configFile);
				sslConfig.store(writer, "Web Container SSL configuration properties");
				writer.close();
				
			} catch(Exception e) {
				Tr.error(tc, "ERROR_STORING_SSL_CONFIG_FILE", e);
			}
			
		}
		if (tc.isEntryEnabled()) Tr.exit(tc, "close");
	}
	
	public void destroy() {
		if (_instance != null) {
			_instance = null;
		}
	}
	
    
	/**
	 * method to validate SSl configuration read from the file.
	 * for the property whose value is not the expected value, 
	 * they are treated as wrong input(tampering/wrong editing)
	 * and null is returned; a key/trust store that cannot be
	 * opened with its password causes an exception.
	 * @param sslName
	 * @return validated properties.
	 * @throws Exception
	 */
	public Properties validate(String sslName) throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "validate");
	
		Properties validated = new Properties();
	
		/* check for SSL protocol 
		 * allowed value : empty (value not set) or set to SSL,SSL_TLS,TLS
		 */		
		String protocolName = "com.ibm.ssl.protocol."+sslName;	    
		String sslProtocol = (String)sslConfig.get(protocolName);
	    if (	
		    	sslProtocol == null ||
		    	sslProtocol.equals("SSL") ||
		    	sslProtocol.equals("SSL_TLS") ||
		    	sslProtocol.equals("") ||
		    	sslProtocol.equals("TLS") ||
		    	sslProtocol.equals("")
	       ) 
	    { // do nothing
	    }
		else
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{sslProtocol,"com.ibm.ssl.protocol"} );
			return null;
		}
	    if( sslProtocol != null) validated.put("com.ibm.ssl.protocol",sslProtocol);

		/* check for keyStoreType
		 * allowed values : empty(value not set) or PKCS12
		 */
		String keyStoreTypeKey = "com.ibm.ssl.keyStoreType."+sslName;
		String keyStoreType = (String)sslConfig.get(keyStoreTypeKey);
	    if (
	    	keyStoreType == null ||
	    	keyStoreType.equals("") ||
	    	keyStoreType.equals("")||
	    	keyStoreType.equals("PKCS12")
	    )
	    { // do nothing for null
	    }
		else
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{keyStoreType,"com.ibm.ssl.keyStoreType"} );
			return null;
		}
		if( keyStoreType != null) validated.put("com.ibm.ssl.keyStoreType",keyStoreType);

		/* check for key store ,cant be null,check for file.*/
		String keyStoreKey = "com.ibm.ssl.keyStore."+sslName;
		String keyStore = (String)sslConfig.get(keyStoreKey);
		if (keyStore == null)
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{keyStore,"com.ibm.ssl.keyStore"} );
			return null;
		}
		
		String keyStoreExists = checkKeyStorePath(keyStore);
		
		if (keyStoreExists != null) validated.put("com.ibm.ssl.keyStore",keyStoreExists);		
		else 
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{keyStoreExists,"com.ibm.ssl.keyStore"} );
		
		/* check for the password for keystore key store cant be null*/
		String keyStorePwdKey = "com.ibm.ssl.keyStorePassword."+sslName;
		String keyStorePwd = (String)sslConfig.get(keyStorePwdKey);

		if (keyStorePwd == null)
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{keyStorePwd,"com.ibm.ssl.keyStorePassword"} );
			return null;
		}
		
		try
		{
			/*If wrong store password, keystore access fails.*/
			checkKeyStorePassword(keyStoreType,(String)validated.get("com.ibm.ssl.keyStore"), keyStorePwd);
			validated.put("com.ibm.ssl.keyStorePassword",keyStorePwd);
		}
		catch(Exception e)
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			throw e;
		}        
		
		/* check for trustStoreType
		 * allowed values : empty(value not set) or PKCS12
		 */
		String trustStoreTypeKey = "com.ibm.ssl.trustStoreType."+sslName;
		String trustStoreType = (String)sslConfig.get(trustStoreTypeKey);
	    if (
	    	trustStoreType == null ||
	    	trustStoreType.equals("") ||
	    	trustStoreType.equals("")||
	    	trustStoreType.equals("PKCS12")
	    )
	    { // do nothing for null
	    }
		else
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{trustStoreType,"com.ibm.ssl.trustStoreType"} );
			return null;
		}
		if( trustStoreType != null) validated.put("com.ibm.ssl.trustStoreType",trustStoreType);
		
		/* check for trustStore ,cant be null,check for file.*/
		String trustStoreKey = "com.ibm.ssl.trustStore."+sslName;
		String trustStore = (String)sslConfig.get(trustStoreKey);
		if (trustStore == null)
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{trustStore,"com.ibm.ssl.trustStore"} );
			return null;
		}
		
		String trustStoreExists = checkKeyStorePath(trustStore);	    
		if (trustStoreExists != null) validated.put("com.ibm.ssl.trustStore",trustStoreExists);		
		else
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{trustStoreExists,"com.ibm.ssl.trustStore"} );

		}
		//check for trust store password,cant be null
		String trustStorePwdKey = "com.ibm.ssl.trustStorePassword."+sslName;
		String trustStorePwd = (String)sslConfig.get(trustStorePwdKey);
		if (trustStorePwd == null)
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
			Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{trustStorePwd,"com.ibm.ssl.trustStorePassword"} );
			return null;
		}
		else
		{
			try
			{
			   checkKeyStorePassword(trustStoreType,(String)validated.get("com.ibm.ssl.trustStore"), trustStorePwd);
			   validated.put("com.ibm.ssl.trustStorePassword",trustStorePwd);
			}
			catch(Exception e)
			{
				if( sslConfig.get("sslEnabled") != null )
					Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
				throw e;
			}
        }
		
		/* check for client authentication
		 * allowed value : true/false(value not set is not a valid case)
		 */
		String clientAuthKey = "com.ibm.ssl.clientAuthentication."+sslName;
		String clientAuth = (String)sslConfig.get(clientAuthKey);
		
	    if (
			clientAuth != null &&
	    	(clientAuth.equalsIgnoreCase("true") ||
			 clientAuth.equalsIgnoreCase("false") 
		)
	   )
		{ // do nothing 
		}
		else
		{
			if( sslConfig.get("sslEnabled") != null )
				Tr.error(tc,"ERROR_TAMPERED_SSL_CONFIG");
		    Tr.error(tc,"ERROR_INVALID_SSL_PROPERTY",new Object[]{clientAuth,"com.ibm.ssl.clientAuthentication"} );
			return null;
		}
		if( clientAuth != null) validated.put("com.ibm.ssl.clientAuthentication",clientAuth);
	  
		if (tc.isEntryEnabled()) Tr.exit(tc, "validate");
		return validated;
	}
	
	/**
	* @param  String  keyStorePath - a path to a file that is believed to be a valid key/trust store
	* @return String - the absolute path of the file if it exists, null otherwise
	*/
	private static String checkKeyStorePath(String keyStorePath) {
		if (!keyStorePath.startsWith("/") && !(keyStorePath.indexOf('\\')!= -1))	keyStorePath = "" + keyStorePath;
		
		//if it exists here, just use it.
		File keyStoreFile = new File(keyStorePath);
		
		if (!keyStoreFile.exists() && !keyStoreFile.isFile()) {
			// if it doesn't exist, try the current directory
			String home = new File("").getAbsolutePath();
			keyStoreFile = new File(home + keyStorePath);
			
			if (!keyStoreFile.exists() && !keyStoreFile.isFile()) {
				// if it doesn't exist, try the directory given by a system property
				String userdir = new File(System.getProperty("")).getAbsolutePath();
				if (userdir != null) keyStoreFile = new File(userdir + keyStorePath);
	
				if (!keyStoreFile.exists()  && !keyStoreFile.isFile()) {
					// if it doesn't exist, give up
					return null;
	            }
	        }
		}
	
		// return the keystore's absolute path
		if (keyStoreFile != null) {
			return keyStoreFile.getAbsolutePath();
		}
			
		return null;
	}
	
	
	/**
	* @param  String  type - the keystore type
	* @param  String  keyStorePath - the absolute path to the keystore file
	* @param  String  password - the password for decrypting the keystore
	*/
	private static void checkKeyStorePassword(String type, String keyStorePath, String password) throws Exception {
		// if the keystore type is null, use the default keystore type
		if (type == null) type = KeyStore.getDefaultType();
		
		// decrypt the keystore and make sure the password is valid
		KeyStore keyStore = KeyStore.getInstance(type);
		InputStream inStream = new FileInputStream(keyStorePath);
		keyStore.load(inStream, password.toCharArray());
		inStream.close();
			
		return;
	}
	
}
