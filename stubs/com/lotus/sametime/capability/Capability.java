package com.lotus.sametime.capability;

import com.lotus.sametime.core.types.STId;

/** Stand-in for the community toolkit's capability value as one login of a user set it. */
public class Capability {
    private final STId _loginId;
    private final byte[] _value;

    Capability(STId loginId, byte[] value) {
        _loginId = loginId;
        _value = value;
    }

    public STId getLoginId() {
        return _loginId;
    }

    public byte[] getValue() {
        return _value;
    }
}
