/*
 * Collects the PersonGroup elements of a structured selection on top of the persons its base class
 * gathers, so an action subclass can read both after each selection change.
 */
package com.ibm.collaboration.realtime.people.internal.livenames;

import com.ibm.collaboration.realtime.presence.person.PersonGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Base of the action delegates on groups: keeps the groups and the persons of the current
 * selection.
 */
public abstract class GroupActionDelegate extends LiveNameActionDelegate {

	private PersonGroup[] _selectedGroups;

	public void selectionChanged(IAction action, ISelection selection) {
		// The base class runs first, so the persons of the same selection are kept alongside the
		// groups.
		super.selectionChanged(action, selection);
		List<PersonGroup> groups = new ArrayList<PersonGroup>();
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object element = it.next();
				if (element instanceof PersonGroup) {
					groups.add((PersonGroup) element);
				}
			}
		}
		// An empty result becomes null rather than an empty array, unlike the persons, so callers
		// must check for null.
		_selectedGroups = groups.isEmpty() ? null : groups.toArray(new PersonGroup[0]);
	}

	/** The groups of the current selection, null when it has none. */
	public PersonGroup[] getSelectedGroups() {
		return _selectedGroups;
	}
}
