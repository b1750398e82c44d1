package com.lotus.sametime.im;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's IM: one side of a conversation with a partner. Opening it
 * reaches the partner's session, which gets the other side; text and data sent on one side are
 * received on the other, and closing either side closes both.
 */
public class Im {
    private final InstantMessagingService _service;
    private final STUser _partner;
    private final int _type;
    private final List<ImListener> _listeners = new CopyOnWriteArrayList<ImListener>();
    private volatile Im _peer;

    Im(InstantMessagingService service, STUser partner, int type) {
        _service = service;
        _partner = partner;
        _type = type;
    }

    public STUser getPartner() {
        return _partner;
    }

    /** The partner as the server knows it, with its name. */
    public STUser getPartnerDetails() {
        return _partner;
    }

    public int getType() {
        return _type;
    }

    public boolean isOpen() {
        return _peer != null;
    }

    public void addImListener(ImListener l) {
        _listeners.add(l);
    }

    public void removeImListener(ImListener l) {
        _listeners.remove(l);
    }

    /** The answer comes as imOpened, or openImFailed with the reason. */
    public void open() {
        _peer = _service.open(this);
        if (_peer == null)
            fire(new ImEvent(this, null, null, null, null, CommunityServer.REASON_NOT_ONLINE), 1);
        else
            fire(new ImEvent(this, null, null, null, null, 0), 0);
    }

    /** Does nothing on a closed IM. */
    public void sendText(String text) {
        Im peer = _peer;
        if (peer != null)
            peer.fire(new ImEvent(peer, text, null, null, null, 0), 3);
    }

    /** Does nothing on a closed IM. */
    public void sendData(String type, String subType, byte[] data) {
        Im peer = _peer;
        if (peer != null)
            peer.fire(new ImEvent(peer, null, type, subType, data, 0), 4);
    }

    /** Closes both sides; each is told with the reason. */
    public void close(int reason) {
        Im peer = _peer;
        if (peer == null)
            return;
        _peer = null;
        peer._peer = null;
        fire(new ImEvent(this, null, null, null, null, reason), 2);
        peer.fire(new ImEvent(peer, null, null, null, null, reason), 2);
    }

    void setPeer(Im peer) {
        _peer = peer;
    }

    private void fire(final ImEvent e, final int kind) {
        _service.getSession().post(() -> {
            for (ImListener l : _listeners) {
                switch (kind) {
                case 0: l.imOpened(e); break;
                case 1: l.openImFailed(e); break;
                case 2: l.imClosed(e); break;
                case 3: l.textReceived(e); break;
                default: l.dataReceived(e);
                }
            }
        });
    }
}
