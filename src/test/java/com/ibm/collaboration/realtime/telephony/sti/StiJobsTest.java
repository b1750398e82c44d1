/*
 * Builds an in-process Eclipse environment from the plug-ins' plugin.xml files, signs in to the
 * community, starts the softphone activator with a proxy bundle context and the STI activator with
 * in-memory preferences, then initialises the softphone call facade, whose events all go into one
 * shared queue. The tests share this setup and run in the declared @Order: the first leaves the
 * STI session connected, the second needs the softphone registration at the server, the third
 * stores routing rules that the fourth clears, and the fifth places a call through the core API
 * and reads the call trace. Calls are answered by an external sipp process on a free UDP port, and
 * the tests wait for results by polling the event queue or the server with bounded timeouts.
 */
package com.ibm.collaboration.realtime.telephony.sti;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.preferences.SUTEndpointCondition;
import com.ibm.collaboration.realtime.telephony.sti.service.CallData;
import com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider;
import com.ibm.collaboration.realtime.telephony.sti.service.STIServiceDebugger;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.util.XmlGenerator;
import com.ibm.telephony.sti.TelephonyApplicationServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.xml.sax.InputSource;

/**
 * The unified-telephony jobs against the in-process telephony server stand-in: the plug-in's
 * session with it, the softphone it registers and whose legs it answers, the routing rules made of
 * the endpoint conditions, and the debugger's calls.
 */
@TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class StiJobsTest {
    /**
     * Relative path, so the tests must run with the project root as the working directory.
     */
    static final String P = "src/main/plugins/";
    /**
     * Handed out by the STI activator's overridden getPreferenceStore, so preference changes in
     * setup and tests stay in memory.
     */
    static final PreferenceStore prefs = new PreferenceStore();
    /**
     * Receives every facade event; tests clear it before a step and drain it through await, so
     * leftover events from earlier steps are dropped.
     */
    static final LinkedBlockingQueue<CallEvent> events = new LinkedBlockingQueue<CallEvent>();
    static String communityId;
    static STICallServiceProvider sut;
    static SoftphoneCallServiceProvider facade;
    static TelephonyApplicationServer server;
    /**
     * Test 5 raises this logger to FINE and then expects the call id in the calls.log file next to
     * the trace file.
     */
    static final java.util.logging.Logger TRACE = java.util.logging.Logger.getLogger(com.ibm.collaboration.realtime.telephony.impl.CallDiagnostics.class.getName());

    @BeforeAll
    static void plugins(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // The SIP key store path must be set before the softphone activator starts and creates
        // keys.
        com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
        Object token = new Object();
        // The same token is used as master and user token, which lets the contributions below be
        // added with it.
        IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
        System.setProperty("system.trace.file", dir.resolve("trace.log").toString());
        for (String id : new String[] { "com.ibm.collaboration.realtime.telephony.core", "com.ibm.collaboration.realtime.telephony.softphone", Activator.PLUGIN_ID,
                "com.ibm.collaboration.realtime.telephony.ui" }) {
            // Each plug-in's plugin.xml is contributed under its own id, so extensions resolve as
            // if the four bundles were installed.
            reg.addContribution(new FileInputStream(P + id + "/plugin.xml"), ContributorFactorySimple.createContributor(id), false, id, null, token);
        }
        // Must come before the activators start, so registry lookups made during their start see
        // these contributions.
        RegistryFactory.setDefaultRegistryProvider(() -> reg);
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // Waits for the sign-in for at most 100 × 50 ms = 5 s, and then continues whether or not
        // it succeeded.
        for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
        communityId = community.getId();
        // The proxy bundle answers only getVersion (8.0.0) and getSymbolicName; every other call
        // returns null, and the context's only answer is this bundle from getBundle.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (p, m, a) -> m.getName().equals("getVersion") ? new Version(8, 0, 0) : m.getName().equals("getSymbolicName") ? "com.ibm.collaboration.realtime.telephony.softphone" : null);
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
        new com.ibm.collaboration.realtime.telephony.softphone.Activator().start(context);
        // the STI plug-in, its preferences in memory
        new Activator() {
            public IPreferenceStore getPreferenceStore() {
                return prefs;
            }
        };
        prefs.setValue("sutHost", "localhost");
        // A comma-separated list with a space after the comma; test 1 relies on that space
        // surviving the split.
        prefs.setValue("sutHostExcludes", "sut.example.com, localhost");
        facade = new SoftphoneCallServiceProvider();
        facade.addListener(events::add);
        // events.clear() follows because initialisation already raised events; without it, await
        // in test 1 would first see those events.
        facade.initialize(); // starts the softphone providers, the SUT one among them
        events.clear(); // the conference provider's service, available with alice's sign-in
        // Both are process-wide instances shared by every test.
        sut = STICallServiceProvider.getInstance();
        server = TelephonyApplicationServer.getInstance();
    }

    /**
     * Polls up to 15 s for each event, records every event as "type:participant" in seen and
     * returns the first one of the given type; events before it are consumed. The total wait has
     * no limit while events keep arriving, and it fails only after 15 s with no event at all.
     */
    static CallEvent await(String type, List<String> seen) throws Exception {
        CallEvent e;
        while ((e = events.poll(15, TimeUnit.SECONDS)) != null) {
            seen.add(e.getEventType() + ":" + e.getParticipantId());
            if (e.getEventType().equals(type)) return e;
        }
        fail(type + " not among " + seen);
        return null;
    }

    /** The excluded host is not connected to; then the session opens, and the platform shutdown ends it. */
    @Test
    @org.junit.jupiter.api.Order(1)
    void excludedHostThenSessionThenShutdown() throws Exception {
        assertEquals(List.of("sut.example.com", " localhost"), List.of(Activator.getDefault().getSUTHostExcludes()));
        assertFalse(sut.isServiceAvailable(), "localhost is excluded (its entry is trimmed)");
        // Leaves only the other host excluded, so the connect to localhost below goes ahead.
        Activator.getDefault().setSUTHostExcludes("sut.example.com");
        sut.connect(communityId);
        List<String> seen = new java.util.ArrayList<String>();
        await("serviceAvailable", seen);
        assertTrue(sut.isServiceAvailable());
        // handleShutdown must return true and end the session: availability is lost and
        // getStiService then throws.
        assertTrue(Activator.getDefault().handleShutdown());
        await("serviceUnavailable", seen);
        assertFalse(sut.isServiceAvailable());
        assertThrows(com.ibm.collaboration.realtime.telephony.exception.ServiceUnavailableException.class, () -> sut.getStiService());
        // Reconnects so the later tests have an open STI session.
        sut.connect(communityId);
        await("serviceAvailable", seen);
    }

    /**
     * Builds a call address in the community found at sign-in, with the participant id that events
     * will report.
     */
    static Address address(String participantId, String uri) {
        Address a = CallFactory.getInstance().createAddress();
        a.setParticipantId(participantId);
        a.setCommunityId(communityId);
        a.setAddressUri(uri);
        return a;
    }

    /** The softphone registers at the server's proxy; a call rings it, it answers by itself, and the server reaches the sipp callee. */
    @Test
    @org.junit.jupiter.api.Order(2)
    void softphoneRegistersAnswersItsLegAndCallsTheCallee() throws Exception {
        String aor = "sip:alice@127.0.0.1";
        // Waits up to 100 × 100 ms = 10 s for the softphone's contact to appear at the server.
        for (int i = 0; i < 100 && server.getRegisteredContact(aor) == null; i++) Thread.sleep(100);
        assertNotNull(server.getRegisteredContact(aor), "sti-SoftphoneRegistration and sti-SIPProxy became the softphone's registration");
        int port;
        // Binds a free UDP port and closes it at once, so sipp can bind the same port for the
        // callee.
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) { port = s.getLocalPort(); }
        // sipp must be on the PATH; its uas scenario handles one call (-m 1) and exits with an
        // error if nothing arrives within 20 s, so a zero exit value means the call was completed.
        Process uas = new ProcessBuilder("sipp", "-sn", "uas", "-i", "127.0.0.1", "-p", String.valueOf(port), "-m", "1", "-timeout", "20s", "-timeout_error", "-nostdin")
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-sti-uas.log")).start();
        // Gives sipp time to bind its port before the INVITE is sent.
        Thread.sleep(300);
        events.clear();
        CallOptions options = CallFactory.getInstance().createCallOptions();
        // The call properties name the STI service and the softphone's address of record, which
        // steers the call to the STI provider.
        options.setProperties(CallUtil.createCallProperties(communityId, "com.ibm.collaboration.realtime.telephony.sti.service", aor, null));
        CallId cid = facade.startCall(List.of(address("alice", aor), address("uas", "sip:service@127.0.0.1:" + port)), options);
        List<String> seen = new java.util.ArrayList<String>();
        String callee = "participantConnected:uas"; // the server's party, under the id the caller gave its address
        while (!seen.contains(callee)) await("participantConnected", seen);
        assertTrue(seen.contains("participantConnected:alice") && seen.contains(callee), seen.toString());
        // Maps the facade's call id to the SUT call manager's entry, whose CallData holds the
        // softphone leg's call id.
        CallId softphoneLeg = ((CallData) sut.getSUTCallManager().getCallId(cid.getId()).getProviderData()).getSoftphoneCallId();
        assertNotNull(softphoneLeg, "the softphone's leg was answered for the call");
        assertTrue(com.ibm.collaboration.realtime.telephony.softphone.Activator.getDefault().getSIPSoftphoneServiceProvider().isValid(softphoneLeg));
        // Ending the call must yield callTerminated, and sipp must then exit cleanly.
        facade.endCall(cid);
        await("callTerminated", seen);
        assertTrue(uas.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, uas.exitValue(), "INVITE answered with SDP, ACK, BYE");
    }

    /**
     * Registers a telephone endpoint with EndpointManager and returns it so callers can set fields
     * such as its ring seconds.
     */
    static EndpointDescriptor endpoint(String key, String uri) {
        EndpointDescriptor ed = CallFactory.getInstance().createEndpointDescriptor(key);
        ed.setAddressUri(uri);
        ed.setIsTelephone(true);
        EndpointManager.addEndpoint(ed);
        return ed;
    }

    /**
     * Jobs 4 and 5: conditions round-trip through XML and tokens, become rules on the server, and route a call that matches, not one that doesn't;
     * the ring-no-answer seconds of a telephone (the Preferred Numbers field, shown when a provider reports the capability) reach its device there.
     */
    @Test
    @org.junit.jupiter.api.Order(3)
    void conditionsBecomeRulesThatRouteOnlyMatchingCalls() throws Exception {
        // The capability is checked through a new core call manager.
        assertTrue(CallFactory.getInstance().createCallManager().isCapabilitySupported("endpointRingNoAnswerTimeout"), "the page's ring-no-answer field shows");
        endpoint("office", "tel:+4930111").setNoAnswerSeconds(12);
        endpoint("mobile", "tel:+4930222");
        SUTEndpointCondition c = new SUTEndpointCondition(SUTEndpointCondition.STATUS_AVAILABLE, "$*$", "office", null);
        c.setCaller("+4930999");
        c.setTimerange("1-------00002359");
        c.setNoAnswerEndpointKey("mobile");
        c.setNoAnswerSeconds(15);
        // Round trip through XML: toXml writes into the buffer, close ends the document, and the
        // DOM root element is passed to the parsing constructor.
        StringBuffer xml = new StringBuffer();
        XmlGenerator gen = new XmlGenerator(xml, 2, false);
        c.toXml(gen);
        gen.close();
        SUTEndpointCondition back = new SUTEndpointCondition(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement());
        assertEquals(c.getKey(), back.getKey(), xml.toString());
        // Each field read back is compared with what was set, including the time zone id that was
        // never set explicitly.
        assertEquals(List.of(2, "+4930999", "1-------00002359", "mobile", 15, c.getTimeZoneId()),
                List.of(back.getStatus(), back.getCaller(), back.getTimerange(), back.getNoAnswerEndpointKey(), back.getNoAnswerSeconds(), back.getTimeZoneId()));
        // The token constructor is checked on its status and ring seconds, and a second token line
        // checks that an out-of-range status falls back to STATUS_ANY.
        SUTEndpointCondition tokens = new SUTEndpointCondition(new StringTokenizer("$*$ office null 4 true mobile 20 null 10 null null x"));
        assertEquals(List.of(4, 20), List.of(tokens.getStatus(), tokens.getNoAnswerSeconds()), "a status past the tokens is kept only when more follow; else normalised");
        assertEquals(SUTEndpointCondition.STATUS_ANY, new SUTEndpointCondition(new StringTokenizer("$*$ office null 7 true null 10 null 10 null null x")).getStatus());

        // Saving the endpoints with the condition added makes the provider store rules at the
        // server.
        EndpointManager.addCondition(back);
        sut.saveEndpoints(EndpointManager.getEndpoints());
        String[] set = null;
        // The store is asynchronous, so it waits up to 10 s for an active rule set before reading
        // it.
        for (int i = 0; i < 100 && server.getActiveRuleSet("alice") == null; i++) Thread.sleep(100);
        set = server.getRuleSet("alice", server.getActiveRuleSet("alice"));
        assertNotNull(set, "the store job set the rules of the current location");
        // The single rule is named after the condition's key followed by "1".
        assertEquals(List.of(back.getKey() + "1"), List.of(set), "one rule: available presence and the caller's number");
        long now = System.currentTimeMillis();
        // Routing a call from the condition's caller returns the devices in order: the condition's
        // endpoint first, then its no-answer endpoint.
        NamedDeviceList routed = server.routeIncomingCall("alice", 32, "+4930999", now);
        assertNotNull(routed);
        assertEquals("tel:+4930111", routed.getDevices()[0].getAddress());
        assertEquals("tel:+4930222", routed.getDevices()[1].getAddress());
        // The office device keeps the 12 s set on its endpoint.
        assertEquals(List.of(12, 10), List.of(routed.getDevices()[0].getRingSeconds(), routed.getDevices()[1].getRingSeconds()), "the office's own seconds, the condition's for the mobile");
        // Both negative cases use the same time, so only the caller or the status number differs
        // from the matching case.
        assertNull(server.routeIncomingCall("alice", 32, "+4930555", now), "another caller matches no condition");
        assertNull(server.routeIncomingCall("alice", 8, "+4930999", now), "in a meeting the condition does not hold");
    }

    /** The debugger's requests reach the service and its answers come back through the provider. */
    @Test
    @org.junit.jupiter.api.Order(4)
    void debuggerCallsReachTheService() throws Exception {
        STIServiceDebugger debugger = new STIServiceDebugger();
        debugger.queryDevices();
        // queryDevices answers asynchronously, so the device list is polled for up to 50 × 100 ms
        // = 5 s.
        for (int i = 0; i < 50 && debugger.getDevices().length == 0; i++) Thread.sleep(100);
        assertEquals("sip:alice@127.0.0.1", debugger.getDevices()[0].getAddress());
        debugger.setPreferredTarget("tel:+4930111", "office");
        // Clearing the rules leaves no active rule set for the user, undoing what test 3 stored.
        debugger.clearRules();
        assertNull(server.getActiveRuleSet("alice"));
        // Only the prefix of the unified number is checked.
        assertTrue(debugger.getUnifiedNumber().startsWith("+1555"));
    }

    /** A call started through the core API, validated by the registered validators, placed by the provider registered under the STI id. */
    @Test
    @org.junit.jupiter.api.Order(5)
    void callStartedThroughTheCoreReachesTheCalleeAndIsTraced(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        TRACE.setLevel(java.util.logging.Level.FINE);
        com.ibm.collaboration.realtime.telephony.CallManager manager = CallFactory.getInstance().createCallManager();
        // Initialising the core call manager registers every call service, including the STI
        // provider that the call below names.
        manager.initialize(); // as the telephony UI does at start: every registered call service
        com.ibm.collaboration.realtime.telephony.ui.TelephonyUiJobsTest.start(dir); // the validators' plug-in in a framework with the platform's preferences
        int port;
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) { port = s.getLocalPort(); }
        Process uas = new ProcessBuilder("sipp", "-sn", "uas", "-i", "127.0.0.1", "-p", String.valueOf(port), "-m", "1", "-timeout", "20s", "-timeout_error", "-nostdin")
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-core-uas.log")).start();
        Thread.sleep(300);
        LinkedBlockingQueue<CallEvent> callEvents = new LinkedBlockingQueue<CallEvent>();
        // An identity-based set catches the same event object being delivered twice; the list is
        // copy-on-write because the listener may run on other threads.
        java.util.Set<CallEvent> delivered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<CallEvent, Boolean>());
        List<CallEvent> twice = new java.util.concurrent.CopyOnWriteArrayList<CallEvent>();
        com.ibm.collaboration.realtime.people.Person callee = com.ibm.collaboration.realtime.people.PeopleUtil.getPerson("service@127.0.0.1:" + port, communityId);
        EndpointDescriptor computer = CallFactory.getInstance().createEndpointDescriptor("computer");
        computer.setAddressUri("sip:alice@127.0.0.1");
        computer.setIsComputer(true);
        // Starts a non-conference call from the computer endpoint to the sipp person, with the
        // validation handler and the STI provider's properties; a null result would mean a
        // validator refused it.
        com.ibm.collaboration.realtime.telephony.Call call = CallUtil.startCall(new com.ibm.collaboration.realtime.people.Person[] { callee }, computer, false, false,
                ev -> { if (!delivered.add(ev)) twice.add(ev); callEvents.add(ev); }, new com.ibm.collaboration.realtime.telephony.ui.validator.CallValidationHandlerImpl(),
                CallUtil.createCallProperties(communityId, STICallServiceProvider.SERVICE_PROVIDER_ID, "sip:alice@127.0.0.1", null));
        assertNotNull(call, "the registered validators let the call through");
        List<String> seen = new java.util.ArrayList<String>();
        CallEvent e;
        String calleeId = callee.getContactId(); // the server names the party by its address, the call by the person's id
        while (!seen.contains("participantConnected:" + calleeId) && (e = callEvents.poll(15, TimeUnit.SECONDS)) != null) seen.add(e.getEventType() + ":" + e.getParticipantId());
        assertTrue(seen.contains("participantConnected:" + calleeId), seen.toString());
        // The core manager must hold the same Call object under its id, and the SUT call manager
        // must know that id too.
        assertSame(call, manager.getCall(call.getId()));
        assertNotNull(sut.getSUTCallManager().getCallId(call.getId()), "placed through the SUT provider");
        call.endCall();
        while ((e = callEvents.poll(15, TimeUnit.SECONDS)) != null && !"callTerminated".equals(e.getEventType())) seen.add(e.getEventType() + ":" + e.getParticipantId());
        assertNotNull(e, "callTerminated after " + seen);
        assertTrue(twice.isEmpty(), "each event reaches the call's listener once: " + seen);
        assertTrue(uas.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, uas.exitValue(), "INVITE answered with SDP, ACK, BYE");
        // calls.log is expected in the same directory as the trace file set in setup, and the call
        // id must appear in it.
        String log = java.nio.file.Files.readString(java.nio.file.Path.of(System.getProperty("system.trace.file")).resolveSibling("calls.log"));
        assertTrue(log.contains(call.getId()), log);
    }
}
