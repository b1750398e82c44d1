/* Stand-in for the client platform's tool bar contribution of an action: the JFace one. */
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;

public class SActionContributionItem extends ActionContributionItem {

	public SActionContributionItem(IAction action) {
		super(action);
	}
}
