package com.lotus.sametime.community;

import com.lotus.sametime.awareness.AwarenessService;
import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.capability.CapabilityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.core.types.STGroup;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STServer;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.location.Location;
import com.lotus.sametime.location.LocationService;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.TreeMap;

/**
 * Stand-in for the community server: one in-process server shared by every STSession of the JVM.
 * Its host name, users, passwords, public groups, user attributes, server attributes and policies come from
 * a properties file: the path in the system property "rtc.community.settings", else the resource
 * community-server.properties shipped with the program. It signs users in and out, keeps their
 * status, location, capabilities and attributes, and sends every change to the logged-in sessions,
 * whose components report it to their watch lists and listeners. It also names the sessions of a
 * user, through which the IM, post and file-transfer components of one session reach another's.
 * The tokens it issues are the RTC server stand-in's LTPA tokens (signed with the same settings'
 * "ltpa.key", else "<host>-ltpa"), so that server admits the user who presents one.
 */
public class CommunityServer {
    /** Sign-in failure reasons; 0 is a sign-in or a sign-out the user asked for. */
    public static final int REASON_BAD_LOGIN = 1, REASON_UNKNOWN_HOST = 2, REASON_DISCONNECTED = 3;
    /** Why an IM, post or file could not be delivered: the addressee is not signed in. */
    public static final int REASON_NOT_ONLINE = 4;

    private static final STUserStatus OFFLINE = new STUserStatus((short) 0, "");
    private static CommunityServer _instance;

    private final String _host;
    private final byte[] _tokenKey;
    private final STServer _server;
    private final Map<String, String> _passwords = new HashMap<String, String>();
    private final Map<String, User> _users = new HashMap<String, User>();
    private final Map<String, List<String>> _groups = new HashMap<String, List<String>>();
    private final List<STExtendedAttribute> _serverAttributes = new ArrayList<STExtendedAttribute>();
    private final Map<String, String> _policies = new TreeMap<String, String>();
    private final Map<CommunityService, User> _logins = new HashMap<CommunityService, User>();

    private static class User {
        STUser user;
        STUserStatus status = OFFLINE;
        Location location;
        Map<Integer, byte[]> capabilities = new TreeMap<Integer, byte[]>();
        Map<Integer, String> attributes = new TreeMap<Integer, String>();
        int logins;
    }

    public static synchronized CommunityServer getInstance() {
        if (_instance == null) {
            Properties settings = new Properties();
            String path = System.getProperty("rtc.community.settings");
            try (InputStream in = path != null ? new FileInputStream(path)
                    : CommunityServer.class.getResourceAsStream("/community-server.properties")) {
                settings.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("community server settings not readable: " + path, e);
            }
            _instance = new CommunityServer(settings);
        }
        return _instance;
    }

    private CommunityServer(Properties settings) {
        _host = settings.getProperty("host", "localhost");
        _tokenKey = settings.getProperty("ltpa.key", _host + "-ltpa").getBytes(StandardCharsets.UTF_8);
        String community = settings.getProperty("community", "");
        _server = new STServer(new STId(_host, community), _host, "");
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name).trim();
            String[] parts = name.split("\\.");
            if (parts[0].equals("user") && parts.length == 2) {
                String[] pw = value.split(",", 2);
                _passwords.put(parts[1], pw[0].trim());
                user(parts[1]).user = new STUser(new STId(parts[1], community), pw.length > 1 ? pw[1].trim() : parts[1], "");
            } else if (parts[0].equals("group") && parts.length == 2) {
                _groups.put(parts[1], Arrays.asList(value.split("\\s*,\\s*")));
            } else if (parts[0].equals("attribute") && parts.length == 3) {
                user(parts[1]).attributes.put(Integer.valueOf(parts[2]), value);
            } else if (parts[0].equals("server") && parts.length == 2) {
                _serverAttributes.add(new STExtendedAttribute(Integer.parseInt(parts[1]), value));
            } else if (parts[0].equals("policy") && parts.length == 2) {
                _policies.put(parts[1], value);
            }
        }
    }

    /** A single sign-on token for the user: base64url("<user>.<expiry ms>") "." base64url(HMAC-SHA256), valid two hours. */
    public String token(String userId) {
        String body = userId + "." + (System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_tokenKey, "HmacSHA256"));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return b64.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(String id) {
        return _users.computeIfAbsent(id, k -> new User());
    }

    synchronized void login(CommunityService session, String host, String userId, String password) {
        User u = _users.get(userId);
        if (!_host.equalsIgnoreCase(host)) {
            session.loggedOut(REASON_UNKNOWN_HOST);
        } else if (u == null || u.user == null || password == null || !password.equals(_passwords.get(userId))) {
            session.loggedOut(REASON_BAD_LOGIN);
        } else if (!_logins.containsKey(session)) {
            _logins.put(session, u);
            session.loggedIn(new Login(_server, u.user));
            if (u.logins++ == 0)
                setStatus(u, new STUserStatus((short) 1, ""));
        }
    }

    synchronized void logout(CommunityService session, int reason) {
        User u = _logins.remove(session);
        if (u == null)
            return;
        session.loggedOut(reason);
        if (--u.logins == 0) {
            u.location = null;
            u.capabilities.clear();
            setStatus(u, OFFLINE);
        }
    }

    /** Drops every connection of the user, as a network failure would. */
    public synchronized void disconnect(String userId) {
        for (CommunityService session : new ArrayList<CommunityService>(_logins.keySet()))
            if (_logins.get(session).user.getId().getId().equals(userId))
                logout(session, REASON_DISCONNECTED);
    }

    /** Sends a message from the server's administrator to every logged-in session. */
    public synchronized void sendAdminMessage(String text) {
        for (CommunityService session : _logins.keySet())
            session.adminMsg(text);
    }

    synchronized boolean setStatus(CommunityService session, STUserStatus status) {
        User u = _logins.get(session);
        if (u != null)
            setStatus(u, status);
        return u != null;
    }

    private void setStatus(User u, STUserStatus status) {
        u.status = status;
        for (CommunityService s : _logins.keySet())
            ((AwarenessService) s.getSession().getCompApi("com.lotus.sametime.awareness.AwarenessComp"))
                    .userStatusChanged(u.user.getId().getId());
    }

    public synchronized boolean setLocation(CommunityService session, Location location) {
        User u = _logins.get(session);
        if (u == null)
            return false;
        u.location = location;
        for (CommunityService s : _logins.keySet())
            ((LocationService) s.getSession().getCompApi("com.lotus.sametime.location.LocationComp"))
                    .userLocationChanged(u.user, location);
        return true;
    }

    public synchronized boolean setCapability(CommunityService session, int id, byte[] value) {
        User u = _logins.get(session);
        if (u == null)
            return false;
        if (value != null)
            u.capabilities.put(id, value);
        else
            u.capabilities.remove(id);
        for (CommunityService s : _logins.keySet())
            ((CapabilityService) s.getSession().getCompApi("com.lotus.sametime.capability.CapabilityComp"))
                    .userCapabilityChanged(u.user.getId().getId(), id);
        return true;
    }

    /** Sets an attribute of a user, or removes it when value is null, as the directory would. */
    public synchronized void setUserAttribute(String userId, int key, String value) {
        User u = _users.get(userId);
        if (value != null)
            u.attributes.put(key, value);
        else
            u.attributes.remove(key);
        for (CommunityService s : _logins.keySet())
            ((AwarenessService) s.getSession().getCompApi("com.lotus.sametime.awareness.AwarenessComp"))
                    .userAttributeChanged(userId, value == null ? null : new STExtendedAttribute(key, value), key);
    }

    /** The sessions signed in as this user, to which IMs, posts and files are delivered. */
    public synchronized List<STSession> getSessions(String userId) {
        List<STSession> sessions = new ArrayList<STSession>();
        for (Map.Entry<CommunityService, User> e : _logins.entrySet())
            if (e.getValue().user.getId().getId().equals(userId))
                sessions.add(e.getKey().getSession());
        return sessions;
    }

    /** The policies the server gives its users, by key. */
    public synchronized Map<String, String> getPolicies() {
        return new TreeMap<String, String>(_policies);
    }

    public synchronized List<STExtendedAttribute> getServerAttributes() {
        return new ArrayList<STExtendedAttribute>(_serverAttributes);
    }

    public synchronized List<String> getMembers(String groupId) {
        List<String> members = _groups.get(groupId);
        return members == null ? List.of() : members;
    }

    /** The user as a watch list reports it, or null for a user the server does not know. */
    public synchronized STWatchedUser getWatchedUser(String userId, STGroup group) {
        User u = _users.get(userId);
        return u == null || u.user == null ? null : new STWatchedUser(u.user, group, u.status);
    }

    public synchronized STExtendedAttribute[] getAttributes(String userId) {
        List<STExtendedAttribute> attrs = new ArrayList<STExtendedAttribute>();
        User u = _users.get(userId);
        if (u != null)
            for (Map.Entry<Integer, String> e : u.attributes.entrySet())
                attrs.add(new STExtendedAttribute(e.getKey(), e.getValue()));
        return attrs.toArray(new STExtendedAttribute[0]);
    }

    public synchronized Location getLocation(String userId) {
        User u = _users.get(userId);
        return u == null ? null : u.location;
    }

    public synchronized byte[] getCapability(String userId, int id) {
        User u = _users.get(userId);
        return u == null ? null : u.capabilities.get(id);
    }
}
