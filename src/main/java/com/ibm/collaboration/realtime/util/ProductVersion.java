/*
 * Loads the properties on every call and reads release and build.tag from them, falling back to
 * "unknown" when the file or the key is missing.
 */
package com.ibm.collaboration.realtime.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's release and build information, read from version.properties beside this class.
 */
public class ProductVersion {

	/**
	 * Returns a new copy of the build properties on each call, so callers may change it.
	 */
	public static Properties getBuildProperties() {
		Properties props = new Properties();
		// getResourceAsStream resolves the relative name against this class's package and returns
		// null when there is no such resource.
		InputStream in = ProductVersion.class.getResourceAsStream("version.properties");
		if (in != null) {
			try {
				props.load(in);
				in.close();
			} catch (IOException e) {
				// no build information: the getters answer "unknown"
			}
		}
		return props;
	}

	public static String getRelease() {
		return getBuildProperties().getProperty("release", "unknown");
	}

	public static String getCoreBuildTag() {
		return getBuildProperties().getProperty("build.tag", "unknown");
	}
}
