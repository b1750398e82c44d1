/*
 * Holds the default host name and builds the virtual host array from it lazily. The two static
 * property tables are shared by every instance, and their setters replace them whole.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ws.http.Alias;
import com.ibm.ws.http.VirtualHost;

import java.util.Properties;

/**
 * The container's configuration: one virtual host (VirtualHostMapper serves it for any host and port), and the
 * locale and converter tables loaded at start.
 */
public class WebContainerConfiguration {

	private static Properties localeProps = new Properties();
	private static Properties converterProps = new Properties();
	private String defaultVirtualHostName = "default_host";
	private VirtualHost[] virtualHosts;

	public void setDefaultVirtualHostName(String name) {
		defaultVirtualHostName = name;
		// Drops the cached array so the next getVirtualHosts rebuilds it with the new name.
		virtualHosts = null;
	}

	public synchronized VirtualHost[] getVirtualHosts() {
		if (virtualHosts == null) {
			virtualHosts = new VirtualHost[] { new VirtualHost(defaultVirtualHostName,
					new Alias[] { new Alias("localhost", "*") }, null) };
		}
		return virtualHosts;
	}

	public static void setLocaleProps(Properties props) {
		localeProps = props;
	}

	public static void setConverterProps(Properties props) {
		converterProps = props;
	}
}
