/* Stand-in for the servlet engine's virtual host definition: name, aliases and MIME types. */
package com.ibm.ws.http;

import java.net.URLConnection;
import java.util.Properties;

public class VirtualHost {

	private final String name;
	private final Alias[] aliases;
	private final Properties mimeTypes;

	public VirtualHost(String name, Alias[] aliases, Properties mimeTypes) {
		this.name = name;
		this.aliases = aliases;
		this.mimeTypes = mimeTypes;
	}

	public String getName() {
		return name;
	}

	public Alias[] getAliases() {
		return aliases;
	}

	/** The MIME type of a file extension, from the configured table or the JDK's. */
	public String getMimeType(String extension) {
		String ext = extension.toLowerCase();
		String type = mimeTypes == null ? null : mimeTypes.getProperty(ext);
		return type != null ? type : URLConnection.guessContentTypeFromName("x." + ext);
	}
}
