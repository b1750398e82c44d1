package com.lotus.sametime.token;

import java.util.EventObject;

/** Stand-in for the community toolkit's token event: the token generated, or null on failure. */
public class TokenEvent extends EventObject {
    private final Token _token;

    TokenEvent(TokenService source, Token token) {
        super(source);
        _token = token;
    }

    public Token getToken() {
        return _token;
    }
}
