package com.lotus.sametime.community;

import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUserStatus;

import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's community service: signs this session in and out of the
 * in-process CommunityServer and sets the user's own status.
 */
public class CommunityService implements STCompApi, STBase {
    private final STSession _session;
    private final List<LoginListener> _loginListeners = new CopyOnWriteArrayList<LoginListener>();
    private final List<AdminMsgListener> _adminListeners = new CopyOnWriteArrayList<AdminMsgListener>();
    private volatile Login _login;

    public CommunityService(STSession session) {
        _session = session;
    }

    public STSession getSession() {
        return _session;
    }

    public void addLoginListener(LoginListener l) {
        _loginListeners.add(l);
    }

    public void removeLoginListener(LoginListener l) {
        _loginListeners.remove(l);
    }

    public void addAdminMsgListener(AdminMsgListener l) {
        _adminListeners.add(l);
    }

    public boolean isLoggedIn() {
        return _login != null;
    }

    public Login getLogin() {
        return _login;
    }

    /** The answer comes as a LoginListener event: loggedIn, or loggedOut with the failure reason. */
    public void loginByPassword(String host, String userId, String password) {
        CommunityServer.getInstance().login(this, host, userId, password);
    }

    public void logout() {
        CommunityServer.getInstance().logout(this, 0);
    }

    /** The policies of the server signed in to; empty when not logged in. */
    public java.util.Map<String, String> getPolicies() {
        return isLoggedIn() ? CommunityServer.getInstance().getPolicies() : new java.util.TreeMap<String, String>();
    }

    /** Returns false when not logged in. */
    public boolean setMyStatus(STUserStatus status) {
        return CommunityServer.getInstance().setStatus(this, status);
    }

    void loggedIn(final Login login) {
        _login = login;
        _session.post(() -> {
            for (LoginListener l : _loginListeners)
                l.loggedIn(new LoginEvent(this, login, 0));
        });
    }

    void loggedOut(final int reason) {
        final Login login = _login;
        _login = null;
        _session.post(() -> {
            for (LoginListener l : _loginListeners)
                l.loggedOut(new LoginEvent(this, login, reason));
        });
    }

    void adminMsg(final String text) {
        _session.post(() -> {
            for (AdminMsgListener l : _adminListeners)
                l.adminMsgReceived(new AdminMsgEvent(this, text));
        });
    }

    /** The in-process server's connection, while logged in: its local end is the loopback address. */
    public ConnectionHandler getConnectionHandler() {
        return () -> isLoggedIn() ? InetAddress::getLoopbackAddress : null;
    }
}
