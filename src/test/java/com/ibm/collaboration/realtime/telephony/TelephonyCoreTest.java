/*
 * Exercises the telephony core against an Eclipse extension registry that holds the core plug-in's
 * plugin.xml plus an inline test contribution declaring four call service providers and a number
 * service. The static setup installs that registry as the default and signs a user in. Every test
 * then reaches the core only through its factories, so all tests share the registry, the signed-in
 * community and the static started list. FakeProvider records each address list in started and
 * answers asynchronously with a callReady event, which the call test polls for. The remaining
 * tests cover number normalisation, endpoint lookup by address URI and the rules for dispatching
 * to listeners.
 */
package com.ibm.collaboration.realtime.telephony;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyRuntimeException;
import com.ibm.collaboration.realtime.telephony.impl.CallFactoryInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationHandler;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;
import com.ibm.collaboration.realtime.telephony.internal.ComponentSummary;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProviderManager;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.ListenerManager;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;
import com.ibm.collaboration.realtime.telephony.service.device.AbstractDeviceNotifier;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The telephony core jobs, run against an extension registry holding the core plug-in's
 * plugin.xml and a test contribution.
 */
class TelephonyCoreTest {
    /**
     * Community id passed to every people, provider and address lookup in these tests.
     */
    static final String C1 = "alice@localhost";
    /**
     * Every address list handed to any FakeProvider.startCall, in call order. It is shared by all
     * instances and tests, so its size doubles as a running call number and shows whether a call
     * reached a provider at all.
     */
    static final List<Object> started = new ArrayList<Object>();

    /** A call service that answers every call at once. */
    public static class FakeProvider implements CallServiceProvider {
        /**
         * Collects the listeners the core adds, so the delayed callReady event reaches them.
         */
        final ListenerManager listeners = new ListenerManager();
        /**
         * The only capability isCapabilitySupported accepts, compared with equals; the public
         * no-argument constructor picks audio.
         */
        final String capability;
        public FakeProvider() { this("audio"); }
        FakeProvider(String capability) { this.capability = capability; }
        public void initialize() {}
        public void destroy() {}
        public void addListener(CallListener l) throws com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException { listeners.addListener(l); }
        public void removeListener(CallListener l) {}
        /**
         * Records the addresses, then builds a callReady event whose call id is call-N, where N is
         * the size of started after the add (the third call overall gets call-3). It returns a
         * CallId with the same text.
         */
        public CallId startCall(List addresses, CallOptions options) throws com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException {
            started.add(addresses);
            CallEventInternal ready = CallEventFactory.getInstance().createCallEvent();
            ready.setEventType("callReady");
            ready.setCallId("call-" + started.size());
            // The event goes out from a new thread after 50 ms, so startCall returns before any
            // listener hears of the call and callers must wait for it; any exception on that
            // thread is swallowed.
            new Thread(() -> { try { Thread.sleep(50); listeners.dispatchEvent(ready); } catch (Exception e) { } }).start();
            return new CallId("call-" + started.size(), null);
        }
        public void endCall(CallId callId) {}
        public boolean isCapabilitySupported(String c) { return capability.equals(c); }
        public boolean isServiceAvailable() { return true; }
    }
    /**
     * Same fake, but supporting only video, so capability lookup can tell it apart from the audio
     * providers.
     */
    public static class VideoProvider extends FakeProvider {
        public VideoProvider() { super("video"); }
    }
    /**
     * Number service the test contribution binds to the host other.host. getService returns itself
     * and it never finds a number; the number test uses it to check that a host-specific
     * registration replaces the built-in service.
     */
    public static class DefaultNumbers implements TelephoneNumberService {
        public String getTelephoneNumberingScheme() { return E164_TELEPHONE_NUMBERING_SCHEME; }
        public String getTelephoneNumber(Address a) { return null; }
        public void setExtensionDelimiters(String s) {}
        public void setNationalPrefixes(String s) {}
        public void setInternationalPrefixes(String s) {}
        public TelephoneNumberService getService(String h) { return this; }
    }

    /**
     * Runs once for the class; the registry, the default-registry provider and the signed-in
     * community stay in place for every test.
     */
    @BeforeAll
    static void registry(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // Points the trace file into the temporary folder; the call test later expects calls.log
        // beside it there.
        System.setProperty("system.trace.file", dir.resolve("trace.log").toString());
        Object token = new Object();
        // One token serves as both master and user key, and both contributions below pass it.
        IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
        reg.addContribution(new FileInputStream("src/main/plugins/com.ibm.collaboration.realtime.telephony.core/plugin.xml"),
                ContributorFactorySimple.createContributor("com.ibm.collaboration.realtime.telephony.core"), false, "core", null, token);
        // Extension point ids are the core plug-in id plus a suffix. The providers below carry
        // preferences 1, 5 and 9 plus one non-numeric value, and only other is tied to community
        // c2.
        String p = "com.ibm.collaboration.realtime.telephony.core.";
        String t = TelephonyCoreTest.class.getName();
        String xml = "<plugin>"
                + "<extension point='" + p + "callServiceProvider'>"
                + "<provider id='low' class='" + t + "$FakeProvider' preference='1'/>"
                + "<provider id='high' class='" + t + "$VideoProvider' preference='5'><property name='ComputerEndpointAddressUri' value='sip:pc'/></provider>"
                + "<provider id='other' class='" + t + "$FakeProvider' communityId='c2' preference='9'/>"
                + "<provider id='bad' class='" + t + "$FakeProvider' preference='x'/>"
                + "</extension>"
                + "<extension point='" + p + "telephoneNumberService'><service class='" + t + "$DefaultNumbers' communityHost='other.host'/></extension>"
                + "</plugin>";
        reg.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                ContributorFactorySimple.createContributor("test"), false, "test", null, token);
        // Installing the registry as the default is what lets ProviderFactory and CallFactory find
        // these contributions without being handed the registry.
        RegistryFactory.setDefaultRegistryProvider(() -> reg);
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID); // alice of the community-server stand-in
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // Waits up to 100 × 50 ms = 5 s for the login; the loop ends silently on timeout, so a
        // failed login shows up later as test failures.
        for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
    }

    @Test
    void providersComeFromTheRegistryByPreferenceAndCapability() {
        ServiceProviderManager spm = ProviderFactory.getInstance().createServiceProviderManager();
        List<String> ids = new ArrayList<String>();
        spm.getProviders().forEach(sp -> ids.add(sp.getId()));
        // Providers come back by descending preference (9, 5, 1), and the entry whose preference x
        // is not a number is left out.
        assertEquals(List.of("other", "high", "low"), ids); // "bad" is skipped
        // Video goes to high, the only video provider. Audio for C1 goes to low because other is
        // bound to community c2, while audio for c2 gets other despite low also supporting it.
        assertEquals("high", spm.getProviderForCapability("video", C1).getId());
        assertEquals("low", spm.getProviderForCapability("audio", C1).getId());
        assertEquals("other", spm.getProviderForCapability("audio", "c2").getId());
        // A provider bound to another community is not returned for C1, even when asked for by id.
        assertNull(spm.getProvider("other", C1));
        // Property elements nested in a provider's declaration become its configuration
        // properties, readable by name.
        assertEquals("sip:pc", spm.getProvider("high").getConfigurationProperty("ComputerEndpointAddressUri"));
    }

    @Test
    void startCallValidatesPlacesTheCallAndReportsIt() throws Exception {
        Person bob = PeopleUtil.getPerson("bob", C1);
        Person me = PeopleUtil.getLocalPerson(C1);
        EndpointDescriptor computer = CallFactory.getInstance().createEndpointDescriptor("computer");
        computer.setAddressUri("sip:me");
        List<CallEvent> events = Collections.synchronizedList(new ArrayList<CallEvent>());
        List<CallValidator> validators = new ArrayList<CallValidator>();
        // The handler hands back the live list, so a validator added later is consulted by the
        // next startCall.
        CallValidationHandler handler = () -> validators;
        Properties props = CallUtil.createCallProperties(C1, null, "sip:me", null);
        // Done before startCall so the manager is in place when the call is created; getCall below
        // looks the call up there.
        CallFactory.getInstance().createCallManager().initialize(); // as the telephony UI does at start

        // Both the remote person and the local one are passed; startCall runs the validators, then
        // hands the address list to the chosen provider.
        Call call = CallUtil.startCall(new Person[] { bob, me }, computer, false, false, events::add, handler, props);
        assertEquals(1, call.getParticipantInvitedCount()); // the local user is not called
        // started's last entry is the list this call dialled; index 1 holds the remote user's
        // address, expected as sip: plus the participant id.
        List<?> dialed = (List<?>) started.get(started.size() - 1);
        assertEquals("sip:bob", ((Address) dialed.get(1)).getAddressUri());
        // Polls up to 50 × 20 ms = 1 s, which covers the provider's 50 ms delay before callReady.
        for (int i = 0; i < 50 && events.isEmpty(); i++) Thread.sleep(20);
        assertEquals("callReady", events.get(0).getEventType());
        // The callReady event has moved the call to connected.
        assertEquals("connected", call.getStatus().getStatus());
        assertSame(call, CallFactory.getInstance().createCallManager().getCall(call.getId()));
        assertTrue(Files.exists(Path.of(System.getProperty("system.trace.file")).resolveSibling("calls.log")));

        StringWriter summary = new StringWriter();
        // With autoflush on, each line reaches the StringWriter; the summary must list the
        // connected call and its id.
        new ComponentSummary().write(new PrintWriter(summary, true));
        assertTrue(summary.toString().contains("*** connected call 1"), summary.toString());
        assertTrue(summary.toString().contains("id:" + call.getId()), summary.toString());

        // Because validators is the list the handler returns, adding this one changes the outcome
        // of the next startCall.
        validators.add(new CallValidator() { // a validator that refuses stops the call
            public boolean isValid(CallOptionsInternal o) { return true; }
            public boolean validateCall(CallOptionsInternal o) { return false; }
            public List<Person> getNotCallablePeople() { return List.of(); }
            public void setCallValidationHandler(CallValidationHandler h) {}
        });
        int before = started.size();
        // A refused validation makes startCall return null, and started keeps its size, so the
        // provider was never asked.
        assertNull(CallUtil.startCall(new Person[] { bob }, computer, false, false, null, handler, CallUtil.createCallProperties(C1, null, null, null)));
        assertEquals(before, started.size());
    }

    @Test
    void telephoneNumbersAreNormalised() throws Exception {
        // No service is registered for localhost, so the built-in implementation comes back;
        // other.host gets the registered DefaultNumbers.
        TelephoneNumberService service = CallFactoryInternal.getInstanceInternal().createTelephoneNumberService("localhost");
        assertInstanceOf(com.ibm.collaboration.realtime.telephony.impl.number.TelephoneNumberServiceImpl.class, service);
        assertInstanceOf(DefaultNumbers.class, CallFactoryInternal.getInstanceInternal().createTelephoneNumberService("other.host"));
        // The directory number 0044 (0)20 7946-0000 x123 is expected to become +442079460000. The
        // international prefix 00 turns into +, the national prefix (0) is dropped, spaces and
        // dashes go, and the part after the delimiter x is the extension.
        service.setExtensionDelimiters("x");
        service.setNationalPrefixes("(0)");
        service.setInternationalPrefixes("00");
        Person ann = PeopleUtil.getPerson("ann", C1);
        ((com.ibm.collaboration.realtime.people.PersonInternal) ann).setDirectoryInfo(new com.ibm.collaboration.realtime.contacts.search.DirectoryInfo());
        ann.getDirectoryInfo().put("Telephone", "0044 (0)20 7946-0000 x123");
        Address address = CallFactory.getInstance().createAddress();
        address.setParticipantId("ann");
        address.setCommunityId(C1);
        assertEquals("+442079460000", CallUtil.getTelephoneNumber(address));
        // Looking the number up also stores the split-off extension in the directory record under
        // Extension.
        assertEquals("123", ann.getDirectoryInfo().get("Extension"));
        address.setAddressUri("tel:ann");
        // processAddress rewrites a tel: URI to the normalised number and flags the address as
        // transformed.
        CallUtil.processAddress(address);
        assertEquals("tel:+442079460000", address.getAddressUri());
        assertTrue(address.isAddressUriTransformed());

        Address me = CallFactory.getInstance().createAddress(); // the local user needs a directory number
        me.setParticipantId("alice");
        me.setCommunityId(C1);
        // With no directory number for the local user, the service throws a checked service
        // exception rather than returning null.
        assertThrows(com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException.class, () -> service.getTelephoneNumber(me));
        address.setCommunityId("unknown");
        // An unknown community id surfaces from CallUtil as a runtime exception.
        assertThrows(TelephonyRuntimeException.class, () -> CallUtil.getTelephoneNumber(address));
    }

    /**
     * Exists only to reach the inherited static _endpoints map and put descriptors into it by key;
     * entries stay there for the rest of the run.
     */
    static class Endpoints extends EndpointManagerInternal {
        static void add(String key, String uri) {
            EndpointDescriptor ed = CallFactory.getInstance().createEndpointDescriptor(key);
            ed.setAddressUri(uri);
            _endpoints.put(key, ed);
        }
    }

    @Test
    void endpointsMatchExactlyFirstThenLoosely() {
        // Both URIs describe one number, written once in national and once in international form.
        Endpoints.add("office", "tel:020 7946 0000");
        Endpoints.add("mobile", "tel:+44 20 7946 0000");
        // The E.164 form equals mobile once spaces are ignored, so the exact match wins.
        assertEquals("mobile", EndpointManagerInternal.getEndpointForAddressUri("tel:+442079460000").getKey());
        // Forms with a national or an international prefix match nothing exactly and fall back to
        // the loose comparison, which picks office.
        assertEquals("office", EndpointManagerInternal.getEndpointForAddressUri("tel:(0)2079460000").getKey());
        assertEquals("office", EndpointManagerInternal.getEndpointForAddressUri("tel:0044 2079460000").getKey());
        // With the flag false the loose fallback is not tried, so the prefixed form finds nothing.
        assertNull(EndpointManagerInternal.getEndpointForAddressUri("tel:0044 2079460000", false));
        // A two-digit number matches no endpoint even loosely, and a null URI yields null rather
        // than an exception.
        assertNull(EndpointManagerInternal.getEndpointForAddressUri("tel:12", true));
        assertNull(EndpointManagerInternal.getEndpointForAddressUri(null));
    }

    @Test
    void extenderBasesDispatchAndRejectNulls() throws Exception {
        List<String> got = new ArrayList<String>();
        // An anonymous subclass is enough because the base class already carries listener handling
        // and dispatch.
        AbstractDeviceNotifier headset = new AbstractDeviceNotifier() { };
        headset.dispatchEvent(new DeviceEvent("headsetTalkPressed")); // no listener yet: dropped
        // A listener that throws must not keep the later listener from hearing the event.
        headset.addListener(e -> { throw new IllegalStateException("broken listener"); });
        headset.addListener(e -> got.add(e.getEventType()));
        headset.dispatchEvent(new DeviceEvent("headsetMutePressed"));
        assertEquals(List.of("headsetMutePressed"), got);
        // A null event is rejected with a runtime exception instead of being passed on.
        assertThrows(TelephonyRuntimeException.class, () -> headset.dispatchEvent(null));

        ListenerManager calls = new ListenerManager();
        calls.addListener(e -> { throw new IllegalStateException("broken listener"); });
        calls.addListener(e -> got.add(e.getEventType()));
        CallEventInternal event = CallEventFactory.getInstance().createCallEvent();
        event.setEventType("callPaused");
        calls.dispatchEvent(event);
        // got already holds headsetMutePressed from above, so the call event lands at index 1.
        assertEquals("callPaused", got.get(1));
        // An event with no type is refused, as are a null listener, a blank call id and an address
        // URI with nothing before the colon.
        assertThrows(TelephonyRuntimeException.class, () -> calls.dispatchEvent(CallEventFactory.getInstance().createCallEvent()));
        assertThrows(TelephonyRuntimeException.class, () -> calls.addListener(null));
        assertThrows(TelephonyRuntimeException.class, () -> event.setCallId(" "));
        assertThrows(TelephonyRuntimeException.class, () -> CallFactory.getInstance().createAddress().setAddressUri(":x"));
    }
}
