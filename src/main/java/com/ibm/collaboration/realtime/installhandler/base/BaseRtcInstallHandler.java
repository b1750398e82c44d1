/*
 * Adapts the Eclipse Update install-handler lifecycle for feature installs. Each no-argument
 * callback loads the feature's handler.properties, adds computed tokens for the install, feature
 * and plugin directories, and passes the result to a Properties-taking hook for subclasses.
 * Helpers let subclasses copy feature resources onto disk, replace files with optional token
 * resolution, and merge or remove prefixed entries in the rcpinstall and rcplauncher properties
 * files. Those rewrites go through a ".temp" file next to the target. The rcp plugin map, the
 * launcher properties and the file log writer are static, so every handler instance in the class
 * loader shares them once they are loaded.
 */
package com.ibm.collaboration.realtime.installhandler.base;

import com.ibm.collaboration.realtime.installhandler.base.strings.LogMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IPluginEntry;

/**
 * Subclasses must implement the install-complete, uninstall, configure-complete and
 * unconfigure-complete hooks; configureInitiated and installInitiated with Properties are no-ops
 * unless overridden.
 */
public abstract class BaseRtcInstallHandler extends BaseInstallHandler {

	/**
	 * Key under which addTokens stores InstallHandlerUtils.getInstallPath(), so handler.properties
	 * values and subclasses can refer to the product install location.
	 */
	public static final String PRODUCT_INSTALL_DIR = "product.install.dir";

	private static final String HANDLER_PROPERTIES = "handler.properties"; //$NON-NLS-1$
	/**
	 * A rcpinstall.prop or rcplauncher.prop value that equals exactly this text is replaced by the
	 * current time in milliseconds when the property is extracted; text that merely contains it is
	 * left alone.
	 */
	private static final String SYSTEM_CURRENT_TIME_MILLIS_TOKEN = "${System.currentTimeMillis}"; //$NON-NLS-1$
	/**
	 * Handler keys start with one of these prefixes followed by a dot, and the prefix is stripped,
	 * for example "rcplauncher.prop.foo=1" becomes "foo=1" in the launcher file.
	 */
	private static final String RCP_LAUNCHER_PROP_PREFIX = "rcplauncher.prop"; //$NON-NLS-1$
	private static final String RCP_INSTALL_PROP_PREFIX = "rcpinstall.prop"; //$NON-NLS-1$
	private static final String RCP_LOGGER_PROP_PREFIX = "logger"; //$NON-NLS-1$

	protected static Logger logger = Logger.getLogger(BaseRtcInstallHandler.class.getPackage().getName());
	protected static String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	/**
	 * Shared file log, opened by getWriter on the first logged message when verbose logging is on
	 * and kept open afterwards.
	 */
	private static PrintWriter writer;

	/**
	 * Cache of "rcp.plugin.<id>" to absolute plugin directory; it stays null while the rcp plugins
	 * directory is missing, so each later call scans again.
	 */
	protected static Properties rcpPluginProps;
	/**
	 * Launcher properties loaded once on first use and reused by every logToFile check.
	 */
	protected static Properties rcpLaunchProperties;

	protected abstract void completeInstall(IFeatureContentConsumer consumer, Properties handlerProperties)
			throws CoreException;

	protected abstract void uninstallInitiated(Properties handlerProperties) throws CoreException;

	protected abstract void completeConfigure(Properties handlerProperties) throws CoreException;

	protected abstract void completeUnconfigure(Properties handlerProperties) throws CoreException;

	public void configureInitiated(Properties handlerProperties) throws CoreException {
		// Implementations may override
	};

	public void installInitiated(Properties handlerProperties) throws CoreException {
		// Implementations may override
	};

	public void installInitiated() throws CoreException {
		// Uses the feature field inherited from BaseInstallHandler, as do the other no-argument
		// callbacks except completeInstall.
		this.installInitiated(this.getHandlerProperties(feature));
	}

	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
		// Takes the feature from the consumer instead of the inherited field.
		Properties handlerProperties = getHandlerProperties(consumer.getFeature());
		this.completeInstall(consumer, handlerProperties);
	}

	public void uninstallInitiated() throws CoreException {
		Properties handlerProperties = getHandlerProperties(feature);
		this.uninstallInitiated(handlerProperties);
	}

	public void configureInitiated() throws CoreException {
		Properties handlerProperties = getHandlerProperties(feature);
		this.configureInitiated(handlerProperties);
	}

	public void completeConfigure() throws CoreException {
		Properties handlerProperties = getHandlerProperties(feature);
		this.completeConfigure(handlerProperties);
	}

	public void completeUnconfigure() throws CoreException {
		Properties handlerProperties = this.getHandlerProperties(feature);
		this.completeUnconfigure(handlerProperties);
	}

	/**
	 * Resolves feature properties from the custom 'handler.properties' file.
	 * 
	 * @param feature
	 * @return Handler properties
	 */
	protected Properties getHandlerProperties(IFeature feature) {
		// Returns the Properties object even when loading fails, so callers get an empty or partly
		// filled set rather than null.
		Properties handlerProperties = null;
		try {
			handlerProperties = new Properties();

			InputStream handlerPropStream = InstallHandlerUtils.getFeatureResource(feature, HANDLER_PROPERTIES);
			if (handlerPropStream != null) {
				handlerProperties.load(handlerPropStream);

				// Tokens are set after load, so a key such as feature.id written in
				// handler.properties is overwritten by the computed value.
				addTokens(feature, handlerProperties);

				log(NLS.bind("Loaded {0} for feature {1}", HANDLER_PROPERTIES, getId(feature))); //$NON-NLS-1$ 

				// Close the stream
				handlerPropStream.close();
			} else {
				log(NLS.bind("Unable to find {0} for feature {1}", HANDLER_PROPERTIES, getId(feature))); //$NON-NLS-1$
			}
		} catch (Throwable t) {
			// The same failure is reported twice, once at INFO with the stack trace and once
			// through log at FINE and optionally to the handler log file.
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Exception loading handler.properties", t); //$NON-NLS-1$
			}
			log("Exception loading handler.properties", t); //$NON-NLS-1$
		}

		return handlerProperties;
	}

	private void addTokens(IFeature feature, Properties handlerProperties) {
		// Example: for a feature URL path "/opt/app/features/com.x_1.0/" this sets feature.dir to
		// "/opt/app/features" and plugin.dir to "/opt/app/plugins".
		handlerProperties.setProperty(PRODUCT_INSTALL_DIR, InstallHandlerUtils.getInstallPath());
		// The feature directory token is the parent of getFeatureDirectory()
		File featureDir = getFeatureDirectory(feature);
		// File drops the trailing slash added by getFeatureDirectory, so getParent yields the
		// directory holding the feature folder, not the feature folder itself.
		String parentPath = featureDir.getParent().toString();
		handlerProperties.setProperty("feature.dir", parentPath);
		handlerProperties.setProperty("feature.id", getId(feature));
		handlerProperties.setProperty("feature.version", getVersion(feature));
		handlerProperties.setProperty("plugin.dir", getPluginsDirectory(feature).toString());

		// Associate plugin id with a tokenized directory name e.g. plugin.dir.<id>=<id>_<version>
		IPluginEntry[] pluginEntries = feature.getPluginEntries();
		// Example: an entry with id "com.x.core" and version "1.2.0" yields
		// plugin.dir.com.x.core=com.x.core_1.2.0, the usual name of that plugin's directory.
		for (int i = 0; i < pluginEntries.length; i++) {
			IPluginEntry entry = pluginEntries[i];
			String pluginId = entry.getVersionedIdentifier().getIdentifier();
			String pluginDirName = pluginId + "_" + entry.getVersionedIdentifier().getVersion(); //$NON-NLS-1$
			handlerProperties.setProperty("plugin.dir." + pluginId, pluginDirName); //$NON-NLS-1$
		}

		// This local shadows the static field of the same name; it receives the cached map from
		// getRcpPluginProps.
		Properties rcpPluginProps = getRcpPluginProps();
		if (rcpPluginProps == null) {
			// No rcp plugins directory available
			return;
		}
		log("Got [" + rcpPluginProps.size() + "] rcp plugin properties");
		// Copied last, so an "rcp.plugin." key from handler.properties is replaced by the scanned
		// directory path.
		for (Iterator iter = rcpPluginProps.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			handlerProperties.setProperty(key, rcpPluginProps.getProperty(key));
		}
	}

	private Properties getRcpPluginProps() {
		// The scan runs only while the cache is null; once built, the map is reused by every
		// handler instance even if directories change on disk.
		if (rcpPluginProps == null) {
			File rcpPluginsDir = InstallHandlerUtils.getRcpPluginsDir();
			if (rcpPluginsDir == null || !rcpPluginsDir.exists()) {
				// Don't do anything
				return rcpPluginProps;
			}

			rcpPluginProps = new Properties();
			File[] plugins = rcpPluginsDir.listFiles();
			for (int i = 0; i < plugins.length; i++) {
				File plugin = plugins[i];
				// Only directories count; plugin jars in the rcp plugins directory are not added
				// to the map.
				if (plugin.isDirectory()) {
					String pluginDirName = plugin.getName();
					// The id is cut at the first underscore, so "com.ibm.rcp.core_6.2.0" maps key
					// rcp.plugin.com.ibm.rcp.core to its absolute path; names without an
					// underscore are skipped, and when two versions share an id the one listed
					// later wins.
					int index = pluginDirName.indexOf("_"); //$NON-NLS-1$
					if (index > -1) {
						String pluginId = pluginDirName.substring(0, index);
						String key = "rcp.plugin." + pluginId; //$NON-NLS-1$
						String absolutePath = plugin.getAbsolutePath();

						rcpPluginProps.setProperty(key, absolutePath);
					}
				}
			}
		}

		return rcpPluginProps;
	}

	protected File getPluginsDirectory(IFeature feature) {
		File featureDirectory = getFeatureDirectory(feature);
		File pluginsDirectory = null;
		if (featureDirectory != null) {
			// Climbs from the feature folder past the features folder to the install root, then
			// appends "plugins".
			pluginsDirectory = new File(featureDirectory.getParentFile().getParentFile(), "plugins");
		}
		return pluginsDirectory;
	}

	private File getFeatureDirectory(IFeature feature) {
		// Uses the raw URL path, and the trailing slash makes File treat it as a directory path in
		// addTokens and getPluginsDirectory.
		String path = InstallHandlerUtils.getFeatureURL(feature).getPath();
		if (!path.endsWith("/")) { //$NON-NLS-1$
			path = path + "/";
		}
		return new File(path);
	}

	public static String getId(IFeature feature) {
		return feature.getVersionedIdentifier().getIdentifier();
	}

	public static String getVersion(IFeature feature) {
		return feature.getVersionedIdentifier().getVersion().toString();
	}

	/**
	 * Wraps InstallHandlerUtils.getFeatureResource with logging; the result may be null and
	 * callers must check it.
	 */
	protected InputStream getFeatureResource(IFeature feature, String resource) {

		InputStream ins = null;

		log("Loading resource " + resource + " from feature " + getId(feature)); //$NON-NLS-1$ //$NON-NLS-2$
		ins = InstallHandlerUtils.getFeatureResource(feature, resource);
		if (ins == null) {
			log(
					NLS.bind(LogMessages.unableToLoadFeatureResource, new String[] { resource, getId(feature) })
			);
		}

		return ins;
	}

	protected JarFile getFeatureJar(IFeature feature) throws IOException {
		JarFile result = null;
		final URL url = InstallHandlerUtils.getFeatureURL(feature);

		String urlString = url.toExternalForm();

		// Only URLs ending in ".jar" are opened, so for unpacked features this returns null;
		// getFeatureDir below uses the opposite test, so for one URL only one of them gives a
		// non-null result.
		if (urlString.endsWith(".jar")) {
			String fileName = url.getFile();
			File jarFile = new File(fileName);
			result = new JarFile(jarFile);
		}

		return result;
	}

	/**
	 * Returns the location of the feature directory, or null if the feature is packaged as a jar
	 * 
	 * @param feature
	 * @return
	 * @throws IOException
	 */
	protected File getFeatureDir(IFeature feature) throws IOException {
		File result = null;
		final URL url = InstallHandlerUtils.getFeatureURL(feature);

		String urlString = url.toExternalForm();

		if (!urlString.endsWith(".jar")) {
			String fileName = url.getFile();
			result = new File(fileName);
		}

		return result;
	}

	/**
	 * Copy the contents of a resource to a file
	 * 
	 * @param feature
	 * @param resource
	 * @param target
	 * @throws IOException
	 */
	protected void copyResource(IFeature feature, String resource, File target) throws IOException {
		// A missing resource is only logged and the target file is left untouched.
		InputStream resourceStream = getFeatureResource(feature, resource);
		if (resourceStream != null) {
			log("Copying " + resource + " to " + target.getAbsolutePath());
			BufferedInputStream in = new BufferedInputStream(resourceStream);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));

			FileUtils.copy(in, out);
			in.close();
			out.close();
		} else {
			log("No input stream found for " + resource);
		}
	}

	/**
	 * Utility method to replace a file with one provided
	 * 
	 * @param fileInputStream
	 * @param localizationHome
	 * @param fileName
	 * 
	 * @throws IOException
	 */
	protected void replaceFile(InputStream fileInputStream, String localizationHome, String fileName,
			Properties capturedCTXProperties, boolean resolveTokens, boolean forceOverwrite) throws IOException {
		// The target is localizationHome joined with fileName; the temporary and backup files sit
		// beside it as fileName.temp and fileName.bak.
		File localizationFile = new File(localizationHome + File.separator + fileName);

		log(NLS.bind(LogMessages.replacingFile, localizationFile.getAbsolutePath())); //$NON-NLS-1$
		BufferedInputStream fileResourceInStream = new BufferedInputStream(fileInputStream);
		//Replace file
		BufferedOutputStream bufferedOutStream = null;
		// The non-forced path writes the full content to a temp file first, then swaps it in by
		// renaming the old file to .bak, renaming the temp to the target name and deleting the
		// backup; the forced path truncates and writes the target directly.
		if (!forceOverwrite) {
			log("Replacing file [" + localizationFile.getAbsolutePath() + "]");
			File replaceFile = new File(localizationHome, fileName + ".temp");

			if (replaceFile.exists()) {
				replaceFile.delete();
			}

			bufferedOutStream = new BufferedOutputStream(new FileOutputStream(replaceFile));
			FileUtils.copy(fileResourceInStream, bufferedOutStream);
			fileResourceInStream.close();
			bufferedOutStream.close();

			File backupFile = new File(localizationHome, fileName + ".bak");
			// remove the existing local nl file
			localizationFile.renameTo(backupFile);
			// rename the replace file
			replaceFile.renameTo(localizationFile);
			//Delete the backup file
			backupFile.delete();
		} else {
			log("Force replacing [" + localizationFile.getAbsolutePath() + "]");
			bufferedOutStream = new BufferedOutputStream(new FileOutputStream(localizationFile));
			FileUtils.copy(fileResourceInStream, bufferedOutStream);
			fileResourceInStream.close();
			bufferedOutStream.close();
		}

		// Token resolution runs after the copy because replaceTokens reads the file back from
		// disk, not from the stream passed here, which is already closed.
		if (resolveTokens) {
			this.replaceTokens(fileInputStream, localizationHome, fileName, capturedCTXProperties);
		}

	}

	//Replace the tokens in the file with those provided in the specified props.
	private void replaceTokens(InputStream fileInputStream, String localizationHome, String fileName,
			Properties capturedCTXProperties) throws IOException {
		// Rewrites the file line by line into fileName.temp and then swaps it in with the same
		// backup-rename sequence as replaceFile.
		File replaceFile = new File(localizationHome, fileName);
		File newFile = new File(localizationHome, fileName + ".temp");

		if (newFile.exists()) {
			newFile.delete();
		}

		BufferedReader reader = new BufferedReader(new FileReader(replaceFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));

		String line = null;

		while ((line = reader.readLine()) != null) {

			try {
				// A line that fails to parse is logged and written out unchanged.
				line = PropertyUtils.resolvePropertyValue(line, 1, capturedCTXProperties, true);
			} catch (ParseException e) {
				log("Exception parsing line: " + line);
			}
			writer.write(line);
			// Each line ends with the platform line separator, so the original line endings of the
			// file are not kept.
			writer.write(lineSeparator);
		}

		writer.close();
		reader.close();

		File backupFile = new File(localizationHome, fileName + ".bak");
		// remove the existing local nl file
		replaceFile.renameTo(backupFile);
		// rename the replace file
		newFile.renameTo(replaceFile);
		//Delete the backup file
		backupFile.delete();
	}

	protected void mergeRcpInstallProps(Properties properties) {
		log("Merging rcpinstall properties");

		// Only keys starting with "rcpinstall.prop." or "logger." are taken; if none match,
		// rcpinstall.properties is not opened at all.
		Properties rcpInstallProps = getRcpInstallProps(properties);
		if (rcpInstallProps.size() > 0) {
			File rcpInstallPropsFile = InstallHandlerUtils.getRCPInstallPropsFile();
			try {
				// Existing keys are overwritten; failures are logged and not passed to the caller.
				updatePropertiesFile(rcpInstallPropsFile, rcpInstallProps, true);
			} catch (Throwable t) {
				log("Exception adding rcp install propreties", t);
			}
		} else {
			log("No rcpinstall properties found to merge");
		}
	}

	protected void removeRcpInstallProps(Properties properties) {
		log("Removing rcp install properties");

		Properties rcpInstallProps = getRcpInstallProps(properties);
		if (rcpInstallProps.size() > 0) {
			File rcpInstallPropsFile = InstallHandlerUtils.getRCPInstallPropsFile();
			try {
				// Removal matches on both key and value, so an entry is kept when the file's value
				// differs from the handler's.
				removeProperties(rcpInstallPropsFile, rcpInstallProps);
			} catch (Throwable t) {
				log("Exception removing rcp install propreties", t);
			}
		} else {
			log("No rcp install properties found to add");
		}
	}

	/**
	 * Iterates the specified {@link Properties} and extracts properties to be merged into the rcpinstall.properties
	 * file.
	 * 
	 * @param properties
	 * @return
	 */
	private Properties getRcpInstallProps(Properties properties) {
		Properties rcpInstallProps = new Properties();
		// Example: "rcpinstall.prop.foo.bar=1" becomes foo.bar=1, "logger.level=FINE" becomes
		// .level=FINE, and "logger.com.x.level=FINE" becomes com.x.level=FINE; other keys are
		// ignored.
		for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = properties.getProperty(key);

			log("Checking property [" + key + "]");
			String propertyName = getRcpInstallPropName(key);
			if (propertyName != null) {
				if (SYSTEM_CURRENT_TIME_MILLIS_TOKEN.equals(value)) {
					// Each matching key takes its own clock reading, so two keys with the token
					// can get different values.
					value = String.valueOf(System.currentTimeMillis());
				}
				log("Got rcpinstall.prop property: " + propertyName + "=" + value);
				rcpInstallProps.setProperty(propertyName, value);
			} else {
				propertyName = getLoggerPropName(key);
				if (propertyName != null) {
					log("Got logger property: " + propertyName + "=" + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					rcpInstallProps.setProperty(propertyName, value);
				}
			}
		}

		return rcpInstallProps;
	}

	/**
	 * Return the rcpinstall.properties property name from the key
	 * 
	 * @param key
	 * @return
	 */
	private String getRcpInstallPropName(String key) {
		String result = null;
		if (key.startsWith(RCP_INSTALL_PROP_PREFIX + ".")) { //$NON-NLS-1$
			result = key.substring(RCP_INSTALL_PROP_PREFIX.length() + 1);
		}

		return result;
	}

	private String getLoggerPropName(String key) {
		String loggerName = null;
		if (key.startsWith(RCP_LOGGER_PROP_PREFIX + ".")) { //$NON-NLS-1$
			// logger.level is special-cased because stripping the prefix would leave "level"
			// instead of the logging root key ".level".
			if (key.equals("logger.level")) { //$NON-NLS-1$
				loggerName = ".level"; //$NON-NLS-1$
			} else {
				loggerName = key.substring(RCP_LOGGER_PROP_PREFIX.length() + 1);
			}
		}

		return loggerName;
	}

	protected void mergeRcpLauncherProperties(Properties properties) {
		log("Merging rcplauncher properties");

		Properties rcpLauncherProps = getRcpLauncherPropertyUpdates(properties);
		if (rcpLauncherProps.size() > 0) {
			try {
				doUpdateRcpLauncherProperties(rcpLauncherProps);
			} catch (Throwable t) {
				log("Exception merging rcplauncher propreties", t);
			}
		} else {
			log("No rcplauncher properties found to merge");
		}
	}

	/**
	 * Same extraction as getRcpInstallProps, but only for the "rcplauncher.prop." prefix; logger
	 * keys are not copied to the launcher file.
	 */
	private Properties getRcpLauncherPropertyUpdates(Properties properties) {
		Properties rcpLauncherProps = new Properties();
		for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = properties.getProperty(key);

			log("Checking for " + "rcplauncher.properties - evaluating property [" + key + "]");
			String propertyName = getRcpLauncherPropName(key);
			if (propertyName != null) {
				if (SYSTEM_CURRENT_TIME_MILLIS_TOKEN.equals(value)) {
					value = String.valueOf(System.currentTimeMillis());
				}
				log("Got rcplauncher.properties property: " + propertyName + "=" + value);
				rcpLauncherProps.setProperty(propertyName, value);
			}
		}

		return rcpLauncherProps;
	}

	private String getRcpLauncherPropName(String key) {
		String result = null;
		if (key.startsWith(RCP_LAUNCHER_PROP_PREFIX + ".")) { //$NON-NLS-1$
			result = key.substring(RCP_LAUNCHER_PROP_PREFIX.length() + 1);
		}

		return result;
	}

	protected void doUpdateRcpLauncherProperties(Properties rcpLauncherProps) throws IOException {
		File rcpLauncherPropsFile = InstallHandlerUtils.getRcpLauncherPropsFile();
		updatePropertiesFile(rcpLauncherPropsFile, rcpLauncherProps, true);
	}

	/**
	 * Update the specified properties file with the specified properties.
	 * 
	 * @param propertiesFile
	 * @param properties
	 * @param overwrite
	 *            Indicates whether or not to overwrite existing properties
	 * @throws IOException
	 */
	protected void updatePropertiesFile(File propertiesFile, Properties properties, boolean overwrite)
			throws IOException {
		// A missing properties file is never created; the update is skipped and only logged.
		if (!propertiesFile.exists()) {
			log("Properties file does not exist! " + propertiesFile.getAbsolutePath());
			// Just return
			return;
		}
		log("Updating " + propertiesFile);

		File fileDirectory = propertiesFile.getParentFile();
		File tempFile = new File(fileDirectory, propertiesFile.getName() + ".temp");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		BufferedReader reader = new BufferedReader(new FileReader(propertiesFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

		String line;
		// writeLine removes each key it finds from the passed properties, so this call changes the
		// caller's Properties and leaves only keys absent from the file.
		while ((line = reader.readLine()) != null) {
			writeLine(line, writer, properties, overwrite);
		}

		// Add any props not already present
		for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String prop = (String) iter.next();
			String value = properties.getProperty(prop);
			writer.write(prop + "=" + value);
			writer.write(lineSeparator);
		}

		writer.flush();
		writer.close();
		reader.close();

		// The original file is overwritten with the temp content rather than renamed, then the
		// temp is deleted.
		FileUtils.copy(tempFile, propertiesFile);
		tempFile.delete();
	}

	/**
	 * Removes the specified properties from the properties file
	 * 
	 * @param propertiesFile
	 * @param properties
	 * @throws IOException
	 */
	protected void removeProperties(File propertiesFile, Properties properties) throws IOException {
		if (!propertiesFile.exists()) {
			log("Properties file does not exist! " + propertiesFile.getAbsolutePath());
			// Just return
			return;
		}
		log("Updating " + propertiesFile);

		File fileDirectory = propertiesFile.getParentFile();
		File tempFile = new File(fileDirectory, propertiesFile.getName() + ".temp");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		BufferedReader reader = new BufferedReader(new FileReader(propertiesFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

		String line;
		while ((line = reader.readLine()) != null) {
			removeLine(line, writer, properties);
		}

		writer.flush();
		writer.close();
		reader.close();

		FileUtils.copy(tempFile, propertiesFile);
		tempFile.delete();
	}

	/**
	 * Comment lines starting with "#" and lines without '=' are written unchanged.
	 */
	protected void writeLine(String line, Writer writer, Properties properties, boolean overwrite) throws IOException {
		String writerLine = line;

		//Update the props
		if (!line.startsWith("#")) {
			// The key is the raw text before the first '=', untrimmed, so "foo = bar" has key "foo
			// " and does not match a property named foo.
			String prop = getPropFromLine(line);
			if (prop != null) {
				String value = properties.getProperty(prop);
				if (value != null) {
					// With overwrite false the file's line stays as is, but the key is still
					// removed so it is not appended again at the end.
					if (overwrite) {
						//Update the value of the property
						writerLine = prop + "=" + value;
						log("Overwriting property: " + writerLine);
					}
					// Remove it from the props so it doesn't get added
					// again
					properties.remove(prop);
				}
			}
		}

		writer.write(writerLine);
		writer.write(lineSeparator);
	}

	/**
	 * Writes a line to the writer unless the property/value pair is present in the specified properties.
	 * 
	 * @param line
	 * @param writer
	 * @param properties
	 * @throws IOException
	 */
	protected void removeLine(String line, Writer writer, Properties properties) throws IOException {
		boolean removeProp = false;

		//Remove the prop if lines match
		if (!line.startsWith("#")) {
			// Example: "a=b=c" gives key "a" and value "b=c", so only a property a with value
			// "b=c" drops the line.
			String prop = getPropFromLine(line);
			if (prop != null) {
				String value = properties.getProperty(prop);
				if (value != null) {
					String lineValue = getPropValueFromLine(line);

					if (value.equals(lineValue)) {
						//Skip writing this line
						removeProp = true;
					}
				}
			}
		}

		if (!removeProp) {
			writer.write(line);
			writer.write(lineSeparator);
		}
	}

	private String getPropFromLine(String line) {
		String result = null;

		// Only the first '=' splits the line; text without one has no key.
		int index = line.indexOf('=');
		if (index > -1) {
			result = line.substring(0, index);
		}

		return result;
	}

	private String getPropValueFromLine(String line) {
		String result = null;
		int index = line.indexOf('=');
		if (index > -1) {
			result = line.substring(index + 1);
		}
		return result;
	}

	protected boolean logToFile() {
		boolean result = false;

		try {
			// Checked on every log call; Boolean.valueOf gives true only for "true" in any case,
			// so a missing verbose.handlers entry means no file logging.
			String verbose = getRcpLauncherProps().getProperty("verbose.handlers"); //$NON-NLS-1$
			result = Boolean.valueOf(verbose);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected Properties getRcpLauncherProps() throws IOException {
		if (rcpLaunchProperties == null) {
			// The first successful load is kept in the static field for all later checks.
			rcpLaunchProperties = InstallHandlerUtils.getRcpLauncherProps();
		}

		return rcpLaunchProperties;
	}

	protected void log(String msg) {
		log(msg, null);
	}

	/**
	 * Messages always go to java.util.logging at FINE; the handler log file is written only when
	 * logToFile returns true, and each write is flushed at once.
	 */
	protected void log(String msg, Throwable t) {
		if (t == null) {
			logger.fine(msg);
		} else {
			logger.log(Level.FINE, msg, t);
		}
		if (logToFile()) {
			try {
				PrintWriter writer = getWriter();
				writer.write(msg);
				writer.write("\n");
				if (t != null) {
					t.printStackTrace(writer);
				}
				writer.flush();
			} catch (IOException e1) {
				// Failures opening or writing the log file go to standard error and never reach
				// the caller.
				e1.printStackTrace();
			}
		}
	}

	private PrintWriter getWriter() throws IOException {
		if (writer == null) {
			File platformLogDir = InstallHandlerUtils.getPlatformLogDir();

			// The file is named after the runtime class of the first handler that logs, and later
			// handlers in the same class loader write to that same file.
			String fileName = getClass().getName() + ".log";

			File dataHandlerLog = new File(platformLogDir, fileName);
			if (!dataHandlerLog.exists()) {
				dataHandlerLog.createNewFile();
			}

			// FileWriter opens without append, so the first open in each class load truncates the
			// earlier content of that log.
			BufferedWriter bfwriter = new BufferedWriter(new FileWriter(dataHandlerLog));
			writer = new PrintWriter(bfwriter);
		}

		return writer;
	}

	protected void debugProperties(Properties props) {
		// Each entry goes through log, so it reaches the handler log file only when
		// verbose.handlers is true.
		for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String property = props.getProperty(key);

			log(" " + key + "=" + property);
		}
	}

}
