package com.ibm.collaboration.realtime.people.internal.livenames;

import com.ibm.collaboration.realtime.livenames.PersonSelection;
import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;

/**
 * Base of the action delegates on live names: keeps the persons of the current selection
 * (persons, person selections, or what adapts to a person).
 */
public abstract class LiveNameActionDelegate implements IActionDelegate {

	private Person[] _selectedPersons = new Person[0];

	public void selectionChanged(IAction action, ISelection selection) {
		List<Person> persons = new ArrayList<Person>();
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Person person = toPerson(it.next());
				if (person != null) {
					persons.add(person);
				}
			}
		}
		_selectedPersons = persons.toArray(new Person[0]);
	}

	/** The persons of the current selection, an empty array when it has none. */
	public Person[] getSelectedPersons() {
		return _selectedPersons;
	}

	static Person toPerson(Object element) {
		if (element instanceof Person) {
			return (Person) element;
		}
		if (element instanceof PersonSelection) {
			return ((PersonSelection) element).getPerson();
		}
		if (element instanceof IAdaptable) {
			return ((IAdaptable) element).getAdapter(Person.class);
		}
		return null;
	}
}
