package com.lotus.sametime.post;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the community toolkit's post service: creates posts from this session's user and
 * tells its listeners of the posts of the types it registered.
 */
public class PostService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final Set<Integer> _types = new CopyOnWriteArraySet<Integer>();
    private final List<PostServiceListener> _listeners = new CopyOnWriteArrayList<PostServiceListener>();

    public PostService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    /** Returns false when the type was registered already. */
    public boolean registerPostType(int type) {
        return _types.add(type);
    }

    public void addPostServiceListener(PostServiceListener l) {
        _listeners.add(l);
    }

    public void removePostServiceListener(PostServiceListener l) {
        _listeners.remove(l);
    }

    public Post createPost(int type, String title, String message, int detailsType, byte[] details,
            STUser[] users, boolean courtesy) {
        return new Post(this, type, title, message, detailsType, details, users, getMe());
    }

    STSession getSession() {
        return _session;
    }

    STUser getMe() {
        return _community.isLoggedIn() ? _community.getLogin().getMyUserInstance() : null;
    }

    /** Returns false when this session does not take posts of that type. */
    boolean posted(int type, final Post post) {
        if (!_types.contains(type))
            return false;
        _session.post(() -> {
            for (PostServiceListener l : _listeners)
                l.posted(new PostEvent(post, 0, null));
        });
        return true;
    }
}
