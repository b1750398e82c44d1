package com.lotus.sametime.im;

/** Stand-in for the community toolkit's listener of one IM conversation. */
public interface ImListener {
    void imOpened(ImEvent event);

    void openImFailed(ImEvent event);

    void imClosed(ImEvent event);

    void textReceived(ImEvent event);

    void dataReceived(ImEvent event);
}
