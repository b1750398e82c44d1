package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.util.UpdateUtils;
import com.ibm.collaboration.realtime.update.util.WaitAndRestartJob;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;

/**
 * Merges plugin_customization.ini entries published next to the admin update sites into the local
 * file, and schedules a restart when anything changed.
 */
public class PluginCustomizationUpdateJob extends BaseUpdateJob {

	private static final String PLUGIN_CUSTOMIZATION = "plugin_customization.ini";

	private static final Logger logger = Logger.getLogger(PluginCustomizationUpdateJob.class.getName());

	private boolean canNextJobProceed = true;

	public PluginCustomizationUpdateJob() {
		super("PluginCustomizationUpdateJob");
	}

	public boolean canNextJobProceed() {
		return this.canNextJobProceed;
	}	

	public IStatus run(IProgressMonitor monitor) {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(LogMessages.runningPluginCustJob);
		}

		List urls = UpdateUtils.getAdminUpdateUrls();

		ArrayList<URL> pluginCustURLs = new ArrayList<URL>(urls.size());

		// Go through the admin update urls and keep the plugin_customization
		// urls that actually exist.
		Iterator iter = urls.iterator();
		while (iter.hasNext()) {
			String urlString = (String) iter.next();
			URL pluginCustURL = UpdateUtils.getURL(UpdateUtils
					.getFileUrlFromUpdateSiteUrl(urlString, PLUGIN_CUSTOMIZATION));

			// A null URL is skipped silently. Only a URL that does not exist is logged.
			if (pluginCustURL != null) {
				if (UpdateUtils.urlExists(pluginCustURL, true)) {
					pluginCustURLs.add(pluginCustURL);
				} else {
					if (logger.isLoggable(Level.FINE)) {
						String message = NLS.bind(
								LogMessages.urlDoesntExist, pluginCustURL
										.toExternalForm());

						logger.log(Level.FINE, message);
					}
				}
			}
		}

		// Load the properties from each of the existing urls.
		Properties properties = new Properties();

		BufferedInputStream bis = null;
		Iterator finalIter = pluginCustURLs.iterator();
		while (finalIter.hasNext()) {
			URL pluginCustUrl = (URL) finalIter.next();

			try {
				bis = new BufferedInputStream(pluginCustUrl.openStream());
				// All files load into one Properties object, so a key in a later URL overrides the
				// same key from an earlier one.
				properties.load(bis);
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					String message = NLS
							.bind(
									LogMessages.exLoadingPluginCustomizationUpdates,
									pluginCustUrl.toExternalForm());

					logger.log(Level.FINE, message);
				}
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		int updateCount = 0;

		if (properties.size() > 0) {
			try {
				updateCount = updatePluginCustomization(properties, true);
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogMessages.exUpdatingPluginCustomization, e);
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			String message = NLS.bind(LogMessages.pluginCustUpdateResults, new Integer(
					updateCount));

			logger.finer(message);
		}

		// Any change blocks the next job and schedules a restart, so the new values take effect.
		if (updateCount > 0) {
			this.canNextJobProceed = false;

			IFeature feature = UpdateUtils.getFeature(PLUGIN_CUSTOMIZATION, "");
			ArrayList<IFeature> featureList = new ArrayList<IFeature>();
			featureList.add(feature);

			new WaitAndRestartJob("WaitAndRestartJob", featureList, true).schedule(0);
		}

		return Status.OK_STATUS;
	}

	/**
	 * This method merges the specified properties into the
	 * plugin_customization.ini file. If overwriteExisting is true, then if a
	 * property already exists in the plugin_customization.ini file it will be
	 * overwritten with the value in
	 * <code>p</code>. Otherwise it will be left unchanged. If a property from
	 * <code>p</code> doesn't exist, then it will be added to the end of the
	 * plugin_customization.ini file.
	 * 
	 * @param p the properties to merge
	 * @param overwriteExisting whether existing values are replaced
	 * @return the number of lines written from <code>p</code>
	 * @throws IOException
	 */
	private int updatePluginCustomization(Properties p, boolean overwriteExisting)
			throws IOException {
		int updates = 0;
		File rcpDir = OSUtils.getRcpDir();
		File currPluginCustFile = new File(rcpDir, PLUGIN_CUSTOMIZATION);

		// A missing file is only logged here. The check below opens it and throws
		// FileNotFoundException, so no new file gets created.
		if (!currPluginCustFile.exists()) {
			if (logger.isLoggable(Level.FINE)) {
				String message = NLS.bind(LogMessages.pluginCustomizationNotFound,
						new String[] { PLUGIN_CUSTOMIZATION, currPluginCustFile.getAbsolutePath() });

				logger.fine(message);
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				String message = NLS.bind(LogMessages.locatedPluginCustomization,
						new String[] { PLUGIN_CUSTOMIZATION, currPluginCustFile.getAbsolutePath() });

				logger.fine(message);
			}
		}

		if (pluginCustomizationUpdateNeeded(currPluginCustFile, p,
				overwriteExisting)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.pluginCustUpdateNeeded);
			}
			File newPluginCustFile = new File(rcpDir, PLUGIN_CUSTOMIZATION
					+ ".temp");
			// The merge is written to a temp file so the current file stays intact until the swap.
			if (newPluginCustFile.exists()) {
				newPluginCustFile.delete();
			}

			BufferedReader oldCustFileReader = new BufferedReader(
					new FileReader(currPluginCustFile));
			BufferedWriter newCustFileWriter = new BufferedWriter(
					new FileWriter(newPluginCustFile));

			String currLine = null;

			while ((currLine = oldCustFileReader.readLine()) != null) {
				if (UpdateUtils.writeLine(currLine,
						newCustFileWriter, p, overwriteExisting)) {
					++updates;
				}
			}

			// Keys of p are appended after the copied lines as name=value, one per line. Each one
			// counts as an update.
			Iterator iter = p.keySet().iterator();

			while (iter.hasNext()) {
				String name = (String) iter.next();
				String value = p.getProperty(name);

				newCustFileWriter.write(name + "=" + value);
				newCustFileWriter.write(UpdateUtils.lineSeparator);
				++updates;
			}

			// The writer must be closed, and so flushed, before the temp file is renamed into
			// place.
			newCustFileWriter.close();
			oldCustFileReader.close();

			File backupFile = new File(rcpDir, PLUGIN_CUSTOMIZATION + ".bak");
			// The current file is moved aside before the temp file takes its name, because
			// renameTo can fail on some platforms when the target exists.
			currPluginCustFile.renameTo(backupFile);
			if (!newPluginCustFile.renameTo(currPluginCustFile)) {
				backupFile.renameTo(currPluginCustFile);
				throw new IOException(currPluginCustFile.getAbsolutePath());
			}
			backupFile.delete();
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.pluginCustUpdateNotNeeded);
			}
		}
		return updates;
	}

	/**
	 * This method will compare the properties in <code>p</code> to the
	 * properties in <code>f</code>. If there is a property in
	 * <code>p</code> that isn't in <code>f</code>, then it will return true.
	 * If there is a property in <code>p</code> that is also in
	 * <code>f</code>, but the value is different and overwriteExisting is
	 * true, then it will return true.
	 * If there isn't a change that needs to be made, then it will return false.
	 * 
	 * @param f the existing plugin_customization.ini file
	 * @param p the new properties
	 * @param overwriteExisting whether differing values count as a change
	 * @return true if the file needs to be updated
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private boolean pluginCustomizationUpdateNeeded(File f, Properties p,
			boolean overwriteExisting) throws IOException {

		// Stops at the first difference. With overwriteExisting false, only a new key counts.
		// Example: the file has a=1 and p has a=2; this returns true only when overwriteExisting
		// is true.
		boolean update = false;

		Properties existingProperties = new Properties();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				f));

		existingProperties.load(bis);
		Iterator iter = p.keySet().iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();

			if (!existingProperties.containsKey(key)) {
				update = true;
				break;
			}

			String val = existingProperties.getProperty(key);

			if (!p.getProperty(key).equals(val)) {
				if (overwriteExisting) {
					update = true;
					break;
				}
			}
		}

		bis.close();

		return update;
	}
}
