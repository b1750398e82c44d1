/*
 * Runs two or more softphone media managers in one JVM and drives them by call id through SDP
 * offer, answer and acknowledgement, then checks the resulting MediaSession: its ICE adapter's
 * packet counters, its channels' SRTP policies, its per-call settings and its video channel's
 * sending state. Every manager is configured through the same Preferences properties object, so
 * each test sets the keys it needs just before calling init. The order is fixed: a manager must be
 * initialised before it negotiates. Each negotiated call id should be released at the end so its
 * session does not outlive the test.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Properties;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two softphones' media managers in one program: SDP offer and answer with SRTP keys and ICE
 * candidates, then audio packets both ways over the pair ICE selected; a video call paused and resumed.
 */
class MediaNegotiationTest {
    @TempDir
    static Path dir;

    /**
     * Must run before any manager's init, so the key store path is already in the preferences when
     * SRTP keys are first generated.
     */
    @BeforeAll
    static void keyStore() {
        // the SRTP keys' random numbers come from the softphone's JSSE provider, which writes its key store
        Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
    }

    /**
     * Sets loopback address, session name, ICE and the crypto suite in the shared properties, then
     * initialises a new manager from them. Because the properties are shared, a later call
     * overwrites the name that an earlier manager was initialised with.
     */
    static GIPSMediaManagerImpl softphone(String name) throws Exception {
        Properties p = Preferences.getPreferences().getProperties();
        p.setProperty("media.session.address", "127.0.0.1");
        p.setProperty("media.session.name", name);
        p.setProperty("media.session.ice.enabled", "true");
        p.setProperty("media.session.audio.crypto.suite", CryptoPolicy.AES_CM_128_HMAC_SHA1_80);
        GIPSMediaManagerImpl m = new GIPSMediaManagerImpl();
        m.init(p);
        return m;
    }

    /** The key of the crypto line, with the one inline: a standard peer reads (RFC 4568). */
    static String key(String sdp) {
        // The key must be base64 characters only, followed directly by CRLF, so a crypto line that
        // carries lifetime or MKI fields after the key would not match.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=crypto:1 \\S+ inline:([A-Za-z0-9+/=]+)\r\n").matcher(sdp);
        // The whole SDP is the failure message, so a missing crypto line shows what was actually
        // sent.
        assertTrue(m.find(), sdp);
        return m.group(1);
    }

    @Test
    void aKeyWithAnMkiAndItsLengthIsAccepted() throws Exception {
        Properties p = Preferences.getPreferences().getProperties();
        p.setProperty("media.session.address", "127.0.0.1");
        // The crypto value holds a 30-byte key (40 base64 characters), then "|"-separated lifetime
        // and MKI fields; the test passes only if init and offer generation accept that suffix.
        p.setProperty("media.session.audio.crypto.value", CryptoPolicy.AES_CM_128_HMAC_SHA1_80 + " inline:"
                + java.util.Base64.getEncoder().encodeToString(new byte[30]) + "|2^20|1:4");
        GIPSMediaManagerImpl m = new GIPSMediaManagerImpl();
        m.init(p);
        // The nanoTime suffix keeps call ids distinct between tests and repeated runs.
        String call = "mki-" + System.nanoTime();
        assertNotNull(m.getLocalSessionDescription(call, false));
        m.releaseSession(call);
    }

    @Test
    void twoSoftphonesAgreeOnSrtpKeysAndIceAndSendAudioOverTheSelectedPair() throws Exception {
        GIPSMediaManagerImpl alice = softphone("alice"), bob = softphone("bob");
        String call = "call-" + System.nanoTime();
        String offer = new String(alice.getLocalSessionDescription(call, false));
        assertTrue(offer.contains("RTP/SAVP") && offer.contains("a=crypto:") && offer.contains("a=candidate:"), offer);
        // The answerer negotiates the offer with false and returns its answer SDP; a null return
        // means the offer was rejected.
        byte[] answer = bob.negotiateMedia(call, offer.getBytes(), false);
        assertNotNull(answer, "bob accepts the offer");
        String a = new String(answer);
        assertTrue(a.contains("RTP/SAVP") && a.contains("a=candidate:"), a);
        // Each side generates its own send key, so the inline keys of offer and answer must
        // differ.
        assertNotEquals(key(offer), key(a), "each side sends with its own key");
        // The second stage uses true on both sides: the offerer passes the answer SDP, and the
        // answerer passes null because the ACK carries no SDP.
        assertNotNull(alice.negotiateMedia(call, answer, true), "alice takes the answer");
        assertNotNull(bob.negotiateMedia(call, null, true), "bob takes the ACK");

        // The ICE adapters are taken only after all four negotiation steps, when both sides have
        // their remote candidates.
        IceSessionAdapter ia = alice.getSession(call).getMediaSessionAdapter(), ib = bob.getSession(call).getMediaSessionAdapter();
        byte[] rtp = new byte[172];
        // 0x80 sets the RTP version bits to 2 with no padding, extension or CSRCs; the rest of the
        // header stays zero.
        rtp[0] = (byte) 0x80;
        // Each direction is tried in turn, sending up to 100 packets 100 ms apart (about 10 s) and
        // stopping as soon as the receiver counts one, which allows time for the ICE checks to
        // complete.
        for (IceSessionAdapter[] fromTo : new IceSessionAdapter[][] { { ia, ib }, { ib, ia } }) {
            for (int i = 0; i < 100 && fromTo[1].getAudioPacketsReceived() == 0; i++) {
                fromTo[0].sendAudio(1, ByteBuffer.wrap(rtp));
                Thread.sleep(100);
            }
        }
        assertTrue(ib.getAudioPacketsReceived() > 0, "bob receives alice's audio over the selected pair");
        assertTrue(ia.getAudioPacketsReceived() > 0, "alice receives bob's audio: the answerer ran its checks too");
        for (GIPSMediaManagerImpl m : new GIPSMediaManagerImpl[] { alice, bob }) {
            // The first media stream key is taken as the audio channel; both managers must have
            // set SRTP policies for sending and for receiving.
            GIPSChannel channel = (GIPSChannel) m.getSession(call).getMediaStream((String) m.getSession(call).getMediaStreamKeys().get(0));
            assertNotNull(channel.getSRTPSendPolicy(), "SRTP send key set");
            assertNotNull(channel.getSRTPReceivePolicy(), "SRTP receive key set");
        }
        alice.releaseSession(call);
        bob.releaseSession(call);
    }

    @Test
    void theSettingsOfOneCallStayWithIt() throws Exception {
        GIPSMediaManagerImpl m = softphone("carol");
        // The listener is asked for properties per call id and returns the conference flag only
        // for ids starting with "conference".
        m.addListener(new MediaManagerListener() {
            public Properties getProperties(String callId) {
                Properties p = new Properties();
                if (callId.startsWith("conference")) p.setProperty("media.session.conference", "true");
                return p;
            }
            public void mediaEventReceived(com.ibm.collaboration.realtime.telephony.media.MediaEvent evt) {}
        });
        String conference = "conference-" + System.nanoTime(), call = "call-" + System.nanoTime();
        m.getLocalSessionDescription(conference, false);
        m.getLocalSessionDescription(call, false);
        // The conference call was negotiated first on the same manager, so a flag leaking between
        // sessions would show up on the second call.
        assertNull(m.getSession(call).get("media.session.conference"), "a conference's setting is not another call's");
        m.releaseSession(conference);
        m.releaseSession(call);
    }

    @Test
    void pausingAndResumingVideoReachesTheVideoChannel() throws Exception {
        System.setProperty("gips.video.captureDevices", "camera"); // the video engine stand-in has a camera
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Properties p = Preferences.getPreferences().getProperties();
        p.setProperty("media.session.address", "127.0.0.1");
        p.setProperty("media.session.video", "true");
        p.setProperty("media.session.video.codecs", "H263");
        GIPSMediaManagerImpl bob = new GIPSMediaManagerImpl();
        bob.init(p);
        String call = "video-" + System.nanoTime();
        // The manager acts as answerer to an inline offer with audio and one H263 video line,
        // which creates the video channel that startVideo then uses.
        assertNotNull(bob.negotiateMedia(call, ("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 6000 RTP/AVP 0\r\nm=video 6002 RTP/AVP 34\r\na=rtpmap:34 H263/90000\r\n").getBytes(), false));
        bob.startVideo(call, new Canvas(shell, 0), new Canvas(shell, 0));
        MediaSession session = bob.getSession(call);
        GIPSVideoChannel video = null;
        // Streams are searched by type rather than by key; if more than one matched, the last one
        // would be kept.
        for (Object key : session.getMediaStreamKeys()) {
            if (session.getMediaStream((String) key) instanceof GIPSVideoChannel) video = (GIPSVideoChannel) session.getMediaStream((String) key);
        }
        for (long end = System.currentTimeMillis() + 10000; !video.isSending() && System.currentTimeMillis() < end; ) {
            // readAndDispatch returns false when no event is queued, so the loop sleeps 10 ms
            // rather than spinning; the wait is bounded at 10 s.
            if (!display.readAndDispatch()) Thread.sleep(10); // the video starts on the display thread
        }
        assertTrue(video.isSending(), "video started");
        // Pause and resume are asserted straight after the call, without pumping the display,
        // unlike the start.
        bob.pauseVideo(call, true);
        assertFalse(video.isSending(), "paused");
        bob.pauseVideo(call, false);
        assertTrue(video.isSending(), "resumed");
        bob.stopVideo(call);
        bob.releaseSession(call);
        shell.dispose();
        System.clearProperty("gips.video.captureDevices");
    }

    @Test
    void aPeerThatMovesGetsTheAudioOnlyAtItsNewAddress() throws Exception {
        GIPSMediaManagerImpl bob = softphone("bob");
        String call = "moved-" + System.nanoTime();
        for (int v = 1; v <= 2; v++) { // the offer, then a re-offer from another session address
            assertNotNull(bob.negotiateMedia(call, ("v=0\r\no=- 1 " + v + " IN IP4 127.0.0." + v + "\r\ns=-\r\nc=IN IP4 127.0.0." + v
                    + "\r\nt=0 0\r\nm=audio 6000 RTP/AVP 0\r\n").getBytes(), false));
        }
        java.util.List<?> streams = bob.getSession(call).getMediaStreamKeys();
        // Exactly one stream, keyed by the new address, shows that the re-offer replaced the old
        // stream rather than adding a second one.
        assertTrue(streams.size() == 1 && streams.get(0).toString().startsWith("rtp://127.0.0.2:6000/"), streams.toString());
        bob.releaseSession(call);
    }
}
