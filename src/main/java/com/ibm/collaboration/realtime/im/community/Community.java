package com.ibm.collaboration.realtime.im.community;

/**
 * A community the client signs in to: one user on one community server.
 */
public interface Community {
    public String getId();
    public String getHost();
    /** The signed-in user's id. */
    public String getUserId();
}
