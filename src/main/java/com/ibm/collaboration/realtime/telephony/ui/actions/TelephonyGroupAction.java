/*
 * Starts an audio call with a group's online members. The action is shown only when the telephony
 * UI is not hidden and voice chat or telephony is allowed.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import org.eclipse.jface.resource.ImageDescriptor;

public class TelephonyGroupAction extends CallGroupAction {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Only online persons are passed to the call, while isEnabled validates the whole group
		// through getAllPersons.
		TelephonyUtil.startAudioCall(getOnlinePersons());
	}
 
	public boolean isVisible() {
		if (TelephonyUIPlugin.isHideTelephonyUI()) {
			return false;
		}
		boolean allowVoiceChat = CommunityAdapter.isAllowVoiceChat();
		boolean call = CommunityAdapter.isAllowTelephony();
		// Hidden only when both voice chat and telephony are disallowed; either one alone keeps
		// the action visible.
		if (!allowVoiceChat && !call) {
			return false;
		}
		
		return true;
	}

	public boolean isEnabled() {
		return TelephonyUtil.isValidAudioCallSelection(getAllPersons());
	}

	public String getText() {
		return Messages.create_voice_chat_with_group;
	}

	public ImageDescriptor getImageDescriptor() {
		ImageDescriptor descr = null;
		descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/Click_to_Call_18x18.png");
		// High contrast mode swaps in a scaled descriptor.
		if (SwtUtils.usingHighContrast()) {
			descr = SwtUtils.getScaledImageDescriptor(descr);
		}
		
		return descr;
	}
 
}
