package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.update.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Checks to see if the user has policy permission to install/update plugins
 *
 */
public class UserPolicyUtil {

	/**
	 * Returns true if the user can install plugins
	 * @param showError displays an error message if the user does not have policy permission 
	 */
	public static boolean canUserInstallPlugins(boolean showError) {
		// Installing is governed by the same AllowUserPluginUpdates policy that
		// canUserManagePlugis reads.
		boolean canInstall = checkIfPolicyIsSetToTrue("AllowUserPluginUpdates", false); //$NON-NLS-1$
		if(!canInstall && showError) {
			// The error dialog is queued on the UI thread, so this returns without waiting for the
			// user to close it.
			DisplayLoop.getDisplay().asyncExec(new Runnable() {

				public void run() {
					MessageDialog.openError(DisplayLoop.getDisplay().getActiveShell(), Messages.pluginInstallationHeader, Messages.noPermissionToInstallPlugins); 
				}
			});
		}
		return canInstall;
	}
	
	/**
	 * Fetches and checks if the policy is set to true
	 * @param policyName
	 * @param defaultValue
	 * @return true if the policy of this name exists and its value is true, false if it is not set
	 */
	private static boolean checkIfPolicyIsSetToTrue(String policyName, boolean defaultValue) {
		// Looked up for the default community only; an absent policy counts as no permission.
		Policy policy = PolicyCache.getInstance().getPolicy(CommunityUtil.getDefaultCommunity().getId(), policyName);
		if(policy!=null) {
			// The attribute value must be a Boolean, otherwise the cast throws.
			return ((Boolean)policy.getAttrValue() ).booleanValue();
		}
		return false;
	}

	/**
	 * Returns true if the user can manage his plugins
	 */
	public static boolean canUserManagePlugis() {
		return checkIfPolicyIsSetToTrue("AllowUserPluginUpdates", false); //$NON-NLS-1$
	}

}
