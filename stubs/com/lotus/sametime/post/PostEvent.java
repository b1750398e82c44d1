package com.lotus.sametime.post;

import com.lotus.sametime.core.types.STUser;

import java.util.EventObject;

/** Stand-in for the community toolkit's post event: the post, a reason and the addressee it concerns. */
public class PostEvent extends EventObject {
    private final int _reason;
    private final STUser _postedUser;

    PostEvent(Post post, int reason, STUser postedUser) {
        super(post);
        _reason = reason;
        _postedUser = postedUser;
    }

    public Post getPost() {
        return (Post) getSource();
    }

    public int getReason() {
        return _reason;
    }

    public STUser getPostedUser() {
        return _postedUser;
    }
}
