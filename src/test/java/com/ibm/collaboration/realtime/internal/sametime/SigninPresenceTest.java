/*
 * Checks sign-in and sign-out, own presence, watching a person, a public group and a set, server
 * attributes, admin messages, notifications and the community login layer, with sessions in one
 * JVM against the community server. CommunityServer.getInstance drives server-side actions such as
 * forced disconnects, user attributes and admin messages. Rec writes each event as a line of text,
 * and await waits for an exact line. The static helpers info and signIn are reused by
 * MeetingJobsTest; signIn uses the password rule user + "-pw".
 */
package com.ibm.collaboration.realtime.internal.sametime;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.*;
import com.ibm.collaboration.realtime.im.community.*;
import com.ibm.collaboration.realtime.notification.*;
import com.ibm.collaboration.realtime.presence.SubscribeEvent;
import com.ibm.collaboration.realtime.presence.person.*;
import com.ibm.collaboration.realtime.presence.server.*;
import com.lotus.sametime.community.CommunityServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** Two sessions in one JVM against the community-server stand-in (src/main/resources/community-server.properties). */
class SigninPresenceTest {

    /** Records every event as a line of text. */
    static class Rec extends SelfAdapter implements SigninListener, PersonGroupListener, ServerListener,
            AdminMessageListener, CommunityListener, NotificationListener {
        /**
         * Unbounded queue filled from listener callbacks on any thread; tests may also inspect it
         * directly once they have finished awaiting.
         */
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();

        /** Waits for the event, dropping those before it. */
        void await(String event) throws InterruptedException {
            // Needs an exact match, unlike the prefix match in MeetingJobsTest; lines before the
            // match are discarded, and the 15 second limit restarts with each polled line.
            for (String e; (e = q.poll(15, TimeUnit.SECONDS)) != null;)
                if (e.equals(event)) return;
            fail("no " + event);
        }
        public void signedIn(SigninEvent e) { q.add("signedIn"); }
        /**
         * A reconnect attempt gets the suffix " reconnecting", so a forced disconnect and a final
         * sign-out give different lines.
         */
        public void signedOut(SigninEvent e) { q.add("signedOut " + e.getReason() + (e.isReconnecting() ? " reconnecting" : "")); }
        public void myStatusChanged(SelfStatusEvent e) { q.add("myStatus " + e.getStatus()); }
        public void myLocationChanged(SelfLocationEvent e) { q.add("myLocation " + e.getLocation().getCity()); }
        public void myLocationRemoved(SelfLocationEvent e) { q.add("myLocationRemoved"); }
        public void setLocationFailed(SelfLocationEvent e) { q.add("setLocationFailed"); }
        public void myCapabilityChanged(SelfCapabilityEvent e) { q.add("myCapability " + e.getKey()); }
        public void setCapabilityFailed(SelfCapabilityEvent e) { q.add("capabilityFailed " + e.getKey() + " " + e.getReason()); }
        /**
         * Subscription results and contact list changes are not recorded.
         */
        public void subscribed(SubscribeEvent e) { }
        public void subscribeFailed(SubscribeEvent e) { }
        public void turnedOnline(PersonEvent e) { q.add("online " + e.getPerson().getKey()); }
        public void turnedOffline(PersonEvent e) { q.add("offline " + e.getPerson().getKey()); }
        public void contactAdded(ContactEvent e) { }
        public void contactRemoved(ContactRemovedEvent e) { }
        public void contactChanged(ContactChangedEvent e) { }
        public void statusChanged(ContactStatusEvent e) { q.add("status " + e.getPerson().getKey() + " " + e.getStatus()); }
        public void locationChanged(ContactLocationEvent e) { q.add("location " + e.getLocation().getCity()); }
        public void locationRemoved(ContactLocationEvent e) { q.add("locationRemoved"); }
        public void capabilityChanged(ContactCapabilityEvent e) { q.add("capability " + e.getCapabilityKey() + "=" + e.getCapabilityValue()); }
        public void capabilityRemoved(ContactCapabilityEvent e) { q.add("capabilityRemoved " + e.getCapabilityKey()); }
        public void attributeChanged(PersonAttributeEvent e) { q.add("attribute " + e.getAttributeKey() + "=" + e.getAttributeValue()); }
        public void attributeRemoved(PersonAttributeEvent e) { q.add("attributeRemoved " + e.getAttributeKey()); }
        public void groupSnapshotReceived(PersonGroupEvent e) { q.add("snapshot " + e.getPersons().length); }
        /**
         * The ServerAttribute overload is prefixed "server" to keep it apart from person
         * attributes.
         */
        public void attributeChanged(ServerAttribute a) { q.add("server " + a.getName() + "=" + a.getValue()); }
        public void adminMessageReceived(AdminMessageEvent e) { q.add("admin " + e.getMessage()); }
        public void notificationReceived(NotificationEvent e) { q.add("notification " + e.getNotification().getNotificationType() + " "
                + e.getNotification().getMessage() + " from " + e.getSender().getKey() + " " + e.isResponseAllowed()); }
        public void handleCommunityLoginEvent(CommunityLoginEvent e) { q.add("login " + e.getType()); }
        public void handleCommunityLifecycleEvent(CommunityLifecycleEvent e) { }
        public void handleCommunityServiceEvent(CommunityServiceEvent e) { q.add("service " + e.getType()); }
        public void handleCommunityStatusEvent(CommunityStatusEvent e) { q.add("communityStatus " + e.getStatus()); }
    }

    /**
     * Builds protocol-specific sign-in data for localhost; the password is copied into a char
     * array.
     */
    static SigninInfo info(String user, String password) {
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
        info.setHostName("localhost");
        info.setSigninName(user);
        info.setPassword(password.toCharArray());
        return info;
    }

    /**
     * The listener is added before signIn so that signedIn cannot fire unseen; for user "bob" the
     * password is "bob-pw".
     */
    static RtcSession signIn(String user, Rec rec) throws InterruptedException {
        RtcSession session = RtcSessionFactory.createRtcSession(info(user, user + "-pw"));
        session.addSigninListener(rec);
        session.signIn();
        rec.await("signedIn");
        return session;
    }

    static Location location(String city) {
        Location l = new Location();
        l.setCity(city);
        return l;
    }

    @Test
    void createsSessionByNameOrThroughTheLoader() {
        assertTrue(RtcSessionFactory.createRtcSession(info("alice", "x")) instanceof STRtcSession);
        SigninInfo info = info("alice", "x");
        StringBuilder asked = new StringBuilder();
        RtcLoaderManager.setLoader((context, key, protocol) -> {
            if (!context.equals("Session Factory")) return new STServerDocument(); // the meeting service's
            asked.append(context).append('/').append(protocol);
            return new STRtcSessionFactory();
        });
        try {
            assertNotNull(RtcSessionFactory.createRtcSession(info));
            assertEquals("Session Factory/Sametime", asked.toString());
        } finally {
            // Clearing the loader in finally puts the default path back for later tests even when
            // an assertion fails.
            RtcLoaderManager.setLoader(null);
        }
    }

    @Test
    void signsInSetsOwnPresenceAndSignsOut() throws Exception {
        Rec rec = new Rec();
        // A wrong password produces signedOut with the bad-login reason, and the session has no
        // Self.
        RtcSession wrong = RtcSessionFactory.createRtcSession(info("alice", "wrong"));
        wrong.addSigninListener(rec);
        wrong.signIn();
        rec.await("signedOut " + CommunityServer.REASON_BAD_LOGIN);
        assertNull(wrong.getSelf());

        RtcSession session = signIn("alice", rec);
        Self self = session.getSelf();
        assertEquals("alice", self.getContactId());
        assertEquals("Alice Able", self.getDisplayName());
        self.addSelfListener(rec);
        self.changeStatus("away", "lunch");
        rec.await("myStatus away");
        self.setLocation(location("Dublin"));
        rec.await("myLocation Dublin");
        self.removeLocation();
        rec.await("myLocationRemoved");
        // An unknown capability key is dropped when set, while the known camera capability keeps
        // its value.
        CapabilitiesList caps = new CapabilitiesList();
        caps.put(CapabilitiesList.CAMERA, "1");
        caps.put("noSuchCapability", "1");
        self.setCapabilities(caps);
        assertEquals("1", self.getCapabilities().getCapabilityByKey(CapabilitiesList.CAMERA));
        assertFalse(self.getCapabilities().exists("noSuchCapability"));

        // With auto re-signin on, a server-side disconnect reports the disconnected reason with "
        // reconnecting", then signedIn again on the same Rec.
        session.setAutoReSignin(true);
        CommunityServer.getInstance().disconnect("alice");
        rec.await("signedOut " + CommunityServer.REASON_DISCONNECTED + " reconnecting");
        rec.await("signedIn");
        session.signOut();
        // A user sign-out reports reason 0 without the reconnecting suffix.
        rec.await("signedOut 0");
        assertFalse(session.isSignedIn());
        // Changing presence after sign-out fails and reports setLocationFailed instead of
        // throwing.
        self.setLocation(location("Cork"));
        rec.await("setLocationFailed");
    }

    @Test
    void watchesAPersonSignedInElsewhere() throws Exception {
        Rec bobRec = new Rec(), aliceRec = new Rec(), rec = new Rec();
        RtcSession bob = signIn("bob", bobRec);
        // The person is watched from another session and subscribed before that user signs in, so
        // the later sign-in reaches the watcher as an online event.
        Person alice = new Person(new PresentityKey("alice"), bob);
        alice.addPersonListener(rec);
        alice.subscribe();
        RtcSession aliceSession = signIn("alice", aliceRec);
        rec.await("online alice");
        aliceSession.getSelf().changeStatus("busy", "call");
        rec.await("status alice busy");
        assertEquals("call", alice.getContact("alice").getStatusDescription());
        aliceSession.getSelf().setLocation(location("Galway"));
        rec.await("location Galway");
        CapabilitiesList caps = new CapabilitiesList();
        caps.put(CapabilitiesList.AUDIO_VIDEO, "yes");
        aliceSession.getSelf().setCapabilities(caps);
        rec.await("capability audioVideo=yes");
        // Setting an empty list removes the earlier capability, which reaches the watcher as
        // capabilityRemoved.
        aliceSession.getSelf().setCapabilities(new CapabilitiesList());
        rec.await("capabilityRemoved audioVideo");
        CommunityServer.getInstance().setUserAttribute("alice", 9600, "floor 3");
        rec.await("attribute 9600=floor 3");
        // A null value removes the attribute rather than storing null.
        CommunityServer.getInstance().setUserAttribute("alice", 9600, null);
        rec.await("attributeRemoved 9600");
        aliceSession.signOut();
        rec.await("offline alice");
        alice.unsubscribe();
        bob.signOut();
    }

    @Test
    void watchesAPublicGroupAndASet() throws Exception {
        Rec bobRec = new Rec(), carolRec = new Rec(), groupRec = new Rec(), setRec = new Rec();
        RtcSession bob = signIn("bob", bobRec);
        PersonGroup team = new PersonGroup(new PresentityKey("team"), bob);
        team.addPersonGroupListener(groupRec);
        team.subscribe();
        // The group's first snapshot holds one person, before the second member signs in.
        groupRec.await("snapshot 1");
        PersonSet set = new PersonSet("friends", bob);
        set.addPersons(new PresentityKey[] { new PresentityKey("alice") });
        set.addPersonSetListener(setRec);
        set.subscribe();
        // Adding an existing member again is accepted alongside the new one, and the new one can
        // be looked up at once.
        set.addPersons(new PresentityKey[] { new PresentityKey("alice"), new PresentityKey("carol") });
        assertNotNull(set.getPerson(new PresentityKey("carol")));

        RtcSession carol = signIn("carol", carolRec);
        groupRec.await("online carol");
        setRec.await("online carol");
        // Two members are online once the second one signs in.
        assertEquals(2, team.getOnlineMembers().length);
        carol.getSelf().changeStatus("inMeeting", "");
        groupRec.await("status carol inMeeting");
        // Removed from the set before signing out, so only the group reports offline; the stream
        // check below covers everything the set's Rec queued.
        set.removePersons(new PresentityKey[] { new PresentityKey("carol") });
        carol.signOut();
        groupRec.await("offline carol");
        assertNull(set.getPerson(new PresentityKey("carol")));
        assertTrue(setRec.q.stream().noneMatch(e -> e.startsWith("offline")));
        set.unsubscribe();
        team.unsubscribe();
        bob.signOut();
    }

    @Test
    void watchesAGroupInASet() throws Exception {
        for (int i = 0; i < 5; i++) { // the group's first batch was lost in about half the runs
            // Each round uses a new session, set and Rec, and must see the group's snapshot of one
            // person through the set.
            Rec bobRec = new Rec(), setRec = new Rec();
            RtcSession bob = signIn("bob", bobRec);
            PersonSet set = new PersonSet("teams", bob);
            set.addPersons(new PresentityKey[] { new PresentityKey("alice"), new PresentityKey("carol") });
            set.addGroups(new PresentityKey[] { new PresentityKey("team") });
            set.addPersonSetListener(setRec);
            set.subscribe();
            setRec.await("snapshot 1");
            set.unsubscribe();
            bob.signOut();
        }
    }

    @Test
    void reportsServerAttributesAndAdminMessages() throws Exception {
        Rec rec = new Rec();
        RtcSession bob = signIn("bob", rec);
        Server server = new Server(bob);
        server.addServerListener(rec);
        server.subscribe();
        // The subscription delivers existing attributes as events, and the values can then be read
        // directly.
        rec.await("server meetingEnabled=true");
        assertEquals("8443", server.getAttribute("sslPort").getValue());
        assertEquals("http://localhost:8080/servlet/userinfo", server.getAttribute("userInfoServletUrl").getValue());
        ((NotificationService) bob.getNotificationService()).addAdminMessageListener(rec);
        CommunityServer.getInstance().sendAdminMessage("restart at noon");
        rec.await("admin restart at noon");
        server.unsubscribe();
        bob.signOut();
    }

    @Test
    void communityLayerFiresLoginStatusAndLogout() throws Exception {
        Rec rec = new Rec();
        CommunityUtil.addListener(rec); // told of every community's events, from before they sign in
        // A failed login still returns a community object, and its id is the default community.
        CommunityInternal failed = CommunityUtil.login(info("carol", "wrong"));
        rec.await("login 3");
        CommunityInternal community = CommunityUtil.login(info("alice", "alice-pw"));
        rec.await("login 1");
        assertTrue(CommunityUtil.getAllCommunities().contains(community));
        assertTrue(CommunityUtil.isDefaultCommunity(failed.getId()));
        // With one failed and one logged-in community, the combined status must read 2.
        assertEquals(2, CommunityUtil.getMultiCommunityStatus());
        community.getRtcSession().getSelf().changeStatus("away", "");
        rec.await("communityStatus away");
        assertEquals("away", community.getStatus());
        community.logout();
        rec.await("service 2");
        rec.await("login 2");
        assertFalse(CommunityUtil.isAnyCommunityLoggedIn());
    }

    @Test
    void notificationReachesTheAddresseeAndAnOfflineOneIsReported() throws Exception {
        Rec aliceRec = new Rec(), bobRec = new Rec();
        RtcSession alice = signIn("alice", aliceRec), bob = signIn("bob", bobRec);
        ((NotificationService) bob.getNotificationService()).addNotificationListener(bobRec);
        NotificationService notifications = (NotificationService) alice.getNotificationService();
        // The final argument true reaches the addressee as isResponseAllowed true.
        notifications.sendNotification(new PresentityKey[] { new PresentityKey("bob") }, new Notification("requestKeys", "keys please"), true);
        bobRec.await("notification requestKeys keys please from alice true");
        // Routes log messages into the sender's queue, so the undelivered report that
        // STNotificationService logs can be awaited like an event; the handler is removed
        // afterwards so later sends do not write into this Rec.
        Handler log = new Handler() {
            public void publish(LogRecord r) { aliceRec.q.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(STNotificationService.class.getName()).addHandler(log);
        notifications.sendNotification(new PresentityKey[] { new PresentityKey("carol") }, new Notification("requestKeys", "keys please"), false);
        aliceRec.await("notification requestKeys not delivered to carol, reason " + CommunityServer.REASON_NOT_ONLINE);
        Logger.getLogger(STNotificationService.class.getName()).removeHandler(log);
        alice.signOut();
        bob.signOut();
    }

    @Test
    void correctedPasswordSignsInAfterAFailedSignIn() throws Exception {
        Rec rec = new Rec();
        CommunityUtil.addListener(rec);
        // After a failed login, logging in again with the correct password returns the same
        // community object rather than a new one.
        CommunityInternal carol = CommunityUtil.login(info("carol", "wrong"));
        rec.await("login 3");
        assertSame(carol, CommunityUtil.login(info("carol", "carol-pw")));
        rec.await("login 1");
        carol.logout();
        rec.await("login 2");
    }
}
