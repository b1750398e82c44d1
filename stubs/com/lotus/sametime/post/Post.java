package com.lotus.sametime.post;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's post: a typed message with a title, text and binary
 * details, sent to a list of users. Each addressee signed in with a session that registered the
 * post type gets its own copy, whose respond() answers the sender; an addressee who is not signed
 * in is reported to the sender as failed.
 */
public class Post {
    private final PostService _service;
    private final int _type;
    private final String _title;
    private final String _message;
    private final int _detailsType;
    private final byte[] _details;
    private final STUser[] _users;
    private final STUser _sender;
    private final List<PostListener> _listeners = new CopyOnWriteArrayList<PostListener>();
    /** On a received copy, the post sent and the user it was sent to. */
    private Post _sent;
    private STUser _receiver;

    Post(PostService service, int type, String title, String message, int detailsType, byte[] details,
            STUser[] users, STUser sender) {
        _service = service;
        _type = type;
        _title = title;
        _message = message;
        _detailsType = detailsType;
        _details = details;
        _users = users;
        _sender = sender;
    }

    public int getDetailsType() {
        return _detailsType;
    }

    public STUser getSenderDetails() {
        return _sender;
    }

    public byte[] getDetails() {
        return _details;
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    public void addPostListener(PostListener l) {
        _listeners.add(l);
    }

    public void send() {
        for (STUser user : _users) {
            boolean delivered = false;
            for (STSession session : CommunityServer.getInstance().getSessions(user.getId().getId())) {
                PostService other = (PostService) session.getCompApi("com.lotus.sametime.post.PostComp");
                Post copy = new Post(other, _type, _title, _message, _detailsType, _details, _users, _sender);
                copy._sent = this;
                copy._receiver = other.getMe();
                delivered |= other.posted(_type, copy);
            }
            if (!delivered)
                fire(new PostEvent(this, CommunityServer.REASON_NOT_ONLINE, user), false);
        }
    }

    /** On a received post: answers the sender, reason 0 meaning accepted. */
    public void respond(int reason, String text) {
        if (_sent != null)
            _sent.fire(new PostEvent(_sent, reason, _receiver), true);
    }

    private void fire(final PostEvent e, final boolean responded) {
        _service.getSession().post(() -> {
            for (PostListener l : _listeners) {
                if (responded)
                    l.userResponded(e);
                else
                    l.sendToUserFailed(e);
            }
        });
    }
}
