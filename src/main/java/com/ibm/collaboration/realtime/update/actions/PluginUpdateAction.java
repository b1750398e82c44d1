package com.ibm.collaboration.realtime.update.actions;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>
 * A base class with common functionality used by the plugins updater actions.
 * </p>
 * 
 */
public abstract class PluginUpdateAction implements
		IWorkbenchWindowActionDelegate, IActionDelegate2 {
	
	/** The System Log */
	static final Logger logger = Logger.getLogger(PluginUpdateAction.class.getName());

	private MessageEventMgr msgEventMgr;
	private IAction proxyAction;
	private CommunityAdapter communityAdapter;
	
	/**
	 * Values of the "state" property, compared ignoring case. Any other state leaves enablement to
	 * the policy.
	 */
	public static final String PROVISIONING_IN_PROGRESS = "inProgress";
	public static final String PROVISIONING_COMPLETED = "completed";
	
	/**
	 * These start false and are set by policy change events; isEnabled also seeds
	 * them from the cached policies.
	 */
	private boolean isEntry;
	private boolean allowPluginUpdates;
	
	/**
	 * Unused; the action is set up in init(IAction).
	 * 
	 * @param window
	 *            The active Workbench window
	 */
	public void init(IWorkbenchWindow window) {
		// unused
	}

	/**
	 * Called when this action is disposed.
	 */
	public void dispose() {
		// Undoes the two registrations from initMessageEventMgr and the login listener added in
		// init.
		MessageProcessor.getInstance().deRegisterEventListener(
				MessageEventConstants.PolicyChanged, msgEventMgr);
		MessageProcessor.getInstance().deRegisterEventListener(
				MessageEventConstants.UpdateProvisioningProgress, msgEventMgr);
		
		// Remove as an event listener
        ((Community)CommunityUtil.getDefaultCommunity()).removeListener(communityAdapter);

	}

	/**
	 * We ignore selection changes from the eclipse workbench, we don't
	 * participate in that.
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		//  this method is ignored but is needed since we implement
		//  an IActionDelegate.
	}

	/**
	 * Initialize this action for later use.
	 * 
	 * @param proxyAction
	 *            The "new" action to be used.
	 */
	public void init(IAction proxyAction) {
		this.initMessageEventMgr();
		this.proxyAction = proxyAction;
		// The initial state comes from PolicyCache. Later changes come only through the message
		// and login listeners.
		this.proxyAction.setEnabled(isEnabled());
	
        this.communityAdapter = new CommunityAdapter();
        ((Community)CommunityUtil.getDefaultCommunity()).addListener(communityAdapter);		
	}

	/**
	 * Return if we should enable the plugins updater action.
	 * 
	 * The action is enabled *IF* we are logged in to our default community,
	 * the branding is not "entry" and your community policies have
	 * "AllowUserPluginUpdates" set to true.
	 * 
	 * @return whether the action is enabled
	 */
	private boolean isEnabled() {
		// "entry" branding, in any letter case, wins over AllowUserPluginUpdates. A missing policy
		// or not being logged in leaves the action disabled.
		boolean retVal = false;

		if (CommunityUtil.isDefaultCommunityLoggedIn()) {

			/*
			 * Entry branding should never see the Plugin Updater, for entry we
			 * should always check the branding policy attributes not 
			 * the admin policy interface. Only standard branding should
			 * ever see the plugin updater options.
			 */
			boolean entryBranding = false;
			Policy b = PolicyCache.getInstance().getDefaultCommunityPolicy(
					"BrandingInfo", (byte) 1, false);
			if (b != null) {
				String type = (String) b.getAttrValue();
				if (type != null && type.compareToIgnoreCase("entry") == 0) {
					entryBranding = true;
				}
			}
			isEntry = entryBranding;
			if (entryBranding) {
				retVal = false;
			} else {			
				Policy p = PolicyCache
						.getInstance()
						.getDefaultCommunityPolicy(
								"AllowUserPluginUpdates",
								(byte) 2, false);
				if (p != null) {
					retVal = (Boolean) p.getAttrValue();
					allowPluginUpdates = retVal;
				}
			}
		}
		
		return retVal;
	}

	private void initMessageEventMgr() {
		msgEventMgr = new MessageEventMgr();
		MessageProcessor.getInstance().registerEventListener(
				MessageEventConstants.PolicyChanged, msgEventMgr);
		MessageProcessor.getInstance().registerEventListener(
				MessageEventConstants.UpdateProvisioningProgress, msgEventMgr);
	}
	
	/**
	 * Events for other communities are ignored. Each key updates its own cached flag and
	 * recomputes enablement from both flags.
	 */
	private void handlePolicyChanged(MessageEvent event) {
		String connectionUID = (String) event.getProperty("connectionUID");

		if (CommunityUtil.isDefaultCommunity(connectionUID)) {

			String policyKey = (String) event.getProperty("policyKey");

			if ("BrandingInfo".equals(policyKey)) {
				String type = (String) event.getProperty("policyValue");
				boolean enabled = false;

				if (type.compareToIgnoreCase("entry") == 0) {
					isEntry = true;
					enabled = false;
				} else {
					isEntry = false;
					enabled = allowPluginUpdates;
				}

				proxyAction.setEnabled(enabled);

			}

			if ("AllowUserPluginUpdates".equals(policyKey)) {
				Boolean allowValue = (Boolean) event.getProperty("policyValue");
				boolean enabled = false;

				if (allowValue == false) {
					allowPluginUpdates = false;
					enabled = false;
				} else {
					allowPluginUpdates = true;
					enabled = !isEntry;
				}

				proxyAction.setEnabled(enabled);

			}
		}
	}
	
	/**
	 * Disabled while the state is inProgress. Any other state enables the action only as far as
	 * login and policy allow.
	 */
	private void handleProvisioningProgress(MessageEvent event) {
		String state = (String) event.getProperty("state");
		boolean enabled = isEnabled(); 
		if (state.equalsIgnoreCase(PROVISIONING_IN_PROGRESS)) {
			enabled = false;
		}
		else if (state.equalsIgnoreCase(PROVISIONING_COMPLETED)) {
			enabled = isEnabled();
		}
		
		proxyAction.setEnabled(enabled);		
	}
	
	/**
	 * Internal class used to catch policy change and provisioning progress
	 * notifications.
	 */
	private class MessageEventMgr extends MessageEventAdapter {

		/**
		 * One event can match both types; true means at least one handler ran.
		 */
		public boolean handleMessageEvent(MessageEvent event) {

			boolean handled = false;

			if (event.matches(MessageEventConstants.PolicyChanged)) {
			    handlePolicyChanged(event);
				handled = true;
			}

			if (event.matches(MessageEventConstants.UpdateProvisioningProgress)) {
				handleProvisioningProgress(event);
				handled = true;
			}
						
			return handled;
		}
	}
	
	/**
	 * Internal class used to listen for CommunityLoginEvents and more
	 * specifically when we go to the logged out state.
	 */
	private class CommunityAdapter extends CommunityListenerAdapter {

		/**
		 * Only a logout of the default community disables the action; a later login does not
		 * re-enable it here.
		 */
		public void handleCommunityLoginEvent(CommunityLoginEvent event) {
            if( CommunityUtil.isDefaultCommunity( event.getCommunityId() ) ) {				
			    // logged out
			    if( 2 == event.getType() ) {
				  proxyAction.setEnabled(false);
			    }
			}
		}
	}
}
