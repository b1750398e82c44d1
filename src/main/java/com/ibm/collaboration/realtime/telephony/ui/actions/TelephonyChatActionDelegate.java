/*
 * Bridges a live-name workbench action to the telephony person action. Running it runs that person
 * action, and each selection change passes the selected persons across and mirrors the person
 * action's enabled state. Until the service hub is initialized, the workbench action is simply
 * disabled. Both init overloads store this delegate statically, so getInstance returns whichever
 * was initialized last.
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

public class TelephonyChatActionDelegate extends LiveNameActionDelegate 
	implements IActionDelegate2, IWorkbenchWindowActionDelegate {
	
	private PersonAction		chatAction;
	
	private static TelephonyChatActionDelegate instance;
	
	public void run(IAction action) {
		PersonAction action2 = getChatAction();
		action2.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		if (ServiceHub.isInitialized()) {
		    PersonAction action2 = getChatAction();
		    action2.setPersons(getSelectedPersons());
		    // Enablement comes entirely from the person action once it holds the new persons.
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

	private static void setInstance(TelephonyChatActionDelegate instance) {
		TelephonyChatActionDelegate.instance = instance;
	}

	public void dispose() {
	}

	public void runWithEvent(IAction action, Event event) {
		// Ignores the event and behaves exactly like run.
		run(action);
	}


	public PersonAction getChatAction() {
		// Resolved anew each time; the field just keeps the latest result.
		chatAction = PeopleInternalUtil.getPersonAction("com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyPersonAction");
	    return(chatAction);
	}
	
	public static TelephonyChatActionDelegate getInstance() {
		return instance;
	}
}
