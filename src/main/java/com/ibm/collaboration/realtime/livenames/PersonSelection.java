/*
 * Because it extends IAdaptable, a selection can also be adapted to other types through Eclipse's
 * getAdapter mechanism.
 */
package com.ibm.collaboration.realtime.livenames;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.rcp.realtime.livenames.LiveName;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A selected person together with the live name it shows as.
 */
public interface PersonSelection extends IAdaptable {

	public Person getPerson();

	public LiveName getLiveName();
}
