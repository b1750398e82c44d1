package com.lotus.sametime.capability;

import com.lotus.sametime.core.types.STUser;

import java.util.EventObject;

/** Stand-in for the community toolkit's capability event. */
public class CapabilityEvent extends EventObject {
    private final int _id;
    private final STUser _user;
    private final byte[] _value;

    CapabilityEvent(CapabilityService source, int id, STUser user, byte[] value) {
        super(source);
        _id = id;
        _user = user;
        _value = value;
    }

    public int getCapabilityId() {
        return _id;
    }

    public STUser getSTUser() {
        return _user;
    }

    public byte[] getValue() {
        return _value;
    }

    /** One value per login of the user; none once the capability was removed. */
    public Capability[] getCapabilities() {
        return _value == null ? new Capability[0] : new Capability[] { new Capability(_user.getId(), _value) };
    }
}
