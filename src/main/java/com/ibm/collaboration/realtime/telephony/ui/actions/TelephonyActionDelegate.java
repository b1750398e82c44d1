/*
 * Forwards a live-name workbench action to the person action registered under the telephony person
 * action id, and fetches that action again on every use. Each selection change hands the selected
 * persons to the person action and copies its enabled state onto the workbench action. The
 * workbench action stays disabled until the service hub is initialized. Either init overload
 * records this delegate in a static field, so getInstance returns the one initialized last.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.people.actions.PersonAction;
import com.ibm.collaboration.realtime.people.internal.PeopleInternalUtil;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameActionDelegate;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate that forwards to the telephony person action.
 */
public class TelephonyActionDelegate  extends LiveNameActionDelegate 
	implements IActionDelegate2, IWorkbenchWindowActionDelegate {
	
	/**
	 * Equal to this class's fully qualified name.
	 */
	public final static String LIVENAME_ACTION_ID = "com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyActionDelegate"; //$NON-NLS-1$

	private PersonAction		chatAction;
	
	private static TelephonyActionDelegate instance;
	
	public void run(IAction action) {
		PersonAction action2 = getChatAction();
		// Runs with whatever persons the last selectionChanged set on the person action.
		action2.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		if (ServiceHub.isInitialized()) {
		    PersonAction action2 = getChatAction();
		    action2.setPersons(getSelectedPersons());
		    action.setEnabled(action2.isEnabled());
		} else {
		    action.setEnabled(false);
		}
	}

	public void init(IAction action) {
		setInstance(this);
	}

	
	public void init(IWorkbenchWindow window) {
		setInstance(this);
	}

	private static void setInstance(TelephonyActionDelegate instance) {
		TelephonyActionDelegate.instance = instance;
	}

	public void dispose() {
	}

	public void runWithEvent(IAction action, Event event) {
		run(action);
	}


	public PersonAction getChatAction() {
		// The lookup runs on every call and overwrites the field, so the field only holds the
		// latest result.
		chatAction = PeopleInternalUtil.getPersonAction("com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyPersonAction");
	    return(chatAction);
	}
	
	public static TelephonyActionDelegate getInstance() {
		return instance;
	}
}
