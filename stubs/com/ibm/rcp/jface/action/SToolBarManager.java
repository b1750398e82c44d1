/*
 * Stand-in for the client platform's tool bar manager over its skinnable tool bar: the JFace
 * tool bar manager, whose actions are held in SActionContributionItems.
 */
package com.ibm.rcp.jface.action;

import com.ibm.rcp.swt.swidgets.SToolBar;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class SToolBarManager extends ToolBarManager {

	public SToolBarManager(SToolBar toolBar) {
		super(toolBar);
	}

	/** Fills the tool bar (made in the parent when there is none yet) and returns it. */
	public ToolBar createControl2(Composite parent) {
		return createControl(parent);
	}

	public ToolBar getControl2() {
		return getControl();
	}

	public void add(IAction action) {
		add(new SActionContributionItem(action));
	}

	public void appendToGroup(String groupName, IAction action) {
		appendToGroup(groupName, new SActionContributionItem(action));
	}

	public void prependToGroup(String groupName, IAction action) {
		prependToGroup(groupName, new SActionContributionItem(action));
	}

	public void insertBefore(String id, IAction action) {
		insertBefore(id, new SActionContributionItem(action));
	}

	public void insertAfter(String id, IAction action) {
		insertAfter(id, new SActionContributionItem(action));
	}
}
