/*
 * Builds file URLs next to an update site and tests whether a URL can be read. File URLs are
 * checked on disk, HTTP connections must answer 200, and any other scheme only has to open.
 */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLs of update sites: files beside a site, and whether a URL answers.
 */
public class NetUtils {

	/**
	 * The URL of a file in the folder of an update site; the site URL names the folder or its
	 * site.xml.
	 */
	public static String getFileUrlFromUpdateSiteUrl(String siteURL, String filename) {
		String base = siteURL.trim();
		if (base.endsWith(".xml")) {
			base = base.substring(0, base.lastIndexOf('/') + 1);
		} else if (!base.endsWith("/")) {
			base += "/";
		}
		return base + filename;
	}

	/**
	 * @param complete read the whole content, not just open it
	 * @return true when the URL can be read
	 */
	public static boolean urlExists(URL url, boolean complete) {
		try {
			if ("file".equals(url.getProtocol())) {
				return new File(url.toURI()).isFile();
			}
			URLConnection connection = url.openConnection();
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			try (InputStream in = connection.getInputStream()) {
				if (complete) {
					// Reading to the end also catches a response that fails part-way, at the cost
					// of downloading the whole body.
					in.transferTo(java.io.OutputStream.nullOutputStream());
				}
			}
			return true;
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			return false;
		}
	}
}
