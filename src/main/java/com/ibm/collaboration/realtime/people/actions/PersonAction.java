/*
 * A JFace Action that carries the persons it acts on; setPersons(null) stores an empty array, so
 * getPersons never returns null.
 */
package com.ibm.collaboration.realtime.people.actions;

import com.ibm.collaboration.realtime.people.Person;

import org.eclipse.jface.action.Action;

/**
 * An action on persons, contributed to the people plug-in's extension point personActions and
 * found by id (PeopleInternalUtil.getPersonAction). Whoever runs it hands it the persons first.
 */
public abstract class PersonAction extends Action {

	private Person[] _persons = new Person[0];

	public void setPersons(Person[] persons) {
		// A non-null array is stored as given, not copied.
		_persons = persons == null ? new Person[0] : persons;
	}

	public Person[] getPersons() {
		return _persons;
	}

	/** Whether the action is shown at all; it is by default. */
	public boolean isVisible() {
		return true;
	}
}
