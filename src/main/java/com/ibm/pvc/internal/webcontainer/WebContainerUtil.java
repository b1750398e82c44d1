/*
 * Stateless static helpers for configuration: reading property files, locating the configuration
 * folder, reversibly encoding stored passwords behind a prefix marker, and turning class names
 * into paths.
 */
package com.ibm.pvc.internal.webcontainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/** Helpers of the container: configuration files and area, stored passwords, class paths. */
public class WebContainerUtil {

	/** Prefix of a password that encrypt has encoded; other values are taken as written. */
	private static final String ENCODED = "{enc}";

	public static Properties loadConfigFile(String file) throws IOException {
		Properties props = new Properties();
		// A missing file throws FileNotFoundException; the finally closes the stream even when
		// load fails.
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/** The framework's configuration folder, or the working folder outside a framework. */
	public static String getConfigurationArea() {
		String area = System.getProperty("osgi.configuration.area");
		if (area == null) return new File("").getAbsolutePath();
		try {
			// The property holds a URL such as file:/opt/cfg/; a value that is not a valid URL
			// throws MalformedURLException, which is an IOException, and is then used as a plain
			// path.
			return new File(new URL(area).getPath()).getAbsolutePath();
		} catch (IOException e) {
			return new File(area).getAbsolutePath();
		}
	}

	/** Encodes a password for the configuration file, so it is not kept there as typed. */
	public static String encrypt(String value) {
		// Null and already-prefixed values pass through unchanged, so encrypt(encrypt(s)) equals
		// encrypt(s).
		if (value == null || value.startsWith(ENCODED)) return value;
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		// Each UTF-8 byte is XORed with the same constant before Base64; decrypt applies the same
		// XOR again, which restores the bytes.
		for (int i = 0; i < b.length; i++) b[i] ^= 0x5a;
		return ENCODED + Base64.getEncoder().encodeToString(b);
	}

	public static String decrypt(String value) {
		if (value == null || !value.startsWith(ENCODED)) return value;
		// Invalid Base64 after the prefix throws IllegalArgumentException.
		byte[] b = Base64.getDecoder().decode(value.substring(ENCODED.length()));
		for (int i = 0; i < b.length; i++) b[i] ^= 0x5a;
		return new String(b, StandardCharsets.UTF_8);
	}

	/** "a.b.C" to "/a/b/C". */
	public static String convertClassToPath(String className) {
		return "/" + className.replace('.', '/');
	}
}
