package com.lotus.sametime.community;

/** Stand-in for the community toolkit's login listener. */
public interface LoginListener {
    void loggedIn(LoginEvent event);

    void loggedOut(LoginEvent event);
}
