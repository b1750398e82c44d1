package com.lotus.sametime.post;

/** Stand-in for the community toolkit's post service listener: told of posts sent to this user. */
public interface PostServiceListener {
    void posted(PostEvent event);
}
