package com.ibm.collaboration.realtime.telephony.tcspi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.softphone.service.TCSPISoftphoneServiceProvider;
import com.ibm.telephony.conferencing.ConferenceService;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/** Job 1: a conference invitation arrives as a SIP message, is accepted, and its SIP alert finds the call. */
class ConferenceInvitationTest {

    private static String invitation(String placeId, String providerId) throws Exception {
        Properties p = new Properties();
        p.setProperty("placeId", placeId);
        p.setProperty("contactId", "bob");
        p.setProperty("displayName", "Bob");
        p.setProperty("serviceProviderId", providerId);
        p.setProperty("mediaFlag", "1");
        p.setProperty("conferenceUri", "sip:conf@127.0.0.1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.storeToXML(out, "TelephonyInvite");
        return "MESSAGE sip:alice@127.0.0.1 SIP/2.0\r\nContent-Type: text/xml\r\n\r\n" + out;
    }

    @Test
    void invitationAcceptedThenAlertJoinsTheCall() throws Exception {
        TCSPISoftphoneServiceProvider provider = new TCSPISoftphoneServiceProvider();
        provider.initialize();
        provider.setIncomingCallTimeoutSeconds(5);
        List<String> events = new CopyOnWriteArrayList<String>();
        provider.addListener(e -> {
            events.add(e.getEventType() + ":" + e.getCallId());
            if ("incomingCall".equals(e.getEventType()) && "place-1".equals(e.getCallId())) {
                provider.acceptIncomingCall(e.getCallId());
            }
        });

        assertTrue(provider.handleMessage("msg-1", invitation("place-1", TCSPICallServiceProvider.INTERNAL_SERVICE_PROVIDER_ID)));
        assertTrue(events.contains("incomingCall:place-1"));
        assertEquals(1, ConferenceService.getInstance().getResponse("place-1", null));
        assertTrue(provider.isValid("place-1"));

        // The SIP leg alerts with the place id: the call takes the SIP connection id.
        assertTrue(provider.handleAlerting("sip-7", "sip:conf;placeid=place-1>\r\n"));
        CallId callId = provider.getCallId("place-1");
        assertEquals("sip-7", callId.getConnectionId());

        // An invitation of a provider with no configuration in that community is not announced or answered.
        assertTrue(provider.handleMessage("msg-2", invitation("place-2", "com.example.OtherConference")));
        assertFalse(events.contains("incomingCall:place-2"));
        assertNull(ConferenceService.getInstance().getResponse("place-2", null));
        assertFalse(provider.isValid("place-2"));
    }
}
