/*
 * Holds the text of the update component's log messages as public static String fields, filled in
 * once when the class is first loaded. The static block at the end passes the bundle name and this
 * class to NLS.initializeMessages, which matches each field name against a key in the properties
 * bundle and assigns the localized text. Callers read a field and usually format it with NLS.bind,
 * filling {0}, {1} and so on; ClientVersionFilter does this with rejectingFeature, passing the
 * feature's id and version and the rejection reason. The class is never instantiated and serves
 * only as a holder for the strings.
 */
package com.ibm.collaboration.realtime.update.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Provides the update log messages.
 *
 */
public class LogMessages extends NLS {
	/**
	 * Base name of the properties bundle, resolved as logmessages.properties in this package plus
	 * any locale-suffixed variants; changing it means moving or renaming the properties files to
	 * match.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.update.strings.logmessages"; //$NON-NLS-1$

	/**
	 * Private so the class is used only through its static fields.
	 */
	private LogMessages() {

	}

	/**
	 * Each field name doubles as its lookup key, so renaming a field without renaming its key in
	 * the properties file leaves that message unresolved; NLS then assigns a missing-message
	 * placeholder rather than leaving the field null. The fields must stay public, static and
	 * non-final for NLS to be able to write to them.
	 */
	public static String opSysDoesNotMatch;
	public static String opSysMatches;
	public static String exCheckingProvManifest;
	public static String loadingLocalManFile;
	public static String loadingManUpdates;
	public static String manUpdateAlreadyApplied;
	public static String processingManUpdate;
	public static String manStatusIsNow;
	public static String deletingSitePkg;
	public static String deletingLocalUpdateSite;
	public static String failedToDownloadPkg;
	public static String localUpdatePkgIsInvalid;
	public static String localPkgAlreadyExists;
	public static String exceededMaxDownloadAttempts;
	public static String reprocessingManUpdate;
	public static String runningManifestTypoFixup;
	public static String validatingUpdateSitePkg;
	public static String sleepingForXMins;
	public static String downloadingSitePkgTo;
	public static String unzippingSitePkgTo;
	public static String updateSiteListVal;
	public static String updateSiteListAlreadyContains;
	public static String updateSiteListDoesntContain;
	public static String updatingUpdateSiteList;
	public static String remoteManUrlIsValid;
	public static String remoteSitePkgUrlIsValid;
	public static String loadedRemoteManUpdate;
	public static String mergingRemoteManUpdate;
	public static String savingManUpdates;
	public static String exSavingLocalManUpdates;
	public static String cantWriteToRcp;
	public static String urlDoesntExist;
	public static String invalidMatchRule;
	public static String coreBundleVersionInfo;
	public static String coreBundleVersionMatches;
	public static String coreBundleVersionDoesntMatch;
	public static String coreBundleVersionNotSpecified;
	public static String exUpdatingRcpInstallProps;
	public static String skippingUnzip;
	public static String cannotOpenRemoteUpdateSitePkg;
	public static String skippingInvalidManifestUpdate;
	public static String checkingForUpdateSitePkgDeletions;
	public static String checksumDidntMatch;
	public static String creatingInstallOp;
	public static String exGettingUpdateSitePkgChecksum;
	public static String exLoadingManUpdates;
	public static String exProcessingManUpdate;
	public static String manifestUrlIsInvalid;
	public static String noManUpdatesFound;
	public static String pkgIsCorrupt;
	public static String runningUpdateJob;
	public static String successMergingManUpdate;
	public static String updateSitePkgChecksumDoesntMatch;
	public static String updateSitePkgChecksumIsValid;
	public static String updateSitePkgIsCorrupt;
	public static String updateSiteUrl;
	public static String validatingFeatureAcceptability;
	public static String rejectingFeature;
	public static String isFeatureAccepted;
	public static String err_exceptionDownloadingUpdates;
	public static String newAdminUpdatesBeforeFiltering;
	public static String info_foundNewAdminUpdates;
	public static String noNewAdminPushUpdatesFound;
	/**
	 * Names such as ServiceListener_0 and UpdateJobChangeAdapter_3 are keys like any other and
	 * must match the properties file exactly, character for character.
	 */
	public static String ServiceListener_0;
	public static String ServiceListener_1;
	public static String reschedulingAdminUpdateJob;


	public static String notReschedulingAdminUpdateJob;

	public static String UpdateJobChangeAdapter_3;

	public static String runningOptionalUpdateJob;
	public static String runningOptionalUpdateJobFromToolsMenu;
	public static String runningOptionalUpdateStartupJob;
	public static String optionalUpdateSitesFilteredList;
	public static String optionalUpdateSitesSetPref;
	public static String info_problemDecodingSites;
	public static String info_problemPerformingUpdateSearch;
	public static String foundOptionalUpdates;
	public static String noOptionalUpdatesFound;

	public static String runningBaseUpdateJob;

	public static String updateSitesPolicyList;


	public static String updateSitesPrefList;

	public static String foundUpdates;

	public static String noUpdatesFound;

	public static String foundUpdate;

	public static String preparingProvisioningRequest;

	public static String pluginCustomizationNotFound;
	public static String locatedPluginCustomization;
	public static String pluginCustUpdateNotNeeded;
	public static String pluginCustUpdateNeeded;
	public static String exLoadingPluginCustomizationUpdates;
	public static String exUpdatingPluginCustomization;
	public static String pluginCustUpdateResults;
	public static String runningPluginCustJob;

	public static String runningProvisioningManifestJob;
	public static String exLoadingManifest;


	/**
	 * The first access to any field triggers class initialization, which loads the whole bundle
	 * before the value is returned, so every message is available from the first log call onward.
	 */
	public static String receivedForceUpdateSignal;
	public static String ignoringForceUpdateSignal;
	public static String ignoringForceUpdateSignal2;
	public static String cancelingUpdateJob;
	public static String schedulingForcedUpdateJob;
	public static String jobHasUpdates;


	public static String noUpdateSitesAdminUpdateJob;
	public static String noUpdateSitesOptionalUpdateJob;
	public static String updateJobReceivedPolicyValue;
	public static String noUpdateSitesReceived;

	public static String remindRestart;
	public static String remindRestartAgain;
	public static String restartWithoutPrompt;
	public static String featureDidNotMatchUninstallVersion;


	/**
	 * Each field holds only the unformatted pattern; where a message takes arguments, the caller
	 * supplies them when it logs, and the number of placeholders in the properties text must match
	 * what the callers pass.
	 */
	public static String warn_provisioningNotOk;
	public static String autoUpdateProceedingDespiteProvError;
	public static String autoUpdateHaltingForProvError;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

}
