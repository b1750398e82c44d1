/*
 * Update search filter that accepts a feature only when the Eclipse update validator reports no
 * problem with installing it. Each call builds a standalone install operation for the feature,
 * validates it as the only pending change and logs why a feature was rejected. The reference
 * overload first resolves the full feature and then delegates.
 */
package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.update.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchFilter;

/**
 * 
 * A Filter object to control the feature search: accepts a feature only if
 * its pending install operation passes validation.
 * 
 * 
 */
public class ClientVersionFilter implements
		org.eclipse.update.search.IUpdateSearchFilter {
	// The logger for this class
	private static final Logger logger = Logger
			.getLogger(ClientVersionFilter.class.getName());


	/**
	 * Constructor.
	 * 
	 */
	public ClientVersionFilter() {
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.update.search.IUpdateSearchFilter#accept(org.eclipse.update
	 * .core.IFeature)
	 */
	public boolean accept(IFeature fever) {
		boolean ret = false;

		if (logger.isLoggable(Level.FINE)) {
			String feinfo = PluginMngmntUtils.getIdAndVersion(fever);
			String msg = NLS.bind(LogMessages.validatingFeatureAcceptability, feinfo);
			logger.fine(msg);
		}

		try {

			// Only the feature is supplied; every other argument is null.
			IInstallFeatureOperation install = OperationsManager.getOperationFactory().createInstallOperation(null,
					fever, null, null, null);

			IStatus stat = OperationsManager.getValidator().validatePendingChanges(
					new IInstallFeatureOperation[] { install });
			// A null status counts as acceptance; otherwise only an OK status does.
			if (stat == null) {
				ret = true;
			} else {
				ret = stat.isOK();
				if (!ret) {
					// The rejection reason taken from the status goes into the INFO log together
					// with the feature's id and version.
					String msg = PluginMngmntUtils.getStatusMessage(stat);
					msg = NLS.bind(LogMessages.rejectingFeature, PluginMngmntUtils.getIdAndVersion(fever), msg);
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO, msg);
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				String msg = NLS.bind(LogMessages.isFeatureAccepted, PluginMngmntUtils.getIdAndVersion(fever), String.valueOf(ret));
				logger.fine(msg);
			}

		}

		catch (Exception e) {
			// Any exception is logged at WARNING and the method returns whatever ret held, which
			// is false if the failure came before the status was read.
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "", e);
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("accept: end");
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.update.search.IUpdateSearchFilter#accept(org.eclipse.update
	 * .core.IFeatureReference)
	 */
	public boolean accept(IFeatureReference featureReference) {
		// If the feature cannot be fetched, null is passed on to accept(IFeature).
		IFeature fever = getFeature(featureReference);
		return accept(fever);
	}

	private IFeature getFeature(IFeatureReference resource) {
		IFeature ret = null;
		// A NullProgressMonitor gives the fetch a monitor that reports nowhere.
		NullProgressMonitor monitor = new NullProgressMonitor();

		try {
			ret = resource.getFeature(monitor);
		} catch (CoreException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		return ret;
	}

}
