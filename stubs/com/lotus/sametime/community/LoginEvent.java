package com.lotus.sametime.community;

import java.util.EventObject;

/**
 * Stand-in for the community toolkit's login event. Reason 0 is a sign-in or a sign-out asked for
 * by the user; CommunityServer names the others.
 */
public class LoginEvent extends EventObject {
    private final Login _login;
    private final int _reason;

    LoginEvent(CommunityService source, Login login, int reason) {
        super(source);
        _login = login;
        _reason = reason;
    }

    public Login getLogin() {
        return _login;
    }

    public int getReason() {
        return _reason;
    }
}
