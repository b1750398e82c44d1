package com.lotus.sametime.core.constants;

import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/** Stand-in for the community toolkit's encryption level, sent in invitations as a short. */
public class EncLevel {
    public static final EncLevel ENC_LEVEL_NONE = new EncLevel((short) 0);
    public static final EncLevel ENC_LEVEL_RC2_40 = new EncLevel((short) 1);

    private final short _level;

    private EncLevel(short level) {
        _level = level;
    }

    public void dump(NdrOutputStream out) throws IOException {
        out.writeShort(_level);
    }
}
