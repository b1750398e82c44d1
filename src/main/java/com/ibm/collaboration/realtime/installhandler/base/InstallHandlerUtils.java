/*
 * Finds the folders and files that install handlers use from the running platform. The install
 * location gives the product folder, the plugins folder and the launcher properties. The instance
 * location gives the workspace's install properties. The log file location gives the log folder.
 * getFeatureResource searches a feature's entry content by identifier.
 */
package com.ibm.collaboration.realtime.installhandler.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;

/**
 * The folders and files an install handler works on. Self-contained: a handler runs in its
 * feature's class loader.
 */
public class InstallHandlerUtils {

	/**
	 * @return a stream over the file of that path in the feature, or null when it has none
	 */
	public static InputStream getFeatureResource(IFeature feature, String path) {
		try {
			// Identifiers are compared with forward slashes, so a path "bin/a.ini" matches an
			// entry "bin\a.ini". The first match wins, and the caller owns and closes the returned
			// stream.
			ContentReference[] refs = feature.getFeatureContentProvider().getFeatureEntryContentReferences(null);
			for (ContentReference ref : refs) {
				if (path.equals(ref.getIdentifier().replace('\\', '/'))) {
					return ref.getInputStream();
				}
			}
		} catch (CoreException | IOException e) {
			// treated as missing
		}
		return null;
	}

	public static URL getFeatureURL(IFeature feature) {
		return feature.getURL();
	}

	/** The product's install folder. */
	public static String getInstallPath() {
		return getRcpDir().getAbsolutePath();
	}

	/** The platform's install folder. */
	public static File getRcpDir() {
		return new File(Platform.getInstallLocation().getURL().getPath());
	}

	public static File getRcpPluginsDir() {
		return new File(getRcpDir(), "plugins");
	}

	/** The plug-ins folder of the site features are installed to: the platform's. */
	public static File getSharedPluginsDir() {
		return getRcpPluginsDir();
	}

	/** rcpinstall.properties in the workspace's .config folder. */
	public static File getRCPInstallPropsFile() {
		return new File(new File(Platform.getInstanceLocation().getURL().getPath(), ".config"), "rcpinstall.properties");
	}

	public static File getRcpLauncherPropsFile() {
		return new File(getRcpDir(), "rcplauncher.properties");
	}

	/** The launcher's properties; empty when the file is missing. */
	public static Properties getRcpLauncherProps() throws IOException {
		Properties props = new Properties();
		File file = getRcpLauncherPropsFile();
		// A missing file gives empty properties, but a read error is passed on to the caller.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	/** The folder of the platform's log file. */
	public static File getPlatformLogDir() {
		return Platform.getLogFileLocation().toFile().getParentFile();
	}
}
