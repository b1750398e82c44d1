package com.lotus.sametime.token;

/** Stand-in for the community toolkit's token service listener. */
public interface TokenServiceListener {
    void tokenGenerated(TokenEvent event);

    void generateTokenFailed(TokenEvent event);

    void serviceAvailable(TokenEvent event);
}
