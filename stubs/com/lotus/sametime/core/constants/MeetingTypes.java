package com.lotus.sametime.core.constants;

import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/** Stand-in for the community toolkit's meeting types: a numeric type sent in invitations. */
public class MeetingTypes {
    public static final MeetingTypes ST_CHAT_MEETING = new MeetingTypes(1);
    public static final MeetingTypes ST_AUDIO_MEETING = new MeetingTypes(2);
    public static final MeetingTypes ST_VIDEO_MEETING = new MeetingTypes(3);
    public static final MeetingTypes ST_SHARE_MEETING = new MeetingTypes(4);
    public static final MeetingTypes ST_COLLABORATION_MEETING = new MeetingTypes(5);
    public static final MeetingTypes ST_AUDIOBRIDGE_MEETING = new MeetingTypes(6);

    private final int _type;

    private MeetingTypes(int type) {
        _type = type;
    }

    public MeetingTypes(NdrInputStream in) throws IOException {
        _type = in.readInt();
    }

    public void dump(NdrOutputStream out) throws IOException {
        out.writeInt(_type);
    }

    public boolean equals(Object o) {
        return o instanceof MeetingTypes && ((MeetingTypes) o)._type == _type;
    }

    public int hashCode() {
        return _type;
    }
}
