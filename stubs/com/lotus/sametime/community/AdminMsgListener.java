package com.lotus.sametime.community;

/** Stand-in for the community toolkit's listener to messages the server's administrator sends. */
public interface AdminMsgListener {
    void adminMsgReceived(AdminMsgEvent event);
}
