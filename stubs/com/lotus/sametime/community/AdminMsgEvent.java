package com.lotus.sametime.community;

import java.util.EventObject;

/** Stand-in for the community toolkit's administrator message event. */
public class AdminMsgEvent extends EventObject {
    private final String _text;

    AdminMsgEvent(CommunityService source, String text) {
        super(source);
        _text = text;
    }

    public String getText() {
        return _text;
    }
}
