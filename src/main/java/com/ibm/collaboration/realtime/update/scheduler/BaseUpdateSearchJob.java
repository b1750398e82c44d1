/*
 * Searches update sites for features and hands the outcome to a subclass. run first collects site
 * strings from a community policy, or from a plugin preference when the policy gives none. It then
 * builds a cached UpdateSearchRequest over those URLs with two filters and performs the search. An
 * inner collector gathers each found feature into availableUpdates and records its site in
 * filteredSearchScope. When the search calls done() on the inner progress monitor, older versions
 * are pruned and handleUpdates or handleNoUpdates runs; with no sites at all, run calls
 * handleNoUpdateSites instead.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.util.BackLevelFilter2;
import com.ibm.collaboration.realtime.update.util.ClientVersionFilter;
import com.ibm.collaboration.realtime.update.util.PluginMngmntUtils;
import com.ibm.collaboration.realtime.update.util.UpdateURLDecoder;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.internal.search.SiteSearchCategory;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.IUpdateSearchSite;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

/**
 * Subclasses supply the policy and preference keys plus the three handlers, which run on whatever
 * thread drives the search.
 */
public abstract class BaseUpdateSearchJob extends BaseUpdateJob {
	static final Logger logger = Logger.getLogger(BaseUpdateSearchJob.class
			.getName());

	private final String policyKey;
	private final String preferenceKey;

	/**
	 * Built on the first getUpdateSearchRequest call and reused afterwards, so its scope and
	 * filters reflect the sites known at that first call.
	 */
	private UpdateSearchRequest searchRequest = null;
	/**
	 * Gains one entry per distinct site URL that returned at least one feature; subclasses can use
	 * it to narrow a later search.
	 */
	private final UpdateSearchScope filteredSearchScope = new UpdateSearchScope();
	/**
	 * Raw site strings split from the policy or preference value; addUpdateSitesFromPolicy only
	 * appends to it.
	 */
	protected List updateSites = new ArrayList();
	/**
	 * Written by the collector under a lock on the list itself; pruned by filterDuplicateFeatures
	 * before the handlers see it.
	 */
	private final List availableUpdates = new ArrayList();

	public BaseUpdateSearchJob(String jobName, String policyKey,
			String preferenceKey) {
		super(jobName);
		this.policyKey = policyKey;
		this.preferenceKey = preferenceKey;
	}

	public IStatus run(IProgressMonitor monitor) {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(LogMessages.runningBaseUpdateJob);
		}

		// add the update sites to search
		addUpdateSites();

		if (this.updateSites.size() > 0) {
			// Called for its side effect of filling searchRequest; the returned value is not used
			// here.
			getUpdateSearchRequest();

			if (this.searchRequest != null) {
				// create the collector and a monitor to monitor the search
				UpdateResultCollector collector = new UpdateResultCollector();
				UpdateProgressMonitor progressMonitor = new UpdateProgressMonitor();

				// perform the search
				try {
					// Features reach the collector's accept and completion reaches
					// UpdateProgressMonitor.done, so the subclass handlers run from inside this
					// call. Failures are only logged, and run still returns OK.
					this.searchRequest.performSearch(collector, progressMonitor);
				} catch (Exception e) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO,LogMessages.info_problemPerformingUpdateSearch, e);
					}
				}
			}
		} else {
			// Neither the policy nor the preferences supplied any update sites
			handleNoUpdateSites();
		}
		return Status.OK_STATUS;
	}

	protected UpdateSearchRequest getUpdateSearchRequest() {

		if (this.searchRequest == null) {
			// Both filters are added only here, so they are attached once no matter how many times
			// the request is fetched.
			this.searchRequest = new UpdateSearchRequest(
					new SiteSearchCategory(true), getSearchScope());
			(this.searchRequest).addFilter(new BackLevelFilter2());
			(this.searchRequest).addFilter(new ClientVersionFilter());
		}

		return this.searchRequest;
	}

	@SuppressWarnings("restriction")
	private UpdateSearchScope getSearchScope() {

		// One bad entry ends the loop because the catch sits outside it. For sites [a, bad, c],
		// the scope holds a only.
		UpdateSearchScope scope = new UpdateSearchScope();
		URL url = null;
		try {
			for (Iterator iter = this.updateSites.iterator(); iter.hasNext();) {
				url = null;

				String siteName = (String) iter.next();

				// decode the site name in case there are spaces in the URL
				siteName = UpdateURLDecoder.decode(siteName, "UTF-8");
				url = new URL(siteName);

				scope.addSearchSite(siteName, url, new String[] {});
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, LogMessages.info_problemDecodingSites, e);
			}
		}

		return scope;
	}

	protected void addUpdateSites() {
		addUpdateSitesFromPolicy(this.policyKey, this.preferenceKey);
	}

	protected void addUpdateSitesFromPolicy(String policyKey,
			String preferenceKey) {
		String sites = null;

		// The policy is consulted only when a default community with a non-null id exists;
		// otherwise sites stays null and the preference is used.
		if (CommunityUtil.getDefaultCommunity() != null) {
			if (CommunityUtil.getDefaultCommunity().getId() != null) {
				Policy p = PolicyCache.getInstance().getPolicy(
						CommunityUtil.getDefaultCommunity().getId(), policyKey);
				if (p != null) {
					sites = (String) p.getAttrValue();
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(NLS
					.bind(LogMessages.updateJobReceivedPolicyValue, policyKey, sites));
		}

		boolean getFromPrefs = false;
		// A missing or empty policy value both fall back to the preference string.
		if (sites == null || sites.equals("")) {
			getFromPrefs = true;
			sites = UpdatePluginActivator.getDefault().getPluginPreferences()
					.getString(preferenceKey);
		}

		if (sites != null && sites.length() > 0) {
			// Either separator splits the list, so "a,b;c" gives three entries. Pieces are not
			// trimmed, and "a,,b" yields an empty middle entry that later fails URL parsing.
			String[] siteIds = sites.split(",|;");
			if (logger.isLoggable(Level.FINER)) {
				if (getFromPrefs) {
					// Only commas become line breaks in this log text; semicolon-separated sites
					// stay on one line.
					logger.finer(LogMessages.bind(
							LogMessages.updateSitesPrefList, "        "
									+ sites.replaceAll(",", "\n        ")));
				} else {
					logger.finer(LogMessages.bind(
							LogMessages.updateSitesPolicyList, "        "
									+ sites.replaceAll(",", "\n        ")));
				}
			}

			for (int i = 0; i < siteIds.length; i++) {
				this.updateSites.add(siteIds[i]);
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.noUpdateSitesReceived);
			}
		}
	}

	private class UpdateResultCollector implements IUpdateSearchResultCollector {
		public void accept(IFeature feature) {

			IUpdateSearchSite[] sites = BaseUpdateSearchJob.this.filteredSearchScope
					.getSearchSites();

			boolean addNewSite = true;

			// Sites are compared as URIs. A URI syntax error prints a trace and counts as no
			// match, so that site may be added again.
			for (int i = 0; i < sites.length; i++) {
				try {
					if (sites[i].getURL().toURI().equals(
							feature.getSite().getURL().toURI())) {
						addNewSite = false;
						break;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

			if (addNewSite) {
				BaseUpdateSearchJob.this.filteredSearchScope.addSearchSite(feature.getSite().getURL().toString(),
						feature.getSite().getURL(), new String[0]);
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer(LogMessages.bind(LogMessages.foundUpdate, feature.getLabel()));
			}

			// Locks the list because the collector may be called from a search thread other than
			// the one reading results.
			synchronized (BaseUpdateSearchJob.this.availableUpdates) {
				BaseUpdateSearchJob.this.availableUpdates.add(PluginMngmntUtils
						.getFullFeature(feature));
			}
		}
	}

	private class UpdateProgressMonitor extends NullProgressMonitor {
		public void done() {
			// Pruning happens before the count is logged, so the logged number and handleUpdates
			// both see only the latest versions.
			if (BaseUpdateSearchJob.this.foundAvailableUpdates()) {
				BaseUpdateSearchJob.this.filterDuplicateFeatures();

				if (logger.isLoggable(Level.FINER)) {
					logger.finer(LogMessages
							.bind(LogMessages.foundUpdates, String
									.valueOf(BaseUpdateSearchJob.this
											.getAvailableUpdates().size())));
				}

				BaseUpdateSearchJob.this.handleUpdates();
			} else {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer(LogMessages.noUpdatesFound);
				}
				
				BaseUpdateSearchJob.this.handleNoUpdates();
			}
		}
	}

	public boolean foundAvailableUpdates() {
		if (this.availableUpdates.size() > 0) {
			return true;
		}

		return false;
	}

	public List getAvailableUpdates() {
		return this.availableUpdates;
	}

	public UpdateSearchScope getFilteredSearchScope() {
		return this.filteredSearchScope;
	}

	/**
	 * Removal is deferred to a second pass so the list is not modified while it is being iterated.
	 */
	private void filterDuplicateFeatures() {
		Iterator iter = this.availableUpdates.iterator();
		ArrayList toBeRemoved = new ArrayList();

		while (iter.hasNext()) {
			IFeature feature1 = (IFeature) iter.next();

			if (!isLatestVersion(feature1)) {
				toBeRemoved.add(feature1);
			}

		}

		iter = toBeRemoved.iterator();

		while (iter.hasNext()) {
			IFeature oldVersionFeature = (IFeature) iter.next();

			this.availableUpdates.remove(oldVersionFeature);
		}
	}

	/**
	 * A feature counts as latest unless another entry from the same site object with the same id
	 * has a strictly higher version. For 1.0 and 1.1 from one site, 1.0 is dropped. Two equal
	 * versions are both kept, and an entry compared with itself never fails.
	 */
	private boolean isLatestVersion(IFeature feature) {
		Iterator iter = this.availableUpdates.iterator();

		while (iter.hasNext()) {
			IFeature feature2 = (IFeature) iter.next();

			// Sites are matched by reference, so equal sites held as different objects are not
			// grouped together.
			if ((feature.getSite() == feature2.getSite())
					&& (feature.getVersionedIdentifier().getIdentifier()
							.equals(feature2.getVersionedIdentifier()
									.getIdentifier()))
					&& (!feature.getVersionedIdentifier().getVersion()
							.isGreaterOrEqualTo(feature2
									.getVersionedIdentifier().getVersion()))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Called from UpdateProgressMonitor.done when at least one feature survives pruning.
	 */
	public abstract void handleUpdates();

	public abstract void handleNoUpdates();
	
	/**
	 * Called from run when neither policy nor preference yields any site string.
	 */
	public abstract void handleNoUpdateSites();
}
