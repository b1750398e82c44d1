package com.lotus.sametime.post;

/** Stand-in for the community toolkit's listener of a sent post: each addressee's answer. */
public interface PostListener {
    void sendToUserFailed(PostEvent event);

    void userResponded(PostEvent event);
}
