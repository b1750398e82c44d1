package com.ibm.collaboration.realtime.telephony.softphone.media;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two softphones' media managers in one program: SDP offer and answer with SRTP keys and ICE
 * candidates, then audio packets over the pair ICE selected.
 */
class MediaNegotiationTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void keyStore() {
        // the SRTP keys' random numbers come from the softphone's JSSE provider, which writes its key store
        Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
    }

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

    static String key(String sdp) {
        int i = sdp.indexOf("inline:");
        assertTrue(i > 0, sdp);
        return sdp.substring(i, sdp.indexOf('\n', i)).trim();
    }

    @Test
    void twoSoftphonesAgreeOnSrtpKeysAndIceAndSendAudioOverTheSelectedPair() throws Exception {
        GIPSMediaManagerImpl alice = softphone("alice"), bob = softphone("bob");
        String call = "call-" + System.nanoTime();
        String offer = new String(alice.getLocalSessionDescription(call, false));
        assertTrue(offer.contains("RTP/SAVP") && offer.contains("a=crypto:") && offer.contains("a=candidate:"), offer);
        byte[] answer = bob.negotiateMedia(call, offer.getBytes(), false);
        assertNotNull(answer, "bob accepts the offer");
        String a = new String(answer);
        assertTrue(a.contains("RTP/SAVP") && a.contains("a=candidate:"), a);
        assertNotEquals(key(offer), key(a), "each side sends with its own key");
        assertNotNull(alice.negotiateMedia(call, answer, true), "alice takes the answer");

        IceSessionAdapter ia = alice.getSession(call).getMediaSessionAdapter(), ib = bob.getSession(call).getMediaSessionAdapter();
        byte[] rtp = new byte[172];
        rtp[0] = (byte) 0x80;
        for (int i = 0; i < 100 && ib.getAudioPacketsReceived() == 0; i++) {
            ia.sendAudio(1, ByteBuffer.wrap(rtp));
            Thread.sleep(100);
        }
        assertTrue(ib.getAudioPacketsReceived() > 0, "bob receives alice's audio over the selected pair");
        for (GIPSMediaManagerImpl m : new GIPSMediaManagerImpl[] { alice, bob }) {
            GIPSChannel channel = (GIPSChannel) m.getSession(call).getMediaStream((String) m.getSession(call).getMediaStreamKeys().get(0));
            assertNotNull(channel.getSRTPSendPolicy(), "SRTP send key set");
            assertNotNull(channel.getSRTPReceivePolicy(), "SRTP receive key set");
        }
        alice.releaseSession(call);
        bob.releaseSession(call);
    }
}
