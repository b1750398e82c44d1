package com.lotus.sametime.im;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's IM service: creates IMs to other users and tells its
 * listeners of the IMs other users open to this session's user. An IM reaches the first session
 * the partner is signed in with.
 */
public class InstantMessagingService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final List<ImServiceListener> _listeners = new CopyOnWriteArrayList<ImServiceListener>();

    public InstantMessagingService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    public void addImServiceListener(ImServiceListener l) {
        _listeners.add(l);
    }

    public void removeImServiceListener(ImServiceListener l) {
        _listeners.remove(l);
    }

    public Im createIm(STUser partner, int type) {
        return new Im(this, partner, type);
    }

    STSession getSession() {
        return _session;
    }

    /** Opens the partner's side of the IM and returns it, or null when either user is offline. */
    Im open(Im im) {
        List<STSession> sessions = CommunityServer.getInstance().getSessions(im.getPartner().getId().getId());
        if (!_community.isLoggedIn() || sessions.isEmpty())
            return null;
        InstantMessagingService other = (InstantMessagingService) sessions.get(0).getCompApi("com.lotus.sametime.im.ImComp");
        final Im peer = new Im(other, _community.getLogin().getMyUserInstance(), im.getType());
        peer.setPeer(im);
        other._session.post(() -> {
            for (ImServiceListener l : other._listeners)
                l.imReceived(new ImEvent(peer, null, null, null, null, 0));
        });
        return peer;
    }
}
