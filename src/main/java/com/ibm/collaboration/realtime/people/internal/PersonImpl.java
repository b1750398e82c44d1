package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;

/**
 * A person known by contact id in a community. The name is the contact id until told otherwise;
 * directory and location info are filled by whoever learns them.
 */
public class PersonImpl implements Person {
    private final String _contactId;
    private final String _communityId;
    private final DirectoryInfo _directoryInfo = new DirectoryInfo();
    private final Location _location = new Location();
    private final CapabilitiesList _capabilities = new CapabilitiesList();
    private final String _displayName;


    public PersonImpl(String contactId, String communityId) {
        _contactId = contactId;
        _communityId = communityId;
        _displayName = contactId;
    }
    public String getContactId() { return _contactId; }
    public String getCommunityId() { return _communityId; }
    public String getName() { return _contactId; }
    public String getDisplayName() { return _displayName; }
    public int getStatus() { return 0; }
    /** External persons have no community. */
    public boolean isExternal() { return _communityId == null; }
    public DirectoryInfo getDirectoryInfo() { return _directoryInfo; }
    public Location getLocationInfo() { return _location; }
    public CapabilitiesList getCapabilitiesList() { return _capabilities; }
    public String toString() { return _contactId + "@" + _communityId; }
}
