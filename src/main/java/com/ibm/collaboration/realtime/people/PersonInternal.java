/*
 * Extends Person with the writable side used inside the client: capability queries, per-person
 * data kept by plug-ins, and setters for display name, directory info and the telephone-number
 * flag.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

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

	/** True when the person has the named capability with a value other than "false". */
	public boolean isCapabilitySupported(String capabilityName);

	/** A value the plug-ins keep on the person under the key, null when none is kept. */
	public Object getData(String key);

	/**
	 * In PersonImpl, a null value removes the key.
	 */
	public void setData(String key, Object value);

	public void setDisplayName(String displayName);

	public void setDirectoryInfo(DirectoryInfo directoryInfo);

	/**
	 * In PersonImpl, isTelephoneNumber can still be true when this flag is false, because the
	 * contact id itself is checked too.
	 */
	public void setIsTelephoneNumber(boolean isTelephoneNumber);
}
