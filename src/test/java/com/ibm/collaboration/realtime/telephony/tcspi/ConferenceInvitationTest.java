/*
 * Drives a conference invitation end to end against a real SIP peer. The test builds an extension
 * registry from two plugin.xml files, signs alice in and starts the softphone activator with proxy
 * bundle objects. It then registers the SIP stack at a sipp registrar and lets a sipp conference
 * scenario send its MESSAGE and INVITE to the stack's port. A listener on the softphone call
 * service queues every CallEvent and accepts incoming calls; await drains that queue strictly in
 * arrival order. The last step feeds a second invitation straight into handleMessage.
 */
package com.ibm.collaboration.realtime.telephony.tcspi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.TCSPISoftphoneServiceProvider;
import com.ibm.telephony.conferencing.ConferenceService;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The conference server's SIP side (sipp on loopback) sends the invitation as a SIP MESSAGE
 * to the softphone; the conference provider announces it, it is accepted through the softphone's
 * call service, and the server's INVITE naming the place is answered as the call's SIP leg.
 */
class ConferenceInvitationTest {
    static final String P = "src/main/plugins/";
    /**
     * Filled on the listener's thread and drained by await on the test thread; it is unbounded, so
     * no event is dropped while the test waits.
     */
    final LinkedBlockingQueue<CallEvent> events = new LinkedBlockingQueue<CallEvent>();

    /**
     * Binds a UDP socket to port 0 so the system picks a free port, then closes it and returns the
     * number; nothing holds the port until sipp binds it.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
    }
    /**
     * One sipp run: -m 1 stops after one call, and -timeout 20s with -timeout_error turns a stall
     * into a failing exit code. Extra arguments such as the remote host:port go after these;
     * output goes to target/sipp-<scenario>.log, and target must exist since it is the working
     * directory.
     */
    static Process sipp(String scenario, String... more) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of("sipp", "-sf", new File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(freePort()), "-m", "1", "-timeout", "20s", "-timeout_error", "-nostdin", "-trace_err"));
        cmd.addAll(List.of(more));
        return new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-" + scenario + ".log")).start();
    }
    /**
     * Every event taken, matching or not, is appended to seen and is gone from the queue, so
     * awaiting callReady before incomingCall would consume incomingCall. Each poll waits up to 15
     * s, so the total time grows with unrelated events; an empty queue fails the test with seen in
     * the message, and the null return is never reached.
     */
    CallEvent await(String type, String callId, List<String> seen) throws Exception {
        CallEvent e;
        while ((e = events.poll(15, TimeUnit.SECONDS)) != null) {
            seen.add(e.getEventType() + ":" + e.getCallId());
            if (e.getEventType().equals(type) && callId.equals(e.getCallId())) return e;
        }
        fail(type + " not among " + seen);
        return null;
    }

    @Test
    void invitationOverSipIsAcceptedAndTheSipLegJoined(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // Set before the activator starts, so the keystore is created under the per-test temporary
        // directory.
        com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
        Object token = new Object();
        // The same object is master and user token; addContribution needs it for the contributions
        // to be accepted.
        IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
        for (String id : new String[] { "com.ibm.collaboration.realtime.telephony.core", Activator.PLUGIN_ID }) {
            reg.addContribution(new FileInputStream(P + id + "/plugin.xml"), ContributorFactorySimple.createContributor(id), false, id, null, token);
        }
        RegistryFactory.setDefaultRegistryProvider(() -> reg);
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID); // alice of the community-server stand-in
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // Waits up to 5 s (100 × 50 ms); the loop ends without failing if login never completes.
        for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
        // Any Bundle method other than these two returns null, which throws NullPointerException
        // for a primitive return type.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (p, m, a) -> m.getName().equals("getVersion") ? new Version(8, 0, 0) : m.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID : null);
        new Activator().start((BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getBundle") ? bundle : null));
        // The cast assumes the TCSPI provider is second in the activator's list; another order
        // fails here with ClassCastException.
        TCSPISoftphoneServiceProvider tcspi = (TCSPISoftphoneServiceProvider) Activator.getDefault().getSoftphoneServiceProviders().get(1);
        SoftphoneCallServiceProvider facade = new SoftphoneCallServiceProvider(); // the call service the core holds
        facade.addListener(e -> {
            events.add(e);
            if ("incomingCall".equals(e.getEventType())) // as the call window accepts: the local user joins the conference
                facade.addParticipants(facade.acceptIncomingCall(e.getCallId()), List.of(com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil
                        .createAddress(com.ibm.collaboration.realtime.people.PeopleUtil.getLocalPerson(community.getId()))));
        });
        facade.initialize();

        // the softphone's SIP stack starts with its registration (at a sipp registrar)
        int registrarPort = freePort();
        // The registrar serves one REGISTER; only its exit within 20 s is checked below, not its
        // exit code.
        Process registrar = new ProcessBuilder("sipp", "-sf", new File("src/test/resources/sipp/registrar.xml").getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(registrarPort), "-m", "1", "-timeout", "20s", "-nostdin").directory(new File("target")).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp-conf-registrar.log")).start();
        // Gives sipp time to bind its port before the registration is sent.
        Thread.sleep(300);
        Properties reg1 = new Properties();
        reg1.setProperty("community.id", community.getId());
        reg1.setProperty("sip.user.name", "sip:alice@127.0.0.1");
        reg1.setProperty("sip.proxy.address", "sip:127.0.0.1:" + registrarPort);
        reg1.setProperty("sip.authorization.id", "alice");
        reg1.setProperty("sip.authorization.password", "alice-pw");
        Activator.getDefault().getSIPSoftphoneServiceProvider().register(reg1);
        assertTrue(registrar.waitFor(20, TimeUnit.SECONDS));
        // The softphone's port is read from the stack's first listening point and passed to the
        // conference scenario as its target.
        int sipPort = ((javax.sip.ListeningPoint) com.ibm.collaboration.realtime.telephony.softphone.sip.SIPDispatcher.getSipStack().getListeningPoints().next()).getPort();

        Process server = sipp("conference.xml", "127.0.0.1:" + sipPort);
        List<String> seen = new ArrayList<String>();
        // The scenario's place id is the call id the events carry; callReady is awaited second
        // because await discards what it passes.
        await("incomingCall", "place-sip", seen);
        await("callReady", "place-sip", seen);
        assertEquals(1, ConferenceService.getInstance().getResponse("place-sip", community.getUserId()), "accepted at the server");
        assertFalse(seen.stream().anyMatch(t -> t.startsWith("callServiceError")), "alice joined without an error: " + seen);
        assertTrue(ConferenceService.getInstance().participants("place-sip").containsKey(community.getUserId()), "alice is in the conference");
        assertNotNull(tcspi.getCallId("place-sip").getConnectionId(), "the SIP leg belongs to the conference call");
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        // sipp exits 0 only when the whole scenario completed; a stall past 20 s gives an error
        // code because of -timeout_error.
        assertEquals(0, server.exitValue(), "200 to MESSAGE, 180 and 200 with SDP to INVITE, 200 to the server's BYE");

        // An invitation of a provider with no configuration in that community is not announced or answered.
        Properties p = new Properties();
        p.setProperty("placeId", "place-2");
        p.setProperty("serviceProviderId", "com.example.OtherConference");
        p.setProperty("contactId", "bob");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        p.storeToXML(out, "TelephonyInvite");
        // The body is the Properties XML inside a raw SIP MESSAGE; handleMessage returns true
        // although nothing is announced or answered, as the next two asserts show.
        assertTrue(tcspi.handleMessage("msg-2", "MESSAGE sip:alice@127.0.0.1 SIP/2.0\r\nContent-Type: text/xml\r\n\r\n" + out));
        assertNull(ConferenceService.getInstance().getResponse("place-2", community.getUserId()));
        assertFalse(tcspi.isValid("place-2"));
    }
}
