package com.ibm.collaboration.realtime.people;

import java.beans.PropertyChangeListener;

/**
 * The client's own view of a person: its changes reach property change listeners.
 */
public interface PersonInternal extends Person {

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/** The value of the named capability, null when the person does not have it. */
	public String getCapablityValue(String capabilityName);

	/** True for a person that is only a telephone number, not a community user. */
	public boolean isTelephoneNumber();
}
