/*
 * Builds the web container's HTTP settings once, in the constructor. It starts from DEFAULTS,
 * overrides them with com.ibm.pvc.webcontainer.* system properties converted to Integer or Boolean
 * by key, and then validates and corrects the result in place before storing it. A port may be one
 * number or a bracketed, comma-separated list, and a port of 0 is replaced by a free port found by
 * binding a ServerSocket. Readers use get or the Properties copy from getProperties; no method
 * here changes the table after construction.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class WebContainerConfigMgr
{
	/**
	 * Trace component for the Tr info, debug and error messages logged during parsing and
	 * validation.
	 */
	protected static TraceComponent tc = Tr.register(
						WebContainerConfigMgr.class,
						"Web Container", //$NON-NLS-1$
						"com.ibm.pvc.webcontainer.resources.messages"); //$NON-NLS-1$
	
	/** The configuration data in a dictionary **/
	private Hashtable config;

	/** Default HTTP transport service properties */
	private static final Hashtable DEFAULTS = new Hashtable();

	static {
		// initialize the default properties for this service
		DEFAULTS.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
		// validate restores these values when a setting is missing or out of range. No port
		// default is listed, because the constructor supplies http.port itself.
		DEFAULTS.put("service.pid", "com.ibm.pvc.webcontainer"); //$NON-NLS-1$ //$NON-NLS-2$
		DEFAULTS.put("http.timeout",new Integer(60000)); //$NON-NLS-1$
		DEFAULTS.put("http.address","localhost"); //$NON-NLS-1$
		DEFAULTS.put("http.minThreads",new Integer(4)); //$NON-NLS-1$
		DEFAULTS.put("http.maxThreads",new Integer(20)); //$NON-NLS-1$
		DEFAULTS.put("http.maxKeepAliveConnections",new Integer(20)); //$NON-NLS-1$
		DEFAULTS.put("http.maxKeepAliveRequests",new Integer(50)); //$NON-NLS-1$
		DEFAULTS.put("http.maxKeepAliveTimeout",new Integer(20000)); //$NON-NLS-1$
		DEFAULTS.put("http.useLocalAddress", new Boolean(true)); //$NON-NLS-1$
	}

	public WebContainerConfigMgr()
	{	
		Properties props=new Properties();
		// In case no ports are specified, a free HTTP port is picked (port 0)
		if(System.getProperty("com.ibm.pvc.webcontainer.port")!=null) {
		  props.setProperty("http.port",System.getProperty("com.ibm.pvc.webcontainer.port"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.port.secure")!=null) {
		  props.setProperty("https.port",System.getProperty("com.ibm.pvc.webcontainer.port.secure"));
		}

		// Only when neither port property is set does http.port become "0", which validate turns
		// into a free port. If only the secure port is set, no http.port key exists at all.
		if(System.getProperty("com.ibm.pvc.webcontainer.port")==null 
		   && System.getProperty("com.ibm.pvc.webcontainer.port.secure")==null){
		  props.setProperty("http.port","0");
		}

		if(System.getProperty("com.ibm.pvc.webcontainer.http.timeout")!=null) {
		  props.setProperty("http.timeout", System.getProperty("com.ibm.pvc.webcontainer.http.timeout"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.address")!=null) {
		  props.setProperty("http.address",System.getProperty("com.ibm.pvc.webcontainer.http.address"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.minThreads")!=null) {
		  props.setProperty("http.minThreads", System.getProperty("com.ibm.pvc.webcontainer.http.minThreads"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.maxThreads")!=null) {
		  props.setProperty("http.maxThreads", System.getProperty("com.ibm.pvc.webcontainer.http.maxThreads"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveConnections")!=null) {
		  props.setProperty("http.maxKeepAliveConnections", System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveConnections"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveRequests")!=null) {
		  props.setProperty("http.maxKeepAliveRequests", System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveRequests"));
		}
		if(System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveTimeout")!=null) {
		  props.setProperty("http.maxKeepAliveTimeout", System.getProperty("com.ibm.pvc.webcontainer.http.maxKeepAliveTimeout"));
		}		
		if(System.getProperty("com.ibm.pvc.webcontainer.http.sessionCookieName")!=null) {
		  props.setProperty("http.sessionCookieName", System.getProperty("com.ibm.pvc.webcontainer.http.sessionCookieName"));
		}	
		if(System.getProperty("com.ibm.pvc.webcontainer.http.sessionGlobalTimeout")!=null) {
		  props.setProperty("http.sessionGlobalTimeout", System.getProperty("com.ibm.pvc.webcontainer.http.sessionGlobalTimeout"));
		}	
		if(System.getProperty("com.ibm.pvc.webcontainer.useLocalAddress")!=null) {
		  props.setProperty("http.useLocalAddress", System.getProperty("com.ibm.pvc.webcontainer.useLocalAddress"));
		}
		// add the defaults first and then add/override any user specified values
		Hashtable baseCfg = new Hashtable(DEFAULTS);
    	// baseCfg starts as a copy of DEFAULTS, so a value that fails to parse keeps its default.
    	// Keys not matched below, such as the session cookie name and global timeout, are stored
    	// as plain strings.
    	for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
      		String key = (String)e.nextElement(); String value=props.getProperty(key);
			if (key == null) continue;
			if (key.equalsIgnoreCase("http.port")
	  			|| key.equalsIgnoreCase("https.port")) {
				// A single integer is stored as Integer; otherwise the value is tried as a list.
				// For example, "[8080,8081]" becomes Integer[]{8080, 8081}. If neither parse
				// works, the key is logged and left out, since ports have no default.
				try {
					baseCfg.put(key,new Integer(value));
				}
				catch (NumberFormatException nfe) {
              		Integer[] intList = null;
              		try {
              			intList = getList(value);
              		}
              		catch (NumberFormatException nfe2) {
              			intList = null;
              		}
              		if (intList != null)
              			  baseCfg.put(key,intList);
              	  else Tr.info(tc,"ERROR_INVALID_CONFIG_PROPERTY",key);
				}
			}
			else if (key.equalsIgnoreCase("http.timeout")
			  		|| key.equalsIgnoreCase("http.minThreads")
			  		|| key.equalsIgnoreCase("http.maxThreads")
			  		|| key.equalsIgnoreCase("http.maxKeepAliveConnections")
					|| key.equalsIgnoreCase("http.maxKeepAliveRequests")
					|| key.equalsIgnoreCase("http.maxKeepAliveTimeout")) {
				// An unparsable value keeps the DEFAULTS entry. validate still range-checks
				// whatever ends up stored.
				try {
					baseCfg.put(key,new Integer(value));
				}
				catch (NumberFormatException nfe) {
					Tr.info(tc,"ERROR_INVALID_CONFIG_PROPERTY",key);
				}
			}
			else if (key.equalsIgnoreCase("http.useLocalAddress")) {
				// Boolean(String) yields true only for "true", ignoring case, so a value such as
				// "yes" stores false.
				try {
					baseCfg.put(key,new Boolean(value));
				}
				catch (NumberFormatException nfe) {
					Tr.info(tc,"ERROR_INVALID_CONFIG_PROPERTY",key);
				}
			}
	  		else baseCfg.put(key,value);
      	}

		// validate that configuration properties are correctly configured
		validate(baseCfg);

		// create the new baseline configuration
		config = baseCfg;
	}

	/**
	 * Utility method to get the entire provider config properties.
	 * 
	 * @return the current provider config as a set of properties.
	 */
	public Properties getProperties() {
		// putAll copies the entries into a new Properties, so adding or removing keys on the
		// result does not touch config.
		Properties props = new Properties();
		props.putAll(config);
		return props;
	}

	/**
	 * Utility method to get an individual property.
	 * 
	 * @param id
	 *            the ID of the property to return
	 * @return The value of the specified property
	 */
	public Object get(String id) {
		// The value is an Integer, Integer[], Boolean or String depending on the key, and null if
		// the key is absent, for example a port removed by validate.
		return config.get(id);
	}

	/**
	 * Utility method to get a list of integers within the property.
	 * 
	 * @param listStr
	 *            the list string
	 * @return The array of Integers
	 */
	public Integer[] getList(String listStr) {
		// '[', ',' and ']' are all delimiters, so brackets are stripped. Spaces are not: "8080,
		// 8081" yields " 8081" and throws NumberFormatException. An empty string or "[]" has no
		// tokens and returns null.
		StringTokenizer st = new StringTokenizer(listStr,"[,]");
		Integer intList[] = null;
		int nToks = st.countTokens();
		if (nToks > 0) {
			intList = new Integer[nToks];
			int i = 0;
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				intList[i] = new Integer(s);
				i++;
			}
		}
		return intList;
	}
	
	private static void validate(Hashtable props) {

		Integer port = null;
		Integer[] portList = null;
		try {
			// A list value makes this cast throw ClassCastException, which switches the check to
			// the Integer[] path.
			port = (Integer)props.get("http.port"); //$NON-NLS-1$
		}
		catch (ClassCastException cce) {
			port = null;
			portList = (Integer[])props.get("http.port"); //$NON-NLS-1$
		}
		// A single port outside 0..65535 removes the key entirely.
		if ((port != null) && (port.intValue() < 0
				|| port.intValue() > 65535)) {
			 props.remove("http.port"); //$NON-NLS-1$
			Tr.debug(tc,"http.port must be in the range 0 to 65535"); //$NON-NLS-1$
		}
		else if ((port != null) && (port.intValue() == 0)) {
			// Binding a ServerSocket to port 0 gets an OS-assigned free port, which is stored
			// after the socket closes. On IOException, 0 is kept.
			Integer newPort;
			try {
				ServerSocket serverSocket = new ServerSocket(0);
				newPort = new Integer(serverSocket.getLocalPort());
				serverSocket.close();
			}
			catch (IOException e) {
				Tr.error(tc,"ERROR_INVALID_PORT");
				newPort = new Integer(0);
			}
			if (tc.isDebugEnabled())		
				Tr.debug(tc,"HTTP Port configured to " + newPort);
			props.put("http.port",newPort);
		}
		else if ((portList != null) && (portList.length > 0)) {
			// Checks each list entry. An out-of-range entry removes the whole key, not just that
			// entry: [8080,70000] leaves no http.port. Entries of 0 get free ports in place.
			for (int i=0; i<portList.length; i++) {
				port = portList[i];
				if (port.intValue() < 0 || port.intValue() > 65535) {
					props.remove("http.port"); //$NON-NLS-1$
					Tr.debug(tc,"http.port must be in the range 1 to 65535"); //$NON-NLS-1$
				}
				else if (port.intValue() == 0) {
					Integer newPort;
					try {
						ServerSocket serverSocket = new ServerSocket(0);
						newPort = new Integer(serverSocket.getLocalPort());
						serverSocket.close();
					}
					catch (IOException e) {
						Tr.error(tc,"ERROR_INVALID_PORT");
						newPort = new Integer(0);
					}
					portList[i] = newPort;
				}
			}
		}
		port = null;
		portList = null;
		try {
			port = (Integer)props.get("https.port"); //$NON-NLS-1$
		}
		catch (ClassCastException cce) {
			port = null;
			portList = (Integer[])props.get("https.port"); //$NON-NLS-1$
		}
		// Unlike http.port, a single https.port of 0 is rejected and removed; inside a list, 0
		// still gets a free port.
		if ((port != null) && (port.intValue() <= 0
				|| port.intValue() > 65535)) {
			props.remove("https.port"); //$NON-NLS-1$
			Tr.info(tc,"https.port must be in the range 0 to 65535"); //$NON-NLS-1$
		}
		else if ((portList != null) && (portList.length > 0)) {
			for (int i=0; i<portList.length; i++) {
				port = portList[i];
				if (port.intValue() < 0 || port.intValue() > 65535) {
					props.remove("https.port"); //$NON-NLS-1$
					Tr.info(tc,"https.port must be in the range 0 to 65535"); //$NON-NLS-1$
				}
				else if (port.intValue() == 0) {
					Integer newPort;
					try {
						ServerSocket serverSocket = new ServerSocket(0);
						newPort = new Integer(serverSocket.getLocalPort());
						serverSocket.close();
					}
					catch (IOException e) {
						Tr.error(tc,"ERROR_INVALID_PORT");
						newPort = new Integer(0);
					}
					portList[i] = newPort;				
				}
			}
		}

  		// A missing or negative timeout falls back to 60000; 0 is accepted.
  		Integer timeout = (Integer)props.get("http.timeout"); //$NON-NLS-1$
  		if (timeout == null || timeout.intValue() < 0) {
  			Tr.info(tc,"http.timeout must be greater than 0, using default value"); //$NON-NLS-1$
  			props.put("http.timeout", DEFAULTS.get("http.timeout")); //$NON-NLS-1$
  		}
  		// Accepts 1 to 63, otherwise uses 4. maxThreads below is checked separately, so min 30
  		// with max 10 keeps both values.
  		Integer minThreads = (Integer)props.get("http.minThreads"); //$NON-NLS-1$
  		if (minThreads == null || minThreads.intValue() <= 0 || minThreads.intValue() > 63) {
			Tr.info(tc,"http.minThreads must be in the range 0 to 63, using default value"); //$NON-NLS-1$
			props.put("http.minThreads", DEFAULTS.get("http.minThreads")); //$NON-NLS-1$
  		}
  		Integer maxThreads = (Integer)props.get("http.maxThreads"); //$NON-NLS-1$
  		// Accepts 2 to 63, otherwise uses 20.
  		if (maxThreads == null || maxThreads.intValue() <= 1 || maxThreads.intValue() > 63) {
  			Tr.info(tc,"http.maxThreads must be in the range 2 to 63, using default value"); //$NON-NLS-1$
  			props.put("http.maxThreads", DEFAULTS.get("http.maxThreads")); //$NON-NLS-1$
  		}
  		Integer maxKeepAliveConnections = (Integer)props.get("http.maxKeepAliveConnections"); //$NON-NLS-1$
  		// Each keep-alive limit must be positive; otherwise it falls back to 20, 50 or 20000
  		// respectively.
  		if (maxKeepAliveConnections == null || maxKeepAliveConnections.intValue() <= 0) {
	  		Tr.info(tc,"http.maxKeepAliveConnections must be greater than 0, using default value"); //$NON-NLS-1$
	  		props.put("http.maxKeepAliveConnections", DEFAULTS.get("http.maxKeepAliveConnections")); //$NON-NLS-1$
  		}
  		Integer maxKeepAliveRequests = (Integer)props.get("http.maxKeepAliveRequests"); //$NON-NLS-1$
  		if (maxKeepAliveRequests == null || maxKeepAliveRequests.intValue() <= 0) {
	  		Tr.info(tc,"http.maxKeepAliveRequests must be greater than 0, using default value"); //$NON-NLS-1$
	  		props.put("http.maxKeepAliveRequests", DEFAULTS.get("http.maxKeepAliveRequests")); //$NON-NLS-1$
  		}
  		Integer maxKeepAliveTimeout = (Integer)props.get("http.maxKeepAliveTimeout"); //$NON-NLS-1$
  		if (maxKeepAliveTimeout == null || maxKeepAliveTimeout.intValue() <= 0) {
	  		Tr.info(tc,"http.maxKeepAliveTimeout must be greater than 0, using default value"); //$NON-NLS-1$
	  		props.put("http.maxKeepAliveTimeout", DEFAULTS.get("http.maxKeepAliveTimeout")); //$NON-NLS-1$
  		}
  	}
}
