/*
 * Keeps a snapshot of the persons in the active workbench window's selection and uses it to enable
 * the action. init records the type, reads the current selection and subscribes to later changes.
 * Each change rebuilds the person array, and only the tool bar instance re-evaluates its
 * enablement then. Subclasses override isEnabledForToolBar to judge the selected persons.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.imhub.actions.StatusChangeAction;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameActionDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the telephony actions of the contact list: in its tool bar (type 1) or in the context
 * menu of its selection (other types). The action works on the persons selected in the workbench
 * window and, in the tool bar, follows that selection for its enablement.
 */
public abstract class BaseTelephonyBuddyListDelegate extends StatusChangeAction {

	private int _type;
	/**
	 * Starts empty and is replaced, never changed in place, so an array returned by getPersons
	 * does not change under its caller.
	 */
	private Person[] _persons = new Person[0];

	public void init(int type) {
		super.init(type);
		_type = type;
		// Without a running workbench or an active window there is no selection to follow; the
		// persons stay empty and no listener is added.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		if (window != null) {
			setSelection(window.getSelectionService().getSelection());
			window.getSelectionService().addSelectionListener(new ISelectionListener() {
				public void selectionChanged(IWorkbenchPart part, ISelection selection) {
					setSelection(selection);
				}
			});
		}
		checkActionSate();
	}

	/** Whether this is the tool bar instance (type 1). */
	public boolean isToolBarAction() {
		return _type == 1;
	}

	/** The persons of the current selection, an empty array when none is selected. */
	public Person[] getPersons() {
		return _persons;
	}

	/** Whether the tool bar action is enabled for the selected persons; as isEnabled here. */
	protected boolean isEnabledForToolBar(List<Person> selectedPersons) {
		return isEnabled();
	}

	/** Sets the enablement anew: for the selection in the tool bar, else as isEnabled. */
	protected void checkActionSate() {
		// Tool bar instances judge the current persons; menu instances keep the enablement that
		// isEnabled reports.
		setEnabled(isToolBarAction() ? isEnabledForToolBar(Arrays.asList(getPersons())) : isEnabled());
	}

	private void setSelection(ISelection selection) {
		List<Person> persons = new ArrayList<Person>();
		// A selection that is not structured clears the persons; elements that toPerson cannot
		// turn into a person are skipped.
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Person person = LiveNameActionDelegate.toPerson(it.next());
				if (person != null) {
					persons.add(person);
				}
			}
		}
		_persons = persons.toArray(new Person[0]);
		if (isToolBarAction()) {
			checkActionSate();
		}
	}
}
