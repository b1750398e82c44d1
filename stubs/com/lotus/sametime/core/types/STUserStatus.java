package com.lotus.sametime.core.types;

/**
 * Stand-in for the community toolkit's user status: a status type and a description. Type 0 is
 * offline; the server gives a fresh login type 1 until the client sets its own.
 */
public class STUserStatus {
    private final short _statusType;
    private final String _description;

    public STUserStatus(short statusType, String description) {
        _statusType = statusType;
        _description = description;
    }

    public short getStatusType() {
        return _statusType;
    }

    public String getDescription() {
        return _description;
    }
}
