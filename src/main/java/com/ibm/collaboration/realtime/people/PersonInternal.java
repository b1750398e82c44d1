package com.ibm.collaboration.realtime.people;

import java.beans.PropertyChangeListener;

/**
 * The client's own view of a person: its changes reach property change listeners.
 */
public interface PersonInternal extends Person {

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
}
