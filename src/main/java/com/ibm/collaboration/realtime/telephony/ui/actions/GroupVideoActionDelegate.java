/*
 * Runs a video action for the groups and persons selected in a buddy list, using a group action
 * found once by its id and then cached. Selection changes push the selected groups into that
 * action and copy its enabled state to the menu action.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.people.actions.GroupAction;
import com.ibm.collaboration.realtime.people.internal.GroupUtil;
import com.ibm.collaboration.realtime.people.internal.livenames.GroupActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class GroupVideoActionDelegate extends GroupActionDelegate
{
	private GroupAction groupAction;
	
	public void run(IAction action) {
		GroupAction groupAction = getGroupAction();
		
		groupAction.setGroups(getSelectedGroups());
		groupAction.setPersons(getSelectedPersons());
		groupAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		GroupAction groupAction = getGroupAction();
		// With no groups selected or no action found, the enabled state is left as it was.
		if ( getSelectedGroups() != null && groupAction != null )
		{
			groupAction.setGroups(getSelectedGroups());
			action.setEnabled(groupAction.isEnabled());
		}
	}
	
	private synchronized GroupAction getGroupAction()
	{
		// Synchronized, so concurrent first calls look up and store a single instance.
		if ( groupAction == null ) {
			groupAction = GroupUtil.getGroupAction("com.ibm.collaboration.realtime.telephony.ui.actions.VideoGroupAction");
		}
		return groupAction;
	}
}
