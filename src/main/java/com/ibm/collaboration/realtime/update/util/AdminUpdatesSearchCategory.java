/*
 * Defines an Eclipse Update search category with a single query that walks the feature references
 * of whichever site it is run against and hands each feature that passes the search filter to the
 * result collector. The category holds one Query, built with the same lite-feature flag as the
 * category, and setLiteFeaturesAreOK keeps the two in step. Query.run copies the site's references
 * into a list and has a FeatureDownloader drain it. The downloader either looks features up in a
 * map of lite features taken from an ExtendedSite or fetches each full feature. For every
 * reference, ignored category names, the filter and the progress monitor's cancel state are
 * checked.
 */
package com.ibm.collaboration.realtime.update.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.core.ICategory;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.internal.core.ExtendedSite;
import org.eclipse.update.internal.core.LiteFeature;
import org.eclipse.update.internal.search.BaseSearchCategory;
import org.eclipse.update.search.IQueryUpdateSiteAdapter;
import org.eclipse.update.search.IUpdateSearchFilter;
import org.eclipse.update.search.IUpdateSearchQuery;
import org.eclipse.update.search.IUpdateSearchResultCollector;

/**
 *
 * A custom ISearchCategory for only searching the specified update site.
 *
 */
public class AdminUpdatesSearchCategory extends BaseSearchCategory {

	static final Logger logger = Logger.getLogger(AdminUpdatesSearchCategory.class.getName());

	/**
	 * Always a single Query; setLiteFeaturesAreOK casts every element to Query, so any other
	 * element type would fail that cast.
	 */
	private final IUpdateSearchQuery[] queries;
	private boolean liteFeaturesAreOK;

	private static final String CATEGORY_ID = "com.ibm.collaboration.realtime.update.util.search-Admin-Updates"; //$NON-NLS-1$

	private static class Query implements IUpdateSearchQuery {
		/**
		 * Run itself switches this off when the site offers no lite features, and it stays off for
		 * later runs until setLiteFeaturesAreOK is called again.
		 */
		private boolean liteFeaturesAreOK = false;

		public Query() {
		}
		public Query(boolean flag) {
			liteFeaturesAreOK = flag;
		}
		public boolean isLiteFeaturesAreOK() {
			return liteFeaturesAreOK;
		}
		public void setLiteFeaturesAreOK(boolean liteFeaturesAreOK) {
			this.liteFeaturesAreOK = liteFeaturesAreOK;
		}

		/**
		 * Search site for features
		 *
		 * @see IUpdateSearchQuery#run(ISite, String[], IUpdateSearchFilter, IUpdateSearchResultCollector, IProgressMonitor)
		 */
		public void run(ISite site, String[] ignores, IUpdateSearchFilter filter, final IUpdateSearchResultCollector collector, final IProgressMonitor monitor) {

			final ISiteFeatureReference[] featureReferences = site.getFeatureReferences();

           // Create a hash of ignored categories so we have a
           // quick access instead of looking for ignore condition
           // on each iteration
           final HashSet ignoresSet =new HashSet();
			// Keyed by VersionedIdentifier and filled only on the lite-feature path, so the
			// downloader can look up a feature without fetching it from the site.
			Map map  = new HashMap();
			// A null ignores array leaves the set empty, which makes the downloader skip the
			// category check entirely.
			if (ignores != null) {
				for (int i = 0; i < ignores.length ; i++)
					ignoresSet.add( ignores[i] );
			}

           // on some sites, this can be a large number. Use something
			// non-synchronized.
			 List siteFeatureReferences = new ArrayList(Arrays.asList(featureReferences));

          // use the lite-features from the extended site if we can get them
			 if (liteFeaturesAreOK && (site instanceof ExtendedSite)) {
				// Lite features are taken only from an ExtendedSite; any other site type falls
				// through to the full fetch.
				final ExtendedSite exSite = (ExtendedSite)site;
	            LiteFeature[] liteFeatures = exSite.getLiteFeatures();

	            // A missing or empty lite-feature array clears the query's flag and falls back to
	            // fetching full features below.
	            if (liteFeatures==null || liteFeatures.length==0) {
					// use the classic retrieval method
	            	liteFeaturesAreOK = false;
			 	} else {
		            for (int i=0;i<liteFeatures.length;i++){
						map.put( liteFeatures[i].getVersionedIdentifier(),liteFeatures[i]);
					}

		            // The downloader consumes the whole list, so run returns right away without
		            // reaching the default pull.
		            FeatureDownloader downloader = new FeatureDownloader (siteFeatureReferences, collector, filter, ignoresSet, monitor, true, map);
		            downloader.run();
		            return ;

			 	}
			}

          //   Use default pull
			for (int i = 0; i < featureReferences.length; i++) {
				 // Every downloader shares siteFeatureReferences and removes references from it
				 // until the list is empty.
				 FeatureDownloader downloader = new FeatureDownloader (siteFeatureReferences, collector, filter, ignoresSet, monitor);
				 downloader.run();
			}
		}

		/**
		 * @see IUpdateSearchQuery#getQuerySearchSite()
		 */
		public IQueryUpdateSiteAdapter getQuerySearchSite() {
			// Null means this query supplies no site adapter of its own.
			return null;
		}
	}


	/**
	 * Defaults to fetching full features.
	 */
	public AdminUpdatesSearchCategory()
	{
		this(false);
	}
	/**
	 *
	 * Constructor for AdminUpdatesSearchCategory.
	 *
	 * @param flag whether lite features may be used
	 */
	public AdminUpdatesSearchCategory(boolean flag) {
		super(CATEGORY_ID);
		this.liteFeaturesAreOK = flag;
		// The query keeps its own copy of the flag; after construction only setLiteFeaturesAreOK
		// updates both copies.
		queries = new IUpdateSearchQuery[] {new Query(flag)};
	}

	/**
	 * @see ISearchCategory#getQueries()
	 */
	public IUpdateSearchQuery[] getQueries() {
		return queries;
	}

	/**
	 * a Runnable class that fetches features which pass the IUpdateSearchFilter
	 * and calls the IUpdateSearchResultCollector for every match.
	 * <br>
	 * The returned IFeatureReference can be in Feature Cache (standard Eclipse update
	 * mechanism).
	 * <br>
	 *
	 * This Runnable can pick up any feature reference from the SiteFeatureReference
	 * list, so several threads may share the same list.
	 *
	 */
	private static class FeatureDownloader implements Runnable {

		/**
		 * Shared work queue; every removal and every collector call synchronizes on this list, so
		 * several downloaders can drain it at once.
		 */
		private final List siteFeatureReferences;

		private final IProgressMonitor monitor;
		private final IUpdateSearchFilter  filter;
		private final IUpdateSearchResultCollector collector;
		private final HashSet ignores;

		private final boolean liteFeaturesAreOK;
		private final Map liteFeatures;

		public FeatureDownloader( List list, IUpdateSearchResultCollector col, IUpdateSearchFilter flt, HashSet i, IProgressMonitor mnt){
			this(list,  col,  flt,  i,  mnt, false, null);
		}
		public FeatureDownloader( List list, IUpdateSearchResultCollector col, IUpdateSearchFilter flt, HashSet i, IProgressMonitor mnt, boolean liteFlag, Map liteFeaturesMap){
			collector = col;
			filter = flt;
			ignores = i;
			monitor = mnt;
			siteFeatureReferences = list;
			// Lite lookup is used only when the flag is set and a map is supplied, so the
			// five-argument constructor always fetches full features.
			liteFeaturesAreOK = (liteFlag && liteFeaturesMap!=null);
			liteFeatures = liteFeaturesMap;
		}

		/*
		 * Pick up features one by one, download real feature if the Filter allows and let the collector accept the feature.
		 *
		 * The method picks up the feature reference synchronized to allow multiple threads to run
		 *
		 */
		public void run() {
			ISiteFeatureReference siteFeatureRef = null;
			// The size test outside the lock is only a hint; it is repeated under the lock, and a
			// null result just loops back to test again.
			while (siteFeatureReferences.size() != 0) {
				synchronized (siteFeatureReferences)
				{
					if (siteFeatureReferences.size() != 0)
						siteFeatureRef = (ISiteFeatureReference)siteFeatureReferences.remove(0);
					else
						siteFeatureRef = null;
				}

				if (null == siteFeatureRef) {
					continue;
				}
				boolean skip = false;
				// Cancellation is checked after a reference has been removed, so that reference is
				// dropped without worked(1) being reported.
				if (monitor.isCanceled()) {
					break;
				}
				// check on ignores
				if (ignores.size() > 0) {
					// A feature is skipped if any of its categories has a name in the ignore set.
					ICategory[] categories = siteFeatureRef.getCategories();
					for (int n = 0; n < categories.length; n++) {
						ICategory category = categories[n];
						if (ignores.contains(category.getName())) {
							skip = true;
							break;
						}
					}
				}

				try {
					// allow filter object to perform advanced filtering
					if (skip == false && filter.accept(siteFeatureRef)) {
						IFeature feature=null;
						if (liteFeaturesAreOK) {
							// A reference whose identifier is missing from the map yields null and
							// is passed over without reaching the collector.
							feature=(IFeature)liteFeatures.get(siteFeatureRef.getVersionedIdentifier());
						}
						else {
								// Passing null gives the fetch no progress monitor.
								feature = siteFeatureRef.getFeature(null);
						}

						// The resolved feature is filtered a second time and the collector is
						// called under the list lock, so collector calls never overlap.
						synchronized (siteFeatureReferences)
						{
							if( feature!=null && filter.accept(feature)) {
								collector.accept(feature);
								monitor.subTask(feature.getLabel());
							}
						}

					}
				} catch (CoreException e) {
					// Fetch failures are only logged, at FINE with the full stack trace, and the
					// loop moves on to the next reference.
					if ( (logger!=null)&&(logger.isLoggable(Level.FINE)) ) {
						logger.log(Level.FINE, "******* CoreException on " + siteFeatureRef.getName() + " = " + e.getMessage());
						StackTraceElement[] stackTrace = e.getStackTrace();
						StringBuffer sbf = new StringBuffer("****** stackTrace: \n");
						for (int i = 0; i < stackTrace.length;i++)
						{
							sbf.append(stackTrace[i].toString()).append("\n");
						}
						logger.log(Level.FINE, sbf.toString());
					}
				} finally {
					// Counts one unit for each reference that gets this far, whether it was
					// skipped, rejected, collected or failed.
					monitor.worked(1);
				}
			}
		}
	}

	/**
	 * @return Returns the liteFeaturesAreOK.
	 */
	public boolean isLiteFeaturesAreOK() {
		return liteFeaturesAreOK;
	}
	/**
	 * @param liteFeaturesAreOK The liteFeaturesAreOK to set.
	 */
	public void setLiteFeaturesAreOK(boolean liteFeaturesAreOK) {
		// Passes the flag on to each Query so that the next run uses it.
		this.liteFeaturesAreOK = liteFeaturesAreOK;

		for (int i = 0; i < queries.length; i++) {
			AdminUpdatesSearchCategory.Query q= (AdminUpdatesSearchCategory.Query)queries[i];
			q.setLiteFeaturesAreOK(liteFeaturesAreOK);
		}
	}

}
