/*
 * Applies remote manifest updates to the local provisioning manifest (install.xml).
 * processManifestUpdateUrls reads manifest-update lists from URLs and compares them by id against
 * a list persisted as manifest-updates.xml in the RCP deploy directory. Each new or unfinished
 * update then walks a bit-flag status machine: download the site package, verify it, expand it or
 * reference the archive, add it to the update site list override, and merge the remote manifest
 * into install.xml. The singleton shares state across these steps: the cached local list, the
 * merge flag and merged update, the temp directory and the new manifest version. The local list is
 * rewritten after every status change, so a later run resumes where processing stopped, and
 * processing ends at the first successful merge.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.util.UpdateUtils;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.provisioning.internal.utils.ProvisioningManifestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;

public class ManifestUpdateMgr
{
	/*
	 * The local cache of manifest-updates. When initially populated, it 
	 * contains the previously stored (status and other extended attribute info)
	 * version of the registered manifest updates. After the remote manifest
	 * updates are read, any new/modified ones are added to the local version.
	 * At the end of processing, this is stored back to disk.
	 */
	private List localUpdates;
	// Version of the newly merged manifest
	private String newManifestVersion;
	
	/**
	 * Set to true only by mergeManifest, after the merge and the launcher properties update both
	 * succeed, and never reset on this instance. Once it is true, later calls return true and skip
	 * checkLocalUpdates.
	 */
	private boolean mergePerformed;
	/**
	 * The update whose processing set mergePerformed; null until a merge happens.
	 */
	private ManifestUpdate mergedUpdate;
	
	/**
	 * Eager singleton; the private constructor keeps every caller on this one instance and its
	 * shared state.
	 */
	private static ManifestUpdateMgr instance = new ManifestUpdateMgr();
	private static final Logger logger = Logger.getLogger(ManifestUpdateMgr.class.getName());
	
	public static final String MANIFEST_UPDATES = "manifest-updates.xml";
	private static final String PROVISIONING_MANIFEST = "install.xml";
	private static final String PROVISIONING_BUNDLE_ID = "com.ibm.rcp.provisioning";
	/**
	 * Name of the system property that holds the '|'-separated site list; the persisted key in the
	 * RCP install properties is this name prefixed with "-D".
	 */
	private static final String UPDATE_SITE_LIST_OVERRIDE = "provUpdateSiteListOverride";
	private static final String UPDATE_SITE_LIST = "updateSiteList";
	
	/**
	 * Return codes of isValidUpdateSitePkg; only the two failure codes have a reason text in
	 * getUpdateSiteVerificationFailureReason.
	 */
	private static final int UPDATE_SITE_PKG_VALID = 0;
	private static final int UPDATE_SITE_PKG_BAD_CHECKSUM = 1;
	private static final int UPDATE_SITE_PKG_CORRUPT = 2;
	
	private static final String USE_LIST = "useList";
	/**
	 * Lazily set to java.io.tmpdir; downloaded site packages and their extraction directories are
	 * kept directly under it.
	 */
	private File tempDir;
	
	private ManifestUpdateMgr()
	{
		
	}
	
	public static ManifestUpdateMgr getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns whether any update was merged by this instance. Remote entries keep the order of the
	 * URLs, so when several updates are pending, the earliest one that merges wins and the rest
	 * wait for a later call.
	 */
	public boolean processManifestUpdateUrls(URL[] urls)
	{
		// compare remote manifest-updates to locally cached version
		List remoteUpdates = getRemoteUpdates(urls);
		
		if (remoteUpdates.size() > 0)
		{
			// get any new updates
			List newUpdates = getUpdates(remoteUpdates, getLocalUpdates());
			// The new entries go into the local list before processing so that every
			// saveLocalUpdates during processing persists their status changes.
			addNewUpdates(newUpdates);
			
			if (newUpdates != null && newUpdates.size() > 0)
			{
				// perform updates
				for (Iterator iter = newUpdates.iterator(); iter.hasNext();)
				{
					ManifestUpdate manifestUpdate = (ManifestUpdate) iter.next();
					// A failure in one update is logged and the loop moves on; that update keeps
					// whatever status was last saved, and a later run retries from there.
					try
					{
						processManifestUpdate(manifestUpdate);
					}
					catch (Exception e)
					{
						if (logger.isLoggable(Level.FINE))
						{
							String errMsg = NLS.bind(LogMessages.exProcessingManUpdate, manifestUpdate);
							logger.log(Level.FINE, errMsg, e);
						}
					}
					if (mergePerformed)
					{
						/*
						 * Once a manifest has been merged into the active 
						 * manifest, no other manifest updates are merged in.
						 */
						mergedUpdate = manifestUpdate;
						if (logger.isLoggable(Level.FINE))
						{
							String infoMsg = NLS.bind(LogMessages.successMergingManUpdate, manifestUpdate);
							logger.fine(infoMsg);
						}
						break;
					}
				}
			}
		}
		
		// With no merge, this is also where the local list is first loaded from disk when the
		// remote lists were empty.
		if (!mergePerformed)
		{
			if (logger.isLoggable(Level.FINE))
			{
				String infoMsg = LogMessages.noManUpdatesFound;
				logger.fine(infoMsg);
			}
			/*
			 * Determine if any of the previous update site packages
			 * should be removed.
			 */
			checkLocalUpdates();
		}
		
		return mergePerformed;
	}
	
	public ManifestUpdate getMergedUpdate()
	{
		return mergedUpdate;
	}
	
	/*
	 * This method checks for update pkgs to be deleted from disk
	 */
	private void checkLocalUpdates()
	{
		if (logger.isLoggable(Level.FINE))
		{
			String infoMsg = LogMessages.checkingForUpdateSitePkgDeletions;
			logger.fine(infoMsg);
		}
		List manifestUpdates = getLocalUpdates();
		for (Iterator iter = manifestUpdates.iterator(); iter.hasNext();)
		{
			// The check below needs the status to equal the deletion flag exactly, so an update
			// that still carries another flag, such as merge-needed, is left alone until that flag
			// is cleared.
			ManifestUpdate manifestUpdate = (ManifestUpdate) iter.next();
			// 16: update site package deletion pending
			if (ManifestUpdate.STATUS_SITE_DELETION_NEEDED == manifestUpdate.getStatus())
			{
				// getFileInDir throws IllegalArgumentException for a package name that resolves
				// outside the temp directory; that update is skipped and keeps its deletion flag.
				try
				{
					handleUpdateSiteDeletionNeeded(manifestUpdate);
				}
				catch (IllegalArgumentException e)
				{
					if (logger.isLoggable(Level.FINE))
					{
						String errMsg = NLS.bind(LogMessages.exProcessingManUpdate, manifestUpdate);
						logger.log(Level.FINE, errMsg, e);
					}
				}
			}
		}
	}
	
	/**
	 * Loaded at most once per instance; afterwards the in-memory list is what gets changed and
	 * written back.
	 */
	private List getLocalUpdates()
	{
		if (localUpdates == null)
		{
			localUpdates = loadLocalUpdates();
		}			
		return localUpdates;
	}
	
	/**
	 * getLocalStorageFile creates an empty file when none exists, so a zero length means first
	 * run. A read or parse failure is logged and yields an empty list, which makes every remote
	 * update count as new.
	 */
	private List loadLocalUpdates()
	{
		List localUpdates = null;
		try
		{
			File file = getLocalStorageFile();
			if (file != null && file.exists() && file.length() > 0)
			{
				InputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				if (logger.isLoggable(Level.FINE))
				{
					String infoMsg = NLS.bind(LogMessages.loadingLocalManFile, 
							file.getAbsolutePath());
					logger.fine(infoMsg);
				}
				localUpdates = loadManifestUpdates(bis);
			}
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.log(Level.WARNING, LogMessages.exLoadingManUpdates, e);
			}
		}
		if (localUpdates == null)
		{
			localUpdates = new ArrayList();
		}
		return localUpdates;
	}
	
	/**
	 * An unreadable or unparsable URL is logged and skipped. For duplicate ids, only the first
	 * entry seen is kept. For example, if URLs A and B both list id "x", the entry from A is kept
	 * with A recorded as its source, and processManifestUpdate later resolves the manifest path
	 * against A.
	 */
	private List getRemoteUpdates(URL[] urls)
	{
		List updates = new ArrayList();
		for(int i=0;i<urls.length;i++)
		{
			URL url = urls[i];
			List manifestUpdates = null;
        
			try
			{
				InputStream fis = new BufferedInputStream(url.openStream());
				if (logger.isLoggable(Level.FINER))
				{
					String msg = NLS.bind(LogMessages.loadingManUpdates, url.toExternalForm());
					logger.finer(msg);
				}
				manifestUpdates = loadManifestUpdates(fis);
				for (Iterator iter = manifestUpdates.iterator(); iter.hasNext();)
				{
					ManifestUpdate manifestUpdate = (ManifestUpdate) iter.next();
					if (!containsUpdate(updates, manifestUpdate))
					{
						manifestUpdate.setManifestUpdatesUrl(url);
						updates.add(manifestUpdate);
					}
				}
			}
			catch (Exception e)
			{
				if (logger.isLoggable(Level.FINE))
				{
					String errMsg = NLS.bind(LogMessages.exLoadingManifest, url.toExternalForm());
					logger.log(Level.FINE, errMsg);
				}
			}
		}
		return updates;
	}
	
	/**
	 * Linear scan by id equality; each entry's getId must be non-null.
	 */
	private boolean containsUpdate(List manifestUpdates, ManifestUpdate manifestUpdateIn)
	{
		boolean containsUpdate = false;
		for (Iterator iter = manifestUpdates.iterator(); iter.hasNext();)
		{
			ManifestUpdate manifestUpdate = (ManifestUpdate) iter.next();
			if (manifestUpdate.getId().equals(manifestUpdateIn.getId()))
			{
				containsUpdate = true;
				break;
			}
		}
		return containsUpdate;
	}
	
	/**
	 * A remote entry is pending when no local entry has its id, or when the local entry is not
	 * complete. Complete ones are only logged.
	 */
	private List getUpdates(List remoteUpdates, List localUpdates)
	{
		List newUpdates = new ArrayList();
		for (Iterator iter = remoteUpdates.iterator(); iter.hasNext();)
		{
			ManifestUpdate remoteManifestUpdate = (ManifestUpdate) iter.next();
			ManifestUpdate localManifestUpdate = getManifestUpdateById(localUpdates, remoteManifestUpdate.getId());
			if (localManifestUpdate == null)
			{
				newUpdates.add(remoteManifestUpdate);
			}
			else if (localManifestUpdate.getStatus() != ManifestUpdate.STATUS_COMPLETE)
			{
				/*
				 * Earlier attempt did not succeed 
				 */
				newUpdates.add(remoteManifestUpdate);
				/*
				 * Transfer previous information qualifying the update status
				 */
				remoteManifestUpdate.setStatus(localManifestUpdate.getStatus());
				// Copying the status and failure count lets the remote entry resume mid-way, for
				// example at expand-needed, and keeps counting download failures toward the
				// configured limit.
				remoteManifestUpdate.setUpdateSiteDownloadFailureCount(localManifestUpdate.getUpdateSiteDownloadFailureCount());
			}
			else if (logger.isLoggable(Level.FINER))
			{
				String fineMsg = NLS.bind(LogMessages.manUpdateAlreadyApplied, remoteManifestUpdate);
				logger.fine(fineMsg);
			}
		}
		return newUpdates;
	}
	
	/**
	 * Replacing by id keeps one entry per id, and the stored object is the same remote object that
	 * processing mutates, so saves reflect its live status.
	 */
	private void addNewUpdates(List newUpdates)
	{
		for (Iterator iter = newUpdates.iterator(); iter.hasNext();)
		{
			ManifestUpdate newManifestUpdate = (ManifestUpdate) iter.next();
			ManifestUpdate oldManifestUpdate = getManifestUpdateById(localUpdates, newManifestUpdate.getId());
			if (oldManifestUpdate != null)
			{
				localUpdates.remove(oldManifestUpdate);
			}
			localUpdates.add(newManifestUpdate);
		}
	}
	
	/**
	 * Returns the first entry with an equal id, or null.
	 */
	private ManifestUpdate getManifestUpdateById(List manifestUpdates, String id)
	{
		ManifestUpdate manifestUpdate = null;
		for (Iterator iter = manifestUpdates.iterator(); iter.hasNext();)
		{
			ManifestUpdate manifestUpdateTmp = (ManifestUpdate) iter.next();
			if (manifestUpdateTmp.getId().equals(id))
			{
				manifestUpdate = manifestUpdateTmp;
				break;
			}
		}
		return manifestUpdate;
	}
	
	private void processManifestUpdate(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{
		// The source URL is cut back to its last '/', so a source ending in
		// .../site/manifest-updates.xml with manifest "/m.xml" resolves to .../site/m.xml; a
		// single leading slash is stripped first.
		String updateSiteUrl = getUpdateSiteUrl(manifestUpdate.getManifestUpdatesUrl().toExternalForm());
		String manifestName = manifestUpdate.getManifest();
		// An empty manifest name makes charAt throw, and the caller logs that and moves on.
		if (manifestName.charAt(0) == '/')
		{
			manifestName = manifestName.substring(1);
		}
		manifestUpdate.setManifestUrl(new URL(updateSiteUrl + manifestName));
		
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.processingManUpdate, manifestUpdate);
			logger.finer(infoMsg);
		}
		
		// An update that fails validation returns with its status unchanged and nothing saved, so
		// it is checked again on the next call.
		boolean isManifestUpdateValid = validateManifestUpdate(manifestUpdate);
		
		if (!isManifestUpdateValid)
		{
			if (logger.isLoggable(Level.FINER))
			{
				String infoMsg = NLS.bind(LogMessages.skippingInvalidManifestUpdate, manifestUpdate);
				logger.finer(infoMsg);
			}
			return;
		}
		
		// The initial flags must be set before dispatch, or a new update would carry no flag that
		// executeManifestUpdate acts on.
		establishManifestUpdateStatus(manifestUpdate);
		
		executeManifestUpdate(manifestUpdate);
		
		// The update's own site URL is added to the override list only after its manifest actually
		// merged.
		if (mergePerformed)
		{
			String updateSiteURL = manifestUpdate.getUpdateSiteURL();
			if (updateSiteURL != null && updateSiteURL.length() > 0)
			{
				addToUpdateSiteList(manifestUpdate);
			}
		}
	}
	
	/**
	 * Only untouched updates get initial flags; resumed ones keep the status copied in getUpdates.
	 * setStatus replaces the value and addStatus ORs into it, so an update with a package URL ends
	 * up with both merge-needed and download-needed set.
	 */
	private void establishManifestUpdateStatus(ManifestUpdate manifestUpdate)
	{
		/*
		 * If the status is -1, then it has never been evaluated (initial state).
		 */
		if (manifestUpdate.getStatus() == ManifestUpdate.STATUS_NEW)
		{
			// 2: merge needed
			manifestUpdate.setStatus(ManifestUpdate.STATUS_MERGE_NEEDED);
			
			/*
			 * If an update site package is specified, it needs to be
			 * downloaded first.
			 */
			UpdateSitePkg updateSitePkg = manifestUpdate.getUpdateSitePkg();
			
			if (updateSitePkg != null && updateSitePkg.getUrl() != null)
			{
				// 4: update site package download needed
				manifestUpdate.addStatus(ManifestUpdate.STATUS_SITE_PKG_DOWLOAD_NEEDED);
			}
		}
	}
	
	/*
	 * Dispatches on the status flags: download (4), then expand (8),
	 * then merge (2).
	 */
	private void executeManifestUpdate(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{
		// Only one flag is handled per call. Each handler changes the flags, saves and calls back
		// here, so a new update with a package runs download, then expand, then merge in one
		// chain.
		debugManifestUpdateStatus(manifestUpdate);
		if ((manifestUpdate.getStatus() & ManifestUpdate.STATUS_SITE_PKG_DOWLOAD_NEEDED) != 0 )
		{
			handleUpdateSitePkgDownloadNeeded(manifestUpdate);
		}		
		else if ((manifestUpdate.getStatus() & ManifestUpdate.STATUS_SITE_PKG_EXPAND_NEEDED) != 0 )
		{
			handleUpdateSitePkgExpandNeeded(manifestUpdate);
		}
		else if ((manifestUpdate.getStatus() & ManifestUpdate.STATUS_MERGE_NEEDED) != 0 )
		{
			handleMergeNeeded(manifestUpdate);
		}
	}
	
	private void debugManifestUpdateStatus(ManifestUpdate manifestUpdate)
	{
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.manStatusIsNow, 
					new String [] { Integer.toString(manifestUpdate.getStatus()), 
									manifestUpdate.getStatusDescription()});
			logger.finer(infoMsg);
		}
	}
	
	/**
	 * The merge flag is cleared whenever mergeManifest returns normally, including its quiet
	 * returns when the manifest URL can't be opened or install.xml doesn't exist; only an
	 * exception keeps the flag set.
	 */
	private void handleMergeNeeded(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{
		mergeManifest(manifestUpdate);
		
		manifestUpdate.removeStatus(ManifestUpdate.STATUS_MERGE_NEEDED);
		saveLocalUpdates();
	}
	
	/**
	 * Removes both the archive and its extraction directory and drops their entries from the
	 * override list. The removal matches on the exact strings the expand step added: the jar URL
	 * for the archive and the directory URL for the extracted form.
	 */
	private void handleUpdateSiteDeletionNeeded(ManifestUpdate manifestUpdate)
	{
		File file = getLocalUpdateSitePackage(manifestUpdate.getUpdateSitePkg());
		if (file.exists())
		{
			if (logger.isLoggable(Level.FINER))
			{
				String infoMsg = NLS.bind(LogMessages.deletingSitePkg, file.getAbsolutePath());
				logger.finer(infoMsg);
			}
			file.delete();
			/*
			 * Update the site list, if applicable
			 */
			try
			{
				removeFromUpdateSiteListOverride(getJarURL(file));
			}
			catch (MalformedURLException e)
			{
				// Do nothing
			}
		}
		
		boolean unexpandedDeleteSuccessful = true;
		
		file = getUpdateSiteUnzipDir(manifestUpdate.getUpdateSitePkg());
		if (file.exists())
		{
			if (logger.isLoggable(Level.FINER))
			{
				String infoMsg = NLS.bind(LogMessages.deletingLocalUpdateSite, file.getAbsolutePath());
				logger.finer(infoMsg);
			}
			/*
			 * Update the site list, if applicable
			 */
			try
			{
				removeFromUpdateSiteListOverride(file.toURL().toExternalForm());
			}
			catch (MalformedURLException e)
			{
				// Do nothing
			}
			FileUtils.cleanFolder(file);
		}
		
		
		/*
		 * Update the status to indicate the site packages have been deleted
		 * from the local file system
		 */
		if (unexpandedDeleteSuccessful)
		{
			// Clearing the flag and saving stops checkLocalUpdates from visiting this update
			// again.
			manifestUpdate.removeStatus(ManifestUpdate.STATUS_SITE_DELETION_NEEDED);
			saveLocalUpdates();
		}
	}
	
	/**
	 * An archive already in the temp directory is not downloaded again, only re-verified.
	 */
	private void handleUpdateSitePkgDownloadNeeded(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{
		UpdateSitePkg updateSitePkg = manifestUpdate.getUpdateSitePkg();
		File localUpdateSitePkgFile = getLocalUpdateSitePackage(updateSitePkg);
		boolean downloadPerformed = false;
		if (!localUpdateSitePkgFile.exists())
		{
			downloadUpdateSitePackage(updateSitePkg, localUpdateSitePkgFile);
			downloadPerformed = true;
		}
		else if (logger.isLoggable(Level.FINE))
		{
			String errMsg = NLS.bind(LogMessages.localPkgAlreadyExists, 
					localUpdateSitePkgFile.getAbsolutePath());
			logger.fine(errMsg);
		}
		// Valid moves the flags from download to expand and recurses. Invalid deletes the file and
		// applies the retry limit below.
		int updateSitePkgValidStatus = isValidUpdateSitePkg(updateSitePkg.getCheckSum(), localUpdateSitePkgFile);
		if (updateSitePkgValidStatus == UPDATE_SITE_PKG_VALID)
		{
			/*
			 * The site pkg is valid, remove the download status and
			 * add the expand status. Also write the manifest update to disk
			 * so that in case the application is stopped it can be re-processed
			 * from this state.
			 */
			manifestUpdate.removeStatus(ManifestUpdate.STATUS_SITE_PKG_DOWLOAD_NEEDED);
			manifestUpdate.addStatus(ManifestUpdate.STATUS_SITE_PKG_EXPAND_NEEDED);
			saveLocalUpdates();
			executeManifestUpdate(manifestUpdate);
		}
		else
		{
			/*
			 * The update site pkg is not valid, delete it so that it is
			 * downloaded again. The failure count is incremented so that
			 * the package can be dropped from consideration after the
			 * configured number of attempts.
			 */
			String verificationFailureReason = getUpdateSiteVerificationFailureReason(updateSitePkgValidStatus);
			
			if (logger.isLoggable(Level.FINE))
			{
				String errMsg = null;
				if (downloadPerformed)
				{
					errMsg = NLS.bind(LogMessages.failedToDownloadPkg, verificationFailureReason);
				}
				else
				{
					errMsg = NLS.bind(LogMessages.localUpdatePkgIsInvalid, verificationFailureReason);
				}
				logger.fine(errMsg);
				errMsg = NLS.bind(LogMessages.deletingLocalUpdateSite, localUpdateSitePkgFile.getAbsolutePath());
				logger.fine(errMsg);
				
			}
			localUpdateSitePkgFile.delete();
			
			// Retry trace with a limit of 3 and a count of 0: failures raise the count to 1, 2 and
			// 3, each followed by a new download. On the fourth failure 3 >= 3, so the status
			// becomes deletion-needed only, and the recursive call finds no flag to act on. A
			// limit of 0 or less skips counting and recursion, and the update stays
			// download-needed for the next call.
			int maxDownloadAttempts = UpdatePluginActivator.getDefault().getPluginPreferences().getInt(UpdatePluginActivator.SITE_PKG_DOWNLOAD_ATTEMPTS);
            if (maxDownloadAttempts > 0)
            {
                int currentDownloadAttempt = manifestUpdate.getUpdateSiteDownloadFailureCount();
                if (currentDownloadAttempt >= maxDownloadAttempts)
                {
                	if (logger.isLoggable(Level.FINE))
    				{
                		String infoMsg = NLS.bind(LogMessages.exceededMaxDownloadAttempts, Integer.toString(maxDownloadAttempts));
                		logger.fine(infoMsg);
    				}
                	manifestUpdate.removeStatus(ManifestUpdate.STATUS_SITE_PKG_DOWLOAD_NEEDED);
                	manifestUpdate.setStatus(ManifestUpdate.STATUS_SITE_DELETION_NEEDED);
                }
                else
                {
                	if (logger.isLoggable(Level.FINE))
    				{
                		String infoMsg = NLS.bind(LogMessages.reprocessingManUpdate, Integer.toString(currentDownloadAttempt + 1));
                		logger.fine(infoMsg);
    				}
                	manifestUpdate.setUpdateSiteDownloadFailureCount(currentDownloadAttempt + 1);
                }
            }
			/*
			 * else do not keep track, will try again on the next check
			 * until the url stops being available.
			 */
			
			saveLocalUpdates();
			if (maxDownloadAttempts > 0)
			{
				executeManifestUpdate(manifestUpdate);
			}
		}
	}
	
	/**
	 * Returns null for the valid code or any unknown code.
	 */
	private String getUpdateSiteVerificationFailureReason(int updateSitePkgValidStatus)
	{
		String verificationFailureReason = null;
		if (UPDATE_SITE_PKG_BAD_CHECKSUM == updateSitePkgValidStatus)
		{
			verificationFailureReason = LogMessages.checksumDidntMatch;
		}
		else if (UPDATE_SITE_PKG_CORRUPT == updateSitePkgValidStatus)
		{
			verificationFailureReason = LogMessages.pkgIsCorrupt;
		}
		return verificationFailureReason;
	}
	
	/**
	 * Both the package and its extraction directory are named from the package name, under the
	 * temp directory.
	 */
	private File getLocalUpdateSitePackage(UpdateSitePkg updateSitePkg)
	{
		String zipFileName = updateSitePkg.getName();
		File tempDir = getTempDir();
		return getFileInDir(tempDir, zipFileName);
	}

	private File getUpdateSiteUnzipDir(UpdateSitePkg updateSitePkg)
	{
		String zipFileName = getPackageExtractionDirName(updateSitePkg.getName());
		return getFileInDir(getTempDir(), zipFileName);
	}
	
	/**
	 * Rejects names whose canonical path falls outside baseDir, such as "../x.zip", and also
	 * rejects canonicalization failures. The separator is appended so that a sibling such as
	 * /tmpother does not pass a /tmp prefix test. A name that resolves to the base itself, such as
	 * ".", also fails because the separator is missing.
	 */
	private File getFileInDir(File baseDir, String name)
	{
		File file = new File(baseDir, name);
		try
		{
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath))
			{
				throw new IllegalArgumentException(name);
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(name);
		}
		return file;
	}
	
	/**
	 * Drops the last extension: "site.zip" gives "site" and "a.b.zip" gives "a.b". A name with no
	 * dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getPackageExtractionDirName(String zipFileName)
	{
		return zipFileName.substring(0, zipFileName.lastIndexOf("."));
	}
	
	/**
	 * A null or empty checksum skips the checksum test, and any exception while computing it
	 * counts as a bad checksum. The zip test runs only when the checksum passed or was absent.
	 */
	private int isValidUpdateSitePkg(String checksum, File zipFile)
	{
		int status = UPDATE_SITE_PKG_VALID;

		if (logger.isLoggable(Level.FINE))
		{
			String infoMsg = NLS.bind(LogMessages.validatingUpdateSitePkg, zipFile.getAbsolutePath());
			logger.fine(infoMsg);
		}
		if (checksum != null && checksum.length() > 0)
		{
			try
			{
				String localChecksum = UpdateUtils.generateCheckSum(zipFile);
				if (!checksum.equals(localChecksum))
				{
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine(LogMessages.updateSitePkgChecksumDoesntMatch);
					}
					status = UPDATE_SITE_PKG_BAD_CHECKSUM;
				}
				else if (logger.isLoggable(Level.FINE))
				{
					logger.fine(LogMessages.updateSitePkgChecksumIsValid);
				}
			}
			catch (Exception e)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, LogMessages.exGettingUpdateSitePkgChecksum, e);
				}
				status = UPDATE_SITE_PKG_BAD_CHECKSUM;
			}
		}
		if (status == UPDATE_SITE_PKG_VALID)
		{
			/*
			 * If the checksum turned out ok, we still should verify the file 
			 * isn't corrupt/zero length.
			 */
			try
			{
				// Opening the file as a zip is the test: a zero-length or non-zip file throws
				// here, and the entries are never read.
				ZipFile zip = new ZipFile(zipFile);
				zip.entries();
				zip.close();
			}
			catch (Exception e)
			{
				status = UPDATE_SITE_PKG_CORRUPT;
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine(LogMessages.updateSitePkgIsCorrupt);
				}
			}
		}
		return status;
	}
	
	private void downloadUpdateSitePackage(UpdateSitePkg updateSitePkg, File localUpdateSitePackage) throws IOException
	{
		// The random wait spreads downloads over the range; for example, a range of 30 gives a
		// sleep of 0 to 29 minutes on the calling thread. An interrupt ends the wait early and the
		// download still proceeds.
		int downloadDelayRangeMins = updateSitePkg.getDownloadDelayRange();
		if (downloadDelayRangeMins > 0)
		{
			try
			{
				int delayMins = getDelayMinutes(downloadDelayRangeMins);
				if (logger.isLoggable(Level.FINER))
				{
					String infoMsg = NLS.bind(LogMessages.sleepingForXMins, Integer.toString(delayMins));
					logger.finer(infoMsg);
				}
				// The multiplication is int arithmetic, so a delay above 35791 minutes overflows.
				Thread.sleep(delayMins * 60000);
			}
			catch (InterruptedException e)
			{
				// Do nothing
			}
		}
		URL url = updateSitePkg.getUrl();
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.downloadingSitePkgTo, localUpdateSitePackage.getAbsolutePath());
			logger.finer(infoMsg);
		}
		FileUtils.copy(url, localUpdateSitePackage);
	}
	
	/**
	 * nextInt needs a positive bound; the caller only calls this when the range is greater than 0.
	 */
	private int getDelayMinutes(int downloadDelayRangeMins)
	{
		Random rnd = new Random();
		return rnd.nextInt(downloadDelayRangeMins);
	}
	
	private void handleUpdateSitePkgExpandNeeded(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{
		UpdateSitePkg updateSitePkg = manifestUpdate.getUpdateSitePkg();
		File localUpdateSitePkgFile = getLocalUpdateSitePackage(updateSitePkg);
		// A package missing from disk sends the update back to download-needed, for example when
		// the temp directory was cleared between runs.
		if (!localUpdateSitePkgFile.exists())
		{
			/*
			 * The bits are missing, attempt to get them back again.
			 */
			manifestUpdate.removeStatus(ManifestUpdate.STATUS_SITE_PKG_EXPAND_NEEDED);
			manifestUpdate.addStatus(ManifestUpdate.STATUS_SITE_PKG_DOWLOAD_NEEDED);
			executeManifestUpdate(manifestUpdate);
		}
		else
		{
			// When extraction is off, the archive is referenced in place through its jar URL.
			// Otherwise any old extraction directory is emptied, recreated and filled, and the
			// directory URL is registered.
			if (!updateSitePkg.extract())
			{
				if (logger.isLoggable(Level.FINER))
				{
					String infoMsg = LogMessages.skippingUnzip;
					logger.finer(infoMsg);
				}
				/*
				 * Add site list URL override property to indicate location of
				 * the archive.
				 */
				addToUpdateSiteListOverride(getJarURL(localUpdateSitePkgFile));
			}
			else
			{
				File unzipDir = getUpdateSiteUnzipDir(manifestUpdate.getUpdateSitePkg());
				if (unzipDir.exists())
				{
					FileUtils.cleanFolder(unzipDir);
				}
				unzipDir.mkdirs();
				if (logger.isLoggable(Level.FINER))
				{
					String infoMsg = NLS.bind(LogMessages.unzippingSitePkgTo, unzipDir.getAbsolutePath());
					logger.finer(infoMsg);
				}
				UpdateUtils.unzip(localUpdateSitePkgFile, unzipDir);
				/*
				 * Add site list URL override property to indicate location of
				 * the unzipped archive.
				 */
				addToUpdateSiteListOverride(unzipDir.toURL().toExternalForm());
			}
			// The merge flag set at establishment is still present, so the recursive call goes on
			// to merge. The deletion flag stays with the update, and checkLocalUpdates acts on it
			// on a later run once merge is cleared.
			manifestUpdate.removeStatus(ManifestUpdate.STATUS_SITE_PKG_EXPAND_NEEDED);
			manifestUpdate.addStatus(ManifestUpdate.STATUS_SITE_DELETION_NEEDED);
			saveLocalUpdates();
			executeManifestUpdate(manifestUpdate);
		}
	}

	private String getJarURL(File localUpdateSitePkg) throws MalformedURLException
	{
		StringBuffer sb = new StringBuffer();
		// Produces, for example, jar:file:/tmp/site.zip!// for an archive at /tmp/site.zip;
		// handleUpdateSiteDeletionNeeded rebuilds the same string to remove it.
		sb.append("jar:").append(localUpdateSitePkg.toURL()).append("!//");
		return sb.toString();
	}

	private File getTempDir()
	{
		
		if (tempDir == null)
		{
			String tmpDirPath = System.getProperty("java.io.tmpdir"); 
			tempDir = new File(tmpDirPath);
		}
		return tempDir;
	}
	
	private void addToUpdateSiteList(ManifestUpdate manifestUpdate)
	{
		addToUpdateSiteListOverride(manifestUpdate.getUpdateSiteURL());
	}
	
	/**
	 * The current list is re-read from the system property on each call, and a URL already present
	 * is neither added again nor saved again.
	 */
	private void addToUpdateSiteListOverride(String updateSiteURL)
	{
		String overrideValue = System.getProperty(UPDATE_SITE_LIST_OVERRIDE);
		List updateSites = getUpdateSiteList(overrideValue);
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.updateSiteListVal, overrideValue);
			logger.finer(infoMsg);
		}
		if (!updateSites.contains(updateSiteURL))
		{
			updateSites.add(updateSiteURL);
			saveUpdateSiteListOverride(updateSites);
		}
		else if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.updateSiteListAlreadyContains, updateSiteURL);
			logger.finer(infoMsg);
		}
	}
	
	/**
	 * Removes one exact match of the string; a URL that is not listed is only logged.
	 */
	private void removeFromUpdateSiteListOverride(String updateSiteURL)
	{
		String overrideValue = System.getProperty(UPDATE_SITE_LIST_OVERRIDE);
		List updateSites = getUpdateSiteList(overrideValue);
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.updateSiteListVal, overrideValue);
			logger.finer(infoMsg);
		}
		if (updateSites.contains(updateSiteURL))
		{
			updateSites.remove(updateSiteURL);
			saveUpdateSiteListOverride(updateSites);
		}
		else if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.updateSiteListDoesntContain, updateSiteURL);
			logger.finer(infoMsg);
		}
	}
	
	/**
	 * Joins the entries with '|', so [a, b] becomes "a|b". An empty list removes the persisted key
	 * instead of storing an empty value. If the properties save throws IOException, the system
	 * property is left as it was.
	 */
	private void saveUpdateSiteListOverride(List updateSites)
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = updateSites.iterator(); iter.hasNext();)
		{
			sb.append((String) iter.next());
			if (iter.hasNext())
			{
				sb.append("|");
			}
		}
		String updateSiteVal = sb.toString();
		if (logger.isLoggable(Level.FINER))
		{
			String infoMsg = NLS.bind(LogMessages.updatingUpdateSiteList, updateSiteVal);
			logger.finer(infoMsg);
		}
		try
		{
			Properties props = UpdateUtils.getRcpInstallProps();
			if (updateSiteVal.length() > 0)
			{
				props.setProperty("-DprovUpdateSiteListOverride", updateSiteVal);
			}
			else
			{
				props.remove("-DprovUpdateSiteListOverride");
			}
			UpdateUtils.saveRcpInstallProps(props);
			// the next change in this run starts from the saved list
			System.setProperty(UPDATE_SITE_LIST_OVERRIDE, updateSiteVal);
		}
		catch (IOException e)
		{
			if (logger.isLoggable(Level.INFO))
			{
				logger.log(Level.INFO, LogMessages.exUpdatingRcpInstallProps, e);
			}
		}
	}
	
	/**
	 * Null gives an empty list. StringTokenizer skips empty tokens, so "a||b" yields [a, b].
	 */
	private List getUpdateSiteList(String overrideValue)
	{
		List updateSites = new ArrayList();
		
		if (overrideValue != null)
		{
			StringTokenizer st = new StringTokenizer(overrideValue, "|");
			while (st.hasMoreTokens())
			{
				updateSites.add(st.nextToken());
			}
			return updateSites;
		}
		return updateSites;
	}
	
	/**
	 * The OS check returns first, before any network probe. After it, both URL probes always run,
	 * and all three conditions must hold for the update to be accepted.
	 */
	private boolean validateManifestUpdate(ManifestUpdate manifestUpdate)
	{
		/*
		 * For example, some may support only specific OSs
		 */
		if (!osMatches(manifestUpdate))
		{
			return false;
		}
		
		boolean manifestUrlIsValid = true;
		boolean remoteSitePkgUrlIsValid = true;
		URL manifestUrl = manifestUpdate.getManifestUrl();
		
		// validate the manifest url always exists (mandatory)
		if (UpdateUtils.urlExists(manifestUrl, true))
		{
			if (logger.isLoggable(Level.FINE))
			{
				String str = NLS.bind(LogMessages.remoteManUrlIsValid, manifestUrl);
				logger.fine(str);
			}
		}
		else
		{
			manifestUrlIsValid = false;
			if (logger.isLoggable(Level.FINE))
			{
				String str = LogMessages.manifestUrlIsInvalid;
				logger.fine(str);
			}
		}
		
		// validate the remote archive url, if any
		UpdateSitePkg updateSitePkg = manifestUpdate.getUpdateSitePkg();
		if (updateSitePkg != null && updateSitePkg.getUrl() != null)
		{
			if (UpdateUtils.urlExists(updateSitePkg.getUrl(), false))
			{
				if (logger.isLoggable(Level.FINE))
				{
					String str = NLS.bind(LogMessages.remoteSitePkgUrlIsValid, updateSitePkg.getUrl());
					logger.fine(str);
				}
			}
			else
			{
				remoteSitePkgUrlIsValid = false;
				if (logger.isLoggable(Level.FINE))
				{
					String str = LogMessages.cannotOpenRemoteUpdateSitePkg;
					logger.fine(str);
				}				
			}
		}
		
		// if core bundle version was specified, and it doesn't match, do not process
		if (coreBundleVersionMatches(manifestUpdate) && 
			    manifestUrlIsValid && remoteSitePkgUrlIsValid)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True when any target OS entry is a prefix of the lowercased os.name; an empty target list
	 * never matches.
	 */
	private boolean osMatches(ManifestUpdate manifestUpdate)
	{
		boolean osMatches = false;
		List targetOpSystems = manifestUpdate.getTargetOpSystems(true);
		for (Iterator iter = targetOpSystems.iterator(); iter.hasNext();)
		{
			String os = (String) iter.next();
			if (osMatches(os))
			{
				osMatches = true;
				break;
			}
		}
		if (!osMatches)
		{
			if (logger.isLoggable(Level.FINE))
			{
				String str = NLS.bind(LogMessages.opSysDoesNotMatch, 
						new String [] { System.getProperty("os.name").toLowerCase(), manifestUpdate.getOs()});
				logger.fine(str);
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
			{
				String str = NLS.bind(LogMessages.opSysMatches, 
						new String [] { System.getProperty("os.name").toLowerCase(), manifestUpdate.getOs()});
				logger.fine(str);
			}
		}		
		return osMatches;
	}
	
	private boolean osMatches(String currentOs)
	{
		boolean osMatches = false;
		
		// Prefix match only: an os.name of "Windows XP" becomes "windows xp" and matches an entry
		// "windows" but not "xp". Entries must be lowercase to match.
		if (System.getProperty("os.name").toLowerCase().indexOf(currentOs) == 0)
		{
			osMatches = true;
		}
		return osMatches;
	}
	
	/**
	 * No required version means any installed core bundle matches. Otherwise the installed
	 * version, reduced to major.minor.service (7.5.0.qualifier gives 7.5.0), is compared with the
	 * required one under the named rule, which defaults to "perfect"; an unknown rule name rejects
	 * the update.
	 */
	private boolean coreBundleVersionMatches(ManifestUpdate manifestUpdate)
	{
		boolean installedRcpMatches = true;
	
		String coreBundleVersion = manifestUpdate.getCoreBundleVersion();
		if (coreBundleVersion != null && coreBundleVersion.length() > 0)
		{
			Bundle bundle = Platform.getBundle("com.ibm.collaboration.realtime.core");
			Dictionary dict = bundle.getHeaders();
			String bundleVersion = (String)dict.get("Bundle-Version");
			
			/*
			 * The qualifier shouldn't be passed into this equation since it
			 * won't be present in the manifest's core bundle version
			 */
			PluginVersionIdentifier bundleVersionID = new PluginVersionIdentifier(bundleVersion);
			bundleVersionID = new PluginVersionIdentifier(bundleVersionID.getMajorComponent(),bundleVersionID.getMinorComponent(),bundleVersionID.getServiceComponent());
			PluginVersionIdentifier bundleUpdateVersionID = new PluginVersionIdentifier(coreBundleVersion);
			
			String matchRule = manifestUpdate.getMatchRule();
			if (matchRule == null || matchRule.length() == 0)
			{
				matchRule = "perfect"; //$NON-NLS-1$
			}
			
			int ruleID = 1;
			try
			{
				ruleID = UpdateManagerUtils.getMatchingRule(matchRule);
			}
			catch (Exception e)
			{
				if (logger.isLoggable(Level.FINE))
				{
					String errMsg = NLS.bind(LogMessages.invalidMatchRule, matchRule);
					logger.fine(errMsg);
				}
				return false;
			}
			
			if (logger.isLoggable(Level.FINER))
			{
				String debugStr = NLS.bind(LogMessages.coreBundleVersionInfo, 
						new Object [] { bundleUpdateVersionID, bundleVersionID, matchRule});
				logger.finer(debugStr);
			}
			installedRcpMatches = coreBundleVersionMatches(ruleID, bundleVersionID, bundleUpdateVersionID);
			if (installedRcpMatches && logger.isLoggable(Level.FINER))
			{
				String debugStr = LogMessages.coreBundleVersionMatches;
				logger.finer(debugStr);
			}
			else if (!installedRcpMatches && logger.isLoggable(Level.FINER))
			{
				String debugStr = LogMessages.coreBundleVersionDoesntMatch;
				logger.finer(debugStr);
			}
		}
		else if (logger.isLoggable(Level.FINER))
		{
			String debugStr = LogMessages.coreBundleVersionNotSpecified;
			logger.finer(debugStr);
		}
		return installedRcpMatches;
	}
	
	/**
	 * The installed version is the receiver, so rule 4 means installed >= required. Rule ids
	 * outside 1 to 4 yield false.
	 */
	private boolean coreBundleVersionMatches(int ruleID, PluginVersionIdentifier bundleVersionID, 
			PluginVersionIdentifier bundleUpdateVersionID)
	{
		boolean installedRcpMatches = false;
		
		switch(ruleID)
		{
			case 1 : 
				installedRcpMatches = bundleVersionID.isPerfect(bundleUpdateVersionID);
				break;
			case 2 : 
				installedRcpMatches = bundleVersionID.isEquivalentTo(bundleUpdateVersionID);
				break;
			case 3 : 
				installedRcpMatches = bundleVersionID.isCompatibleWith(bundleUpdateVersionID);
				break;
			case 4 : 
				installedRcpMatches = bundleVersionID.isGreaterOrEqualTo(bundleUpdateVersionID);
				break;
		}
		
		return installedRcpMatches;
	}
	
	// Only called as part of handling for manifest update execution
	private void mergeManifest(ManifestUpdate manifestUpdate) throws IOException, CoreException
	{	
			// Order of steps: copy the remote manifest to a temp file, back up install.xml, merge
			// in place with install.xml as both input and output, then bump the launcher version.
			// mergePerformed is set only after all of these succeed.
			InputStream fis = null;
            OutputStream fos = null;
            URL manifestUrl = manifestUpdate.getManifestUrl();
            
            // open the remote manifest URL
            try
            {
	            fis = new BufferedInputStream(manifestUrl.openStream());
	            if (logger.isLoggable(Level.FINER))
	            {
		            String msg = NLS.bind(LogMessages.loadedRemoteManUpdate, manifestUrl);
		            logger.finer(msg);
	            }
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    String errMsg = NLS.bind(LogMessages.exLoadingManifest, manifestUrl.toExternalForm());                    
                    logger.log(Level.FINE, errMsg);
                }
                return;
            }
            
            // store the remote manifest update in a temporary file
            File rcpDeployDir = OSUtils.getRcpDeployDir();
            File updatesFile = new File(rcpDeployDir, "install.update.temp.xml");
            // Any leftover temp file from an earlier run is removed before the copy, and the
            // finally block removes the file again whatever happens.
            if (updatesFile.exists())
            {
            	updatesFile.delete();
            }
            
            try
            {
                fos = new BufferedOutputStream(new FileOutputStream(updatesFile));
                FileUtils.copy(fis, fos);
                
                fos.close();
                fis.close();
                
                File installManifest = getInstallManifest();					                
                // Without an existing install.xml the method ends with no merge and no exception.
                if (installManifest.exists())
                {
                    URL installXMLUrl = installManifest.toURL();
                    URL updatesUrl = updatesFile.toURL();
                    
                    // Step 1 - backup existing manifest
                    backupInstallXml(installManifest);
                                        
                    // Step 2 - merge into active install.xml
                    if (logger.isLoggable(Level.FINER))
            		{
                    	String mergeInfo = NLS.bind(LogMessages.mergingRemoteManUpdate, manifestUpdate);
            			logger.finer(mergeInfo);
            		}
                    ProvisioningManifestUtils.merge(installXMLUrl,updatesUrl,installXMLUrl);
                    
                    // Step 3 - tweak the versions in the rcp-launcher.properties 
                    updateRcpLauncherProperties();
                    mergePerformed = true;
                }
               
            }
            finally
            {
            	if (fis != null)
        		{
        			fis.close();
        		}
        		if (fos != null)
        		{
        			fos.close();
        		}
                if (updatesFile.exists())
                {
                	updatesFile.delete();
                }
            }
    }

	
	/**
	 * Returns null when the deploy directory is missing or doesn't exist.
	 */
	public File getInstallManifest()
	{
		File installManifest = null;
		File dir = OSUtils.getRcpDeployDir();
		if (dir != null && dir.exists())
		{
			installManifest = new File(dir, PROVISIONING_MANIFEST);
		}
		return installManifest;
	}
	
	private void backupInstallXml(File installXml) throws IOException
	{
		Properties props = OSUtils.getRcpLauncherProps();
		String currentPkgVersion = props.getProperty("provisioning.manifest.version");
		// The backup is named after the version being replaced; a version of 123 gives
		// install.123.xml next to install.xml.
		File xmlBackupFile = new File(installXml.getParentFile(), "install." + currentPkgVersion + ".xml");
		xmlBackupFile.createNewFile();
		FileUtils.copy(installXml, xmlBackupFile);
	}
	
	private void updateRcpLauncherProperties() throws IOException
	{
		Properties rcpLauncherProps = OSUtils.getRcpLauncherProps();
		rcpLauncherProps.setProperty("provisioning.manifest.version", getNewManifestVersion());
		UpdateUtils.updatePropertiesFile(OSUtils.getRcpLauncherPropsFile(), rcpLauncherProps, true);
	}
	
	/**
	 * Computed once per instance from the current time in milliseconds, so every use in a run
	 * records the same version.
	 */
	private String getNewManifestVersion()
	{
		if (newManifestVersion == null)
		{
			newManifestVersion = System.currentTimeMillis() + "";
		}
		return newManifestVersion;
	}
	
	private List loadManifestUpdates(InputStream fis) throws IOException
	{
		InputSource is = getInputSource(fis);
		ManifestUpdatesParser parser = new ManifestUpdatesParser();
		parser.parse(is);
		return parser.getManifestUpdates();
	}
	
	private InputSource getInputSource(InputStream bis) throws IOException
	{
		// The stream is decoded as UTF-8 before the SAX parser sees it.
		InputStreamReader in = new InputStreamReader(bis, "UTF8");
        return new InputSource(in);
	}
	
	/**
	 * Keeps everything up to and including the last '/'; with no slash, lastIndexOf gives -1 and
	 * the result is the empty string.
	 */
	private String getUpdateSiteUrl(String manifestUpdatesUrl)
	{
		return manifestUpdatesUrl.substring(0, manifestUpdatesUrl.lastIndexOf('/')+1);
	}
	
	/**
	 * Creates the directory and an empty file when missing, which is why loadLocalUpdates tests
	 * the length rather than only existence.
	 */
	protected File getLocalStorageFile() throws IOException
	{
		File rcpDeployDir = OSUtils.getRcpDeployDir();
		if (!rcpDeployDir.exists())
		{
			rcpDeployDir.mkdirs();
		}
		File file = new File(rcpDeployDir, MANIFEST_UPDATES);
		if (!file.exists())
		{
			file.createNewFile();
		}
		return file;
	}
	
	/**
	 * Rewrites the whole list each time. A null list means nothing was loaded yet and nothing is
	 * written. A write failure is only logged, so processing continues with the in-memory status.
	 */
	private void saveLocalUpdates()
	{
		if (localUpdates == null)
		{
			return;
		}
		try
		{
			File file = getLocalStorageFile();
			
			if (logger.isLoggable(Level.FINE))
			{
				String msg = NLS.bind(LogMessages.savingManUpdates, file.getAbsolutePath());
				logger.log(Level.FINE, msg);
			}
			OutputStream os = new FileOutputStream(file);
			ManifestUpdatesWriter.getInstance().writeManifestUpdates(localUpdates, 2, os);
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				String msg = NLS.bind(LogMessages.exSavingLocalManUpdates, MANIFEST_UPDATES); 
				logger.log(Level.WARNING, msg, e);
			}
		}
	}
}
