package com.lotus.sametime.im;

/** Stand-in for the community toolkit's IM service listener: told of IMs other users open. */
public interface ImServiceListener {
    void imReceived(ImEvent event);
}
