/*
 * Answers OS questions from the os.name system property and a fixed PulseAudio path. It also
 * resolves plug-in entries to local files and finds the platform install folder, its deploy folder
 * and its launcher properties file, all derived from Platform.getInstallLocation().
 */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * The operating system and the platform's folders.
 */
public class OSUtils {

	public static boolean isLinux() {
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isWin32() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/** True on Linux where the PulseAudio sound server is installed. */
	public static boolean platformSupportsPulseAudio() {
		return isLinux() && new File("/usr/bin/pulseaudio").exists();
	}

	/**
	 * @return the local path of a file in the plug-in, or null when it has none
	 */
	public static String getFilePath(Plugin plugin, String path) {
		// Bundle entries use '/' as separator, so a path such as "lib\x.dll" is converted first.
		URL entry = plugin.getBundle().getEntry(path.replace(File.separatorChar, '/'));
		if (entry == null) {
			return null;
		}
		try {
			// toFileURL turns a bundle entry URL into a file: URL, extracting the entry to a cache
			// when the bundle is a jar, so the path names a real file.
			return new File(FileLocator.toFileURL(entry).getPath()).getPath();
		} catch (IOException e) {
			return null;
		}
	}

	/** The platform's install folder. */
	public static File getRcpDir() {
		return new File(Platform.getInstallLocation().getURL().getPath());
	}

	/** The platform's deploy folder, where install manifests are kept. */
	public static File getRcpDeployDir() {
		return new File(getRcpDir(), "deploy");
	}

	public static File getRcpLauncherPropsFile() {
		return new File(getRcpDir(), "rcplauncher.properties");
	}

	/** The launcher's properties; empty when the file is missing. */
	public static Properties getRcpLauncherProps() {
		Properties props = new Properties();
		File file = getRcpLauncherPropsFile();
		// A missing file and an unreadable one both give empty properties, so callers cannot tell
		// them apart.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// no launcher properties
			}
		}
		return props;
	}
}
