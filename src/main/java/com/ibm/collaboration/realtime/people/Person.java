/*
 * Declares what the client needs of a community person: identity, names, a numeric status,
 * directory, location and capability data, and property change listeners that hear about its
 * changes.
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

import java.beans.PropertyChangeListener;

/**
 * A person of a community, as the client shows, watches and calls them.
 */
public interface Person {

	/** The person's unique id: contact id and community together. */
	public String getId();

	public String getContactId();

	public String getCommunityId();

	public String getName();

	public String getDisplayName();

	/** The status number (see PeopleUtil.convertFromRtcStatus); 0 is offline. */
	public int getStatus();

	/** True for a contact outside the community, such as a bare telephone number. */
	public boolean isExternal();

	public DirectoryInfo getDirectoryInfo();

	public Location getLocationInfo();

	public CapabilitiesList getCapabilitiesList();

	/**
	 * In PersonImpl, the events fired to these listeners are named "status" and "displayName".
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/** Tells the listeners the status again, so that they show it anew. */
	public void refreshStatus();
}
