package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This action handles creating group voice chats with Buddy Lists.
 */
public class TelephonyBuddyListDelegate extends BaseTelephonyBuddyListDelegate {

	/**
	 * The instance set as the toolbar action
	 */
	private static TelephonyBuddyListDelegate toolBarInstance;

	private TelephonyMenuCreator menuCreator = new TelephonyMenuCreator();
	
	/**
	 * Only a change to the "telephony" capability triggers a recheck. A null name is ignored
	 * because equals is called on the literal.
	 */
	protected void handleCapabilityChanged(MessageEvent messageEvent) {
		String capabilityName = (String)messageEvent.getProperty("capabilityName"); //$NON-NLS-1$
		//Recheck action state if telephony capability enablement changes
		if ("telephony".equals(capabilityName)) {
			checkActionSate();
		}
	}

	/**
	 * Only type 1 registers as the toolbar instance and gets the menu creator. Other instances
	 * open the invite dialog directly when run.
	 */
	public void init(int type) {
		super.init(type);
		// type 1 is the toolbar action
		if (1 == type) {
			setToolBarInstance(this);
			setMenuCreator(menuCreator);
		}
	}

	/**
	 * @param toolBarInstance 
	 * 		  The toolBarInstance to set.
	 */
	private static void setToolBarInstance(TelephonyBuddyListDelegate toolBarInstance) {
		TelephonyBuddyListDelegate.toolBarInstance = toolBarInstance;
	}

	public boolean isVisible() {
		// Voice chat alone does not make the action visible; telephony must be allowed.
		if (TelephonyUIPlugin.isHideTelephonyUI() || !CommunityAdapter.isAllowTelephony()) {
			return false;
		}
		return true;
	}

	/**
	 * @return 
	 * 		   Returns the real action ID
	 */
	public String getId() {
		return super.getId();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.ui.actions.BaseTelephonyBuddyListDelegate#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		ImageDescriptor descr = null;
		if (isToolBarAction()) {
			descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/Click_to_Call_18x18.png"); //$NON-NLS-1$
		} else {
			descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/createInvite.png"); // $NON-NLS-1$
		}

		if (SwtUtils.usingHighContrast()) {
			descr = SwtUtils.getScaledImageDescriptor(descr);
		}
		
		return descr;
	}
	
	/**
	 * When run invokes the phone audio chat dialog 
	 * when invoked from right click BuddyList otherwise opens the menu
	 */
	public void run() {
		// From a buddy list context menu the invite dialog opens for the selected persons, with
		// false passed. The toolbar variant shows the call-options menu instead.
		if (!isToolBarAction()) { 
			TelephonyUtil.openTelephonyInviteDialog(getPersons(), false);
		} else {
			Rectangle toolBarBounds = getToolItemBounds();
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Menu menu = menuCreator.getMenu(shell, isToolBarAction(), getPersons());
			
			if (toolBarBounds != null && menu != null) {
				menu.setLocation(toolBarBounds.x, toolBarBounds.y + toolBarBounds.height);
				menu.setVisible(true);
			}
		}
	}

	
	
	/**
	 * @return Returns the toolBarInstance.
	 */
	public static TelephonyBuddyListDelegate getToolBarInstance() {
		return toolBarInstance;
	}

	/**
	 * @see com.ibm.collaboration.realtime.telephony.ui.actions.BaseTelephonyBuddyListDelegate#getToolTipText()
	 */
	public String getToolTipText() {
		return Messages.call_opts;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.ui.actions.BaseTelephonyBuddyListDelegate#isEnabled()
	 */
	public boolean isEnabled() {
		// The IM service is required only outside the toolbar. The toolbar action is enabled
		// whenever voice chat or telephony is allowed.
		if (!isToolBarAction() && !CommunityAdapter.isImServiceAvailable()) {
			return false; 
		}

		if (CommunityAdapter.isAllowVoiceChat() || CommunityAdapter.isAllowTelephony()){
			return true;
		}	
		
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.ui.actions.BaseTelephonyBuddyListDelegate#isEnabledForToolBar(java.util.List)
	 */
	public boolean isEnabledForToolBar(List selectedPersons) {
		// The selection is not consulted, so an empty selection still leaves the toolbar action
		// enabled.
		if (!CommunityAdapter.isAllowVoiceChat() && !CommunityAdapter.isAllowTelephony()) {
			return false;
		}

		return true;
	}

}
