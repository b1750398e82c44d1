/*
 * Drives the meeting service between two users whose sessions are signed in within one JVM. Each
 * user gets a MeetingService through SigninPresenceTest.signIn, with a Rec registered as
 * invitation handler. Rec turns every meeting, tool and invitation callback into a text line on a
 * blocking queue, and the tests assert by awaiting expected lines in the order they arrive.
 * Received invitations go on their own queue and are checked as a one-line summary of sender,
 * meeting name, message, invitee count and tool media names. Every session opened through signIn
 * is signed out after the test by signOut.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.internal.stchatui.ChatConstants;
import com.ibm.collaboration.realtime.meeting.*;
import com.ibm.collaboration.realtime.meeting.sametime.STConstants;
import com.ibm.collaboration.realtime.tools.chat.*;
import com.ibm.collaboration.realtime.tools.filetransfer.*;
import com.lotus.sametime.community.CommunityServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Meetings, invitations, tools, file transfer and chat between two users signed in in one JVM. */
class MeetingJobsTest {

    /** Records every meeting, tool and invitation event as a line of text; takes every invitation. */
    static class Rec implements InvitationHandler, InviteResponseListener, ParticipantsListener, MyMeetingStatusListener,
            MeetingAttributeListener, ChatMessageListener, ChatTypingListener, FileTransferListener {
        /**
         * Unbounded; listener callbacks add to it from whatever thread fires them, and await
         * drains it.
         */
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        final BlockingQueue<InvitationEvent> invitations = new LinkedBlockingQueue<>();

        /** Waits for the event that starts so, dropping those before it. */
        String await(String event) throws InterruptedException {
            // Matches by prefix and discards every non-matching line, so awaits must follow
            // arrival order: a line skipped while waiting for a later one cannot be awaited again.
            // The 5 second limit restarts with each polled line.
            for (String e; (e = q.poll(5, TimeUnit.SECONDS)) != null;)
                if (e.startsWith(event)) return e;
            // fail always throws; its generic return type only lets it stand as the return value.
            return fail("no " + event);
        }
        /**
         * Takes the next invitation within 5 seconds and compares a summary of it, shaped as
         * "sender 'name' message count tools". For example, a meeting "Board" with an empty
         * message, two invitees and one Whiteboard tool gives "alice 'Board'  2 Whiteboard;", with
         * two spaces where the empty message sits.
         */
        Meeting invitation(String expected) throws InterruptedException {
            InvitationEvent e = invitations.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no invitation");
            StringBuilder tools = new StringBuilder();
            for (Tool t : e.getMeeting().getTools()) tools.append(t.getMediaInfo().getMediaName()).append(';');
            assertEquals(expected, e.getSender().getKey().getId() + " '" + e.getMeeting().getMeetingName() + "' "
                    + e.getMessage() + " " + e.getNumberOfInvitees() + " " + tools);
            return e.getMeeting();
        }
        /**
         * Starts listening before queuing the invitation, so events that arrive as soon as the
         * test takes the meeting are already recorded.
         */
        public boolean invitationReceived(InvitationEvent e) { listen(e.getMeeting()); invitations.add(e); return true; }
        /** Listens to the meeting and its tools, as a window of the program would. */
        Meeting listen(Meeting m) {
            m.addInviteResponseListener(this);
            m.addParticipantsListener(this);
            m.addMyStatusListener(this);
            m.addAttributesListener(this);
            for (Tool t : m.getTools()) {
                if (t instanceof ChatTool) ((ChatTool) t).addChatMessageListener(this);
                if (t instanceof ChatTool) ((ChatTool) t).addChatTypingListener(this);
                if (t instanceof FileTransferTool) ((FileTransferTool) t).addFileTransferListener(this);
            }
            return m;
        }
        public void invitationAccepted(InviteResponseEvent e) { q.add("accepted " + e.getInvitee().getKey().getId()); }
        public void invitationDeclined(InviteResponseEvent e) { q.add("declined " + e.getInvitee().getKey().getId() + " " + e.getReason()); }
        public void invitationFailed(InviteResponseEvent e) { q.add("failed " + e.getInvitee().getKey().getId() + " " + e.getReason()); }
        /**
         * Only the first participant of each event is recorded.
         */
        public void participantsJoined(ParticipantsEvent e) { q.add("joined " + e.getParticipants()[0].getKey().getId()); }
        public void participantsLeft(ParticipantsEvent e) { q.add("left " + e.getParticipants()[0].getKey().getId()); }
        /**
         * joined, left and sessionCreated add nothing to the queue, so a test cannot await them.
         */
        public void joined(MyMeetingStatusEvent e) { }
        public void joinFailed(MyMeetingStatusEvent e) { q.add("joinFailed"); }
        public void left(MyMeetingStatusEvent e) { }
        public void sessionCreated(MyMeetingStatusEvent e) { }
        /**
         * Records the length of the meeting id rather than the id, so the test can check its form
         * without knowing its value.
         */
        public void upgradedToNWay(MyMeetingStatusEvent e) { q.add("nway " + e.getMeeting().getMeetingId().length()); }
        public void meetingAttributeChanged(MeetingAttributeEvent e) { q.add(e.getAttributeKey() + "=" + e.getAttributeValue()); }
        public void messageReceived(ChatEvent e) { q.add("received " + e.getMessageString() + " from " + e.getPartner().getKey().getId()); }
        public void messageSent(ChatEvent e) { q.add("sent " + e.getMessageString()); }
        public void messageSendFailed(ChatEvent e) { q.add("sendFailed " + e.getMessageString() + " " + e.getReason()); }
        public void startedTyping(ChatEvent e) { q.add("typing " + e.getPartner().getKey().getId()); }
        public void stoppedTyping(ChatEvent e) { q.add("stoppedTyping"); }
        public void fileTransferStarted(FileTransferEvent e) { q.add("ftStarted"); }
        public void fileTransferCompleted(FileTransferEvent e) { q.add("ftCompleted " + e.getFileTransferTool().getNumOfByteTransferred()); }
        public void fileTransferDeclined(FileTransferEvent e) { q.add("ftDeclined " + e.getReason()); }
        public void fileTransferStopped(FileTransferEvent e) { q.add("ftStopped " + e.getReason()); }
        public void bytesTransferredUpdate(FileTransferEvent e) { q.add("ftBytes"); }
    }

    /**
     * Filled by signIn and signed out after each test, including sessions whose local variable a
     * test never uses again.
     */
    final List<RtcSession> sessions = new ArrayList<>();

    @AfterEach
    void signOut() {
        sessions.forEach(RtcSession::signOut);
    }

    /**
     * Signs in through the presence test's helper with a separate Rec for sign-in events, which
     * blocks until signedIn; only then is this Rec registered to take invitations.
     */
    MeetingService signIn(String user, Rec rec) throws InterruptedException {
        RtcSession session = SigninPresenceTest.signIn(user, new SigninPresenceTest.Rec());
        sessions.add(session);
        MeetingService service = (MeetingService) session.getMeetingService();
        service.registerInvitationHandler(rec);
        return service;
    }

    /**
     * Adds one tool per media name before calling listen, so that listen attaches to every tool.
     */
    static Meeting meeting(MeetingService service, String name, Rec rec, String... tools) {
        Meeting m = service.createMeeting(name);
        for (String t : tools) m.addTools(new Tool[] { ToolFactory.createTool(new MediaInfo(t), m, "Sametime") });
        return rec.listen(m);
    }

    static PresentityKey[] keys(String... ids) {
        return Arrays.stream(ids).map(PresentityKey::new).toArray(PresentityKey[]::new);
    }

    @Test
    void createsTheToolOfEachMedia() {
        // Tool creation needs only a created meeting, not a signed-in session.
        Meeting m = ((MeetingService) RtcSessionFactory.createRtcSession(SigninPresenceTest.info("alice", "x"))
                .getMeetingService()).createMeeting("tools");
        assertTrue(ToolFactory.createTool(new MediaInfo(MediaInfo.CHAT), m, "Sametime") instanceof STChatTool);
        assertTrue(ToolFactory.createTool(new MediaInfo(MediaInfo.FILE_TRANSFER), m, "Sametime") instanceof STFileTransferTool);
        Tool audio = ToolFactory.createTool(new MediaInfo(STConstants.ST_AUDIO_TOOL_NAME), m, "Sametime");
        // Audio has no dedicated class: the exact class must be CollaborationTool, still bound to
        // its meeting.
        assertEquals(CollaborationTool.class, audio.getClass());
        assertSame(m, audio.getMeeting());
    }

    @Test
    void chatsThroughAnImMeeting() throws Exception {
        Rec aliceRec = new Rec(), bobRec = new Rec();
        MeetingService alice = signIn("alice", aliceRec), bob = signIn("bob", bobRec);
        Meeting toCarol = meeting(alice, "Carol", aliceRec, MediaInfo.CHAT);
        // The invitee is not signed in, so the invitation fails with the not-online reason, and
        // the invitation text, sent as a chat message, fails with the same reason.
        toCarol.inviteParticipants(keys("carol"), "anyone there?");
        aliceRec.await("failed carol " + CommunityServer.REASON_NOT_ONLINE);
        aliceRec.await("sendFailed anyone there? " + CommunityServer.REASON_NOT_ONLINE);

        Meeting out = meeting(alice, "Bob", aliceRec, MediaInfo.CHAT);
        ChatTool aliceChat = (ChatTool) out.getTools()[0];
        out.inviteParticipants(keys("bob"), "hello");
        out.join();
        // For a chat meeting the invitee sees the inviter's display name as the meeting name and
        // an empty message; the invitation text arrives instead as the first chat message, awaited
        // below.
        Meeting in = bobRec.invitation("alice 'Alice Able'  1 Chat;");
        ChatTool bobChat = (ChatTool) in.getTools()[0];
        in.join();
        aliceRec.await("accepted bob");
        aliceRec.await("sent hello");
        bobRec.await("received hello from alice");
        bobChat.startTyping();
        aliceRec.await("typing bob");
        bobChat.stopTyping();
        aliceRec.await("stoppedTyping");
        bobChat.sendMessage("hi alice");
        aliceRec.await("received hi alice from bob");

        // Once the invitee leaves, the inviter's next message brings them back in through a joined
        // event, without a new invitation, as the isEmpty check below confirms.
        in.leave();
        aliceRec.await("left bob");
        aliceChat.sendMessage("still there?");
        bobRec.await("joined alice");
        bobRec.await("received still there? from alice");
        assertTrue(bobRec.invitations.isEmpty());
        // After the upgrade both sides report the same meeting id, and the invitee records that
        // the new id has 36 characters.
        out.upgradeToNWay();
        bobRec.await("nway 36");
        assertEquals(out.getMeetingId(), in.getMeetingId());
    }

    @Test
    void sendsAFileOrHasItDeclined(@TempDir Path dir) throws Exception {
        Rec aliceRec = new Rec(), bobRec = new Rec();
        MeetingService alice = signIn("alice", aliceRec), bob = signIn("bob", bobRec);
        // 10000 bytes of the value 7 make the size check and the byte-for-byte comparison exact.
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 7);
        Path file = Files.write(dir.resolve("notes.bin"), data);
        Meeting out = meeting(alice, "", aliceRec, MediaInfo.FILE_TRANSFER);
        FileTransferTool send = (FileTransferTool) out.getTools()[0];
        out.inviteParticipants(keys("bob"), "");
        // Starting on a missing file raises no invitation: the first invitation the invitee
        // receives must name notes.bin.
        send.start(dir.resolve("missing.bin").toString(), "no such file");
        send.start(file.toString(), "meeting notes");

        // An empty meeting name shows as '' in the summary.
        FileTransferTool receive = (FileTransferTool) bobRec.invitation("alice ''  1 File Transfer;").getTools()[0];
        assertEquals("notes.bin 10000 meeting notes", receive.getFileName() + " " + receive.getFileSize() + " " + receive.getFileDesc());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        receive.accept(bytes);
        bobRec.await("ftStarted");
        bobRec.await("ftBytes");
        // Both ends report all 10000 bytes, and the receiving stream must hold exactly the
        // original data.
        bobRec.await("ftCompleted 10000");
        aliceRec.await("ftCompleted 10000");
        assertArrayEquals(data, bytes.toByteArray());

        // A second start in the same meeting sends a fresh invitation; declining it reaches the
        // sender as ftDeclined with the reason code the test expects.
        send.start(file.toString(), "again");
        FileTransferTool again = (FileTransferTool) bobRec.invitation("alice ''  1 File Transfer;").getTools()[0];
        again.decline();
        aliceRec.await("ftDeclined 134219270");
    }

    @Test
    void aToolsDataReachesTheInviteesTool() throws Exception {
        Rec aliceRec = new Rec(), bobRec = new Rec();
        MeetingService alice = signIn("alice", aliceRec), bob = signIn("bob", bobRec);
        // Tool properties travel with the invitation: the invitee's tool sees page=2-b. The
        // invitee count is 2 even though the second invitee is not signed in.
        Meeting out = alice.createMeeting("Board");
        MediaInfo board = new MediaInfo("Whiteboard");
        board.put("page", "2-b");
        out.addTools(new Tool[] { ToolFactory.createTool(board, out, "Sametime") });
        out.inviteParticipants(keys("bob", "carol"), "");
        assertEquals("2-b", bobRec.invitation("alice 'Board'  2 Whiteboard;").getTools()[0].getMediaInfo().get("page"));
    }

    @Test
    void invitesToAWebMeetingAndLaunchesIt() throws Exception {
        Rec aliceRec = new Rec(), bobRec = new Rec();
        MeetingService alice = signIn("alice", aliceRec), bob = signIn("bob", bobRec);
        // Waits up to 100 rounds of 20 ms for the server attribute sslPort, which the join URL
        // below uses; if it never appears, the test goes on anyway.
        for (int i = 0; i < 100 && ((STMeetingService) alice).getServerAttribute("sslPort") == null; i++) Thread.sleep(20);
        Meeting review = meeting(alice, "Review", aliceRec, MediaInfo.CHAT, STConstants.ST_AUDIO_TOOL_NAME);
        review.inviteParticipants(keys("bob", "carol"), "join us");
        aliceRec.await("failed carol " + CommunityServer.REASON_NOT_ONLINE);
        Meeting in = bobRec.invitation("alice 'Review' join us 2 Chat;Sametime MRC Audio Tool;");
        in.join();
        aliceRec.await("accepted bob");
        aliceRec.await("joined bob");
        // The URL arrives as a meeting attribute line "key=value", so awaiting this prefix also
        // returns the full URL for the suffix checks.
        String join = "Sametime MRC Meeting URL=https://localhost:8443/stsrc.nsf/join?OpenForm&mid=" + review.getMeetingId() + "&toktype=1&tok=";
        String url = bobRec.await(join);
        // The invitee's URL carries ismgr=0, while the creator's, sent after its own join, carries
        // ismgr=1 and its own user name.
        assertTrue(url.endsWith("&port=8081&ismgr=0&uname=bob&recorded=0"), url);
        review.join();
        url = aliceRec.await(join);
        assertTrue(url.endsWith("&ismgr=1&uname=alice&recorded=0"), url);

        // Declining an audio-only invitation reports ST_DECLINE_MEETING as the reason to the
        // inviter.
        Meeting other = meeting(alice, "Later", aliceRec, STConstants.ST_AUDIO_TOOL_NAME);
        other.inviteParticipants(keys("bob"), "");
        bobRec.invitation("alice 'Later'  1 Sametime MRC Audio Tool;").decline();
        aliceRec.await("declined bob " + ChatConstants.ST_DECLINE_MEETING);
    }
}
