package com.lotus.sametime.token;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's token service: has the community server issue a single
 * sign-on token for the signed-in user, with which a web server of the community admits that user.
 */
public class TokenService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final List<TokenServiceListener> _listeners = new CopyOnWriteArrayList<TokenServiceListener>();

    public TokenService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    public void addTokenServiceListener(TokenServiceListener l) {
        _listeners.add(l);
    }

    public void removeTokenServiceListener(TokenServiceListener l) {
        _listeners.remove(l);
    }

    /** The answer comes as tokenGenerated, or generateTokenFailed when not signed in. */
    public void generateToken() {
        Token token = null;
        if (_community.isLoggedIn()) {
            String user = _community.getLogin().getMyUserInstance().getId().getId();
            token = new Token(user, CommunityServer.getInstance().token(user));
        }
        final TokenEvent e = new TokenEvent(this, token);
        _session.post(() -> {
            for (TokenServiceListener l : _listeners) {
                if (e.getToken() != null)
                    l.tokenGenerated(e);
                else
                    l.generateTokenFailed(e);
            }
        });
    }
}
