package com.lotus.sametime.token;

/** Stand-in for the community toolkit's token: a login name and the token the server issued for it. */
public class Token {
    private final String _loginName;
    private final String _token;

    Token(String loginName, String token) {
        _loginName = loginName;
        _token = token;
    }

    public String getLoginName() {
        return _loginName;
    }

    public String getTokenString() {
        return _token;
    }
}
