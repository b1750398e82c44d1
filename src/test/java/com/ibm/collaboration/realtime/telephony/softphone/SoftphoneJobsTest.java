/*
 * Runs the softphone plug-in outside the platform against sipp processes on loopback. plugin
 * builds an extension registry from the core and softphone plugin.xml files, fakes the OSGi bundle
 * and context with dynamic proxies, signs a user in and starts the Activator. From then on its SIP
 * provider feeds every call event into the static events queue. The tests register with sipp
 * registrars, place and answer calls, and read media state from the GIPSChannel objects the calls
 * create. Since activator, communityId and events are static and SipTlsRegistrationTest calls
 * plugin too, tests drain or clear events before relying on them.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The softphone jobs: its plug-in's providers and media engine from the extension registry, and
 * registration and calls against Debian's sipp on loopback.
 */
class SoftphoneJobsTest {
    /**
     * Plug-in folders relative to the working directory, each holding a plugin.xml.
     */
    static final String P = "src/main/plugins/";
    static Activator activator;
    static String communityId;
    /**
     * Filled by the listener the setup adds to the SIP provider. Tests poll it with timeouts and
     * clear it before a new scenario, so events left over from earlier steps do not match.
     */
    static final LinkedBlockingQueue<CallEvent> events = new LinkedBlockingQueue<CallEvent>();

    @BeforeAll
    static void plugin(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // outside the platform the plug-in has no state folder for its key store
        Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
        // One token serves as master and user key for both contributions.
        Object token = new Object();
        IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
        for (String id : new String[] { "com.ibm.collaboration.realtime.telephony.core", "com.ibm.collaboration.realtime.telephony.softphone" }) {
            reg.addContribution(new FileInputStream(P + id + "/plugin.xml"), ContributorFactorySimple.createContributor(id), false, id, null, token);
        }
        // Installing the registry as the default is how the activator and the core factories find
        // the contributions.
        RegistryFactory.setDefaultRegistryProvider(() -> reg);
        // The proxy answers getVersion with 8.0.0 and getSymbolicName with the plug-in id, and
        // returns null for any other method.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (p, m, a) -> m.getName().equals("getVersion") ? new Version(8, 0, 0) : m.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID : null);
        // The context only hands out that bundle.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID); // alice of the community-server stand-in
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // Waits up to 5 s for the login; the community id read next is what registration and
        // address put into every request.
        for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
        communityId = community.getId();
        activator = new Activator();
        // Started after the login so the community is already signed in; the event listener is
        // added once here, for every test.
        activator.start(context);
        activator.getSIPSoftphoneServiceProvider().addListener(events::add);
    }

    /**
     * Binding a UDP socket to port 0 lets the system pick a free port, which is released again for
     * sipp or the registrar to take.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
    }

    /** Runs a sipp scenario of src/test/resources/sipp on a loopback port, for one call at most. */
    static Process sipp(int port, String scenario, int calls, String... more) throws Exception {
        // The scenario path is made absolute because sipp runs in target. -m stops sipp after that
        // many calls, and -timeout with -timeout_error makes a scenario that stalls for 20 s exit
        // with an error code, which the exitValue checks catch.
        List<String> cmd = new java.util.ArrayList<String>(List.of("sipp", "-sf", new File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(port), "-m", String.valueOf(calls), "-timeout", "20s", "-timeout_error", "-nostdin", "-trace_err"));
        // Extra arguments go last, such as the softphone's host and port for scenarios that place
        // calls.
        cmd.addAll(List.of(more));
        // Output goes to target/sipp-<scenario>.log, to be read after a failure.
        return new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-" + scenario + ".log")).start();
    }

    static Properties registration(int port, String user, String password) {
        Properties p = new Properties();
        p.setProperty("community.id", communityId);
        p.setProperty("sip.user.name", "sip:" + user + "@127.0.0.1");
        p.setProperty("sip.proxy.address", "sip:127.0.0.1:" + port);
        p.setProperty("sip.authorization.id", user);
        p.setProperty("sip.authorization.password", password);
        return p;
    }

    @Test
    void providersAndMediaEngineComeFromThePlugin() {
        List<?> providers = activator.getSoftphoneServiceProviders();
        assertEquals(2, providers.size()); // the SIP provider (the default) first, then the conference one
        assertSame(activator.getSIPSoftphoneServiceProvider(), providers.get(0));
        // The media engine class name comes from the plug-in's extension.
        assertEquals("com.ibm.collaboration.realtime.telephony.softphone.media.GIPSMediaManagerImpl", Activator.getMediaEngineExtension());
    }

    @Test
    void registersWithSippAndAChallengeIsAFailureEvent() throws Exception {
        SIPSoftphoneServiceProvider sip = activator.getSIPSoftphoneServiceProvider();
        int port = freePort();
        // Two calls in the scenario: the REGISTER and the un-REGISTER that follow.
        Process registrar = sipp(port, "registrar.xml", 2);
        // Gives sipp 300 ms to bind its port before the softphone sends.
        Thread.sleep(300);
        Properties reg = registration(port, "alice", "alice-pw");
        sip.register(reg);
        sip.unregister(reg);
        assertTrue(registrar.waitFor(20, TimeUnit.SECONDS));
        // Exit code 0 means sipp ran the scenario twice without a timeout.
        assertEquals(0, registrar.exitValue(), "the registrar saw REGISTER and un-REGISTER");
        // poll without a timeout returns at once; null means no failure was reported.
        assertNull(events.poll(), "no failure event");

        // over UDP the softphone sends no credentials (only over TLS): the challenge is a failure
        port = freePort();
        Process challenge = sipp(port, "challenge.xml", 1);
        Thread.sleep(300);
        sip.register(registration(port, "bob", "wrong"));
        CallEvent e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals("callServiceError", e.getEventType());
        assertTrue(challenge.waitFor(20, TimeUnit.SECONDS));
    }

    /**
     * Address of a participant in the signed-in community with the given URI.
     */
    static com.ibm.collaboration.realtime.telephony.Address address(String participantId, String uri) {
        com.ibm.collaboration.realtime.telephony.Address a = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createAddress();
        a.setParticipantId(participantId);
        a.setCommunityId(communityId);
        a.setAddressUri(uri);
        return a;
    }

    /** Through the call-service facade the core holds: it starts the providers and routes a call to the first that takes it. */
    @Test
    void callsSippThroughTheFacadeAndHangsUp() throws Exception {
        com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider facade =
                new com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider();
        // initialize starts the providers behind the facade.
        facade.initialize();
        SIPSoftphoneServiceProvider sip = activator.getSIPSoftphoneServiceProvider();
        // Registering first starts the SIP stack the call will use.
        register(sip);
        int uasPort = freePort();
        // sipp's built-in uas scenario answers one INVITE and then expects ACK and BYE; -m 1 makes
        // it exit after that call.
        Process uas = new ProcessBuilder("sipp", "-sn", "uas", "-i", "127.0.0.1", "-p", String.valueOf(uasPort), "-m", "1",
                "-timeout", "20s", "-timeout_error", "-nostdin").directory(new File("target")).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp-uas.log")).start();
        Thread.sleep(300);
        // Drops events left from registration, so the loop below sees only this call's events.
        events.clear();
        String me = com.ibm.collaboration.realtime.people.PeopleUtil.getLocalPerson(communityId).getContactId();
        com.ibm.collaboration.realtime.telephony.CallOptions options = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createCallOptions();
        Properties callProps = new Properties();
        callProps.setProperty("placeId", "place-" + uasPort);
        options.setProperties(callProps);
        // no provider supplies the SIP provider a configuration, so the facade finds none to start a call
        assertThrows(com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException.class,
                () -> facade.startCall(List.of(address("uas", "sip:service@127.0.0.1:" + uasPort)), options));
        // Called on the SIP provider directly, with the local user first and the remote address
        // second, the call goes through.
        com.ibm.collaboration.realtime.telephony.internal.service.CallId cid = sip.startCall(
                List.of(address(me, "sip:alice@127.0.0.1"), address("uas", "sip:service@127.0.0.1:" + uasPort)), options);
        assertNotNull(cid);
        CallEvent e;
        List<String> types = new java.util.ArrayList<String>();
        while (!types.contains("callReady") && (e = events.poll(10, TimeUnit.SECONDS)) != null) types.add(e.getEventType());
        assertTrue(types.contains("participantConnected") && types.contains("callReady"), types.toString());
        facade.muteParticipant(cid, me); // the facade hands the call's operations to the provider that holds it
        // Skips events until participantMuted; each poll waits up to 10 s.
        while (!"participantMuted".equals((e = events.poll(10, TimeUnit.SECONDS)).getEventType())) { }
        facade.endCall(cid);
        // Ending the call sends BYE, which lets the uas scenario finish with exit code 0.
        assertTrue(uas.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, uas.exitValue(), "INVITE answered with SDP, ACK, BYE");
        // After the hang-up no provider holds the call id, so ending it again throws.
        assertThrows(com.ibm.collaboration.realtime.telephony.exception.UnknownCallException.class, () -> facade.endCall(cid), "no provider holds the call");
    }

    /** Registers alice with a sipp registrar, which starts the softphone's SIP stack. */
    static void register(SIPSoftphoneServiceProvider sip) throws Exception {
        int port = freePort();
        Process registrar = sipp(port, "registrar.xml", 1);
        Thread.sleep(300);
        sip.register(registration(port, "alice", "alice-pw"));
        assertTrue(registrar.waitFor(20, TimeUnit.SECONDS));
    }

    static int sipPort() {
        // The first listening point of the softphone's stack gives the port that caller scenarios
        // must send to.
        return ((javax.sip.ListeningPoint) com.ibm.collaboration.realtime.telephony.softphone.sip.SIPDispatcher.getSipStack().getListeningPoints().next()).getPort();
    }

    /** Waits for the call event of the given type, gathering the types seen on the way. */
    static CallEvent await(String type, List<String> seen) throws Exception {
        CallEvent e;
        // Each poll waits up to 15 s. Events before the wanted type are consumed and only recorded
        // in seen, so a later await cannot find them.
        while ((e = events.poll(15, TimeUnit.SECONDS)) != null) {
            seen.add(e.getEventType());
            if (e.getEventType().equals(type)) return e;
        }
        // fail throws, so the return below is never reached.
        fail(type + " not among " + seen);
        return null;
    }

    @Test
    void answersSippCallerThenMutesSendsDtmfHoldsResumesAndSeesACancel() throws Exception {
        SIPSoftphoneServiceProvider sip = activator.getSIPSoftphoneServiceProvider();
        register(sip);
        events.clear();
        List<String> seen = new java.util.ArrayList<String>();
        // caller.xml calls the softphone's SIP port once the softphone is registered.
        Process caller = sipp(freePort(), "caller.xml", 1, "127.0.0.1:" + sipPort());
        CallEvent incoming = await("incomingCall", seen);
        // The call id from the incoming event is what connectIncomingCall accepts; it returns the
        // id used for the later operations.
        com.ibm.collaboration.realtime.telephony.internal.service.CallId cid = sip.connectIncomingCall(incoming.getCallId(),
                com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createCallOptions());
        await("callReady", seen);
        GIPSChannel channel = null; // the stand-in voice channel of this call
        // Searches ids 1 to 999 and keeps the first channel that exists.
        for (int i = 1; i < 1000 && channel == null; i++) channel = GIPSChannel.getChannel(i);
        // The sending flag in the call statistics shows that audio goes out once the call is
        // ready.
        assertTrue((Boolean) channel.getCallStats().get("sending"), channel.getCallStats().toString());
        String me = com.ibm.collaboration.realtime.people.PeopleUtil.getLocalPerson(communityId).getContactId();
        sip.muteParticipant(cid, me);
        await("participantMuted", seen);
        assertTrue(channel.isMuted());
        // This single DTMF 1 is the first entry the channel records.
        sip.sendDtmfEvent(cid, 1);
        // a passcode goes out as DTMF events on a computer endpoint: 1, 2, '#' (11)
        com.ibm.collaboration.realtime.telephony.Call call = (com.ibm.collaboration.realtime.telephony.Call) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { com.ibm.collaboration.realtime.telephony.Call.class }, (p, m, a) -> {
                    // The endpoint proxy returns true only for isComputer, so the passcode goes
                    // out as DTMF events on the call.
                    if (m.getName().equals("getEndpoint")) return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] { com.ibm.collaboration.realtime.telephony.EndpointDescriptor.class }, (q, n, b) -> n.getName().equals("isComputer"));
                    // sendDtmfEvent is forwarded to the SIP provider with this call's id; getId
                    // returns that id, and every other method returns null.
                    if (m.getName().equals("sendDtmfEvent")) sip.sendDtmfEvent(cid, (Integer) a[0]);
                    return m.getName().equals("getId") ? cid.getId() : null;
                });
        com.ibm.collaboration.realtime.telephony.softphone.util.PassCodeListener.sendPasscode(call, "12#");
        // The direct 1 is followed by the passcode 12#, with # sent as 11, giving 1, 1, 2, 11.
        assertEquals(List.of(1, 1, 2, 11), channel.getSentDTMF());
        sip.pauseCall(cid);
        await("callPaused", seen);
        // One second lets the re-INVITE exchange finish before the channel's hold state is
        // checked.
        Thread.sleep(1000);
        assertTrue(channel.isOnHold(), "on hold after the re-INVITE");
        sip.resumeCall(cid);
        await("callResumed", seen);
        Thread.sleep(1000);
        assertFalse(channel.isOnHold());
        // The scenario itself hangs up after the resume.
        await("callTerminated", seen); // the caller hangs up
        assertTrue(caller.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, caller.exitValue(), "200 to INVITE, two re-INVITEs (the hold offers sendonly), 200 to BYE");

        // a caller who gives up while the softphone rings
        seen.clear();
        // cancel.xml sends an INVITE and cancels it while the softphone rings, so the call ends
        // unanswered.
        Process cancel = sipp(freePort(), "cancel.xml", 1, "127.0.0.1:" + sipPort());
        await("incomingCall", seen);
        await("callTerminated", seen);
        assertTrue(cancel.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, cancel.exitValue(), "200 to CANCEL, 487 to INVITE");
    }

    static boolean sending(GIPSChannel c) {
        // Reads the sending flag from the channel's call statistics.
        return (Boolean) c.getCallStats().get("sending");
    }

    /** sipp's caller holds the call (re-INVITE with a=sendonly) and resumes it: the call's one channel stops and starts sending. */
    @Test
    void sippCallersHoldAndResumeHoldTheOneChannel() throws Exception {
        SIPSoftphoneServiceProvider sip = activator.getSIPSoftphoneServiceProvider();
        register(sip);
        events.clear();
        List<String> seen = new java.util.ArrayList<String>();
        Process caller = sipp(freePort(), "caller-hold.xml", 1, "127.0.0.1:" + sipPort());
        sip.connectIncomingCall(await("incomingCall", seen).getCallId(), com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createCallOptions());
        await("callReady", seen);
        GIPSChannel channel = null;
        for (int i = 1; i < 1000 && channel == null; i++) channel = GIPSChannel.getChannel(i);
        assertTrue(sending(channel));
        // Polls up to 50 × 100 ms = 5 s for sending to turn false once sipp's hold arrives.
        for (int i = 0; i < 50 && sending(channel); i++) Thread.sleep(100); // sipp holds 2 s after the call is up
        Thread.sleep(500); // and acknowledges the answer; it resumes 2 s later
        // Held means not sending while the channel still exists rather than being destroyed.
        assertFalse(sending(channel) || channel.isDestroyed(), "held: " + channel.getCallStats());
        // Waits up to another 5 s for the resume to turn sending back on.
        for (int i = 0; i < 50 && !sending(channel); i++) Thread.sleep(100);
        assertTrue(sending(channel), "resumed: " + channel.getCallStats());
        // No channel with the next id shows that the resume reused the call's one channel.
        assertNull(GIPSChannel.getChannel(channel.getId() + 1), "no new channel");
        await("callTerminated", seen);
        assertTrue(caller.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, caller.exitValue(), "200 to the INVITE, the hold and the resume, 200 to BYE");
    }
}
