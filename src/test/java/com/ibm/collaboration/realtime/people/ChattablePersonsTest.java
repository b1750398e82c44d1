/*
 * Checks which persons PeopleUtil treats as reachable for a call. Alice signs in to the community,
 * bob is looked up through alice's community, and a person flagged as a telephone number is added
 * alongside him. The test first checks isIncludeYourself. It then follows bob from offline, to
 * online with the voice chat capability, to busy and finally signed out. Presence and capability
 * changes arrive asynchronously, so await polls between steps.
 */
package com.ibm.collaboration.realtime.people;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/** Who a call may go to: alice watches bob through the community-server stand-in. */
class ChattablePersonsTest {

    /**
     * Builds sign-in details for the local server; each password is the user name followed by
     * "-pw".
     */
    static SigninInfo info(String user) {
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
        info.setHostName("localhost");
        info.setSigninName(user);
        info.setPassword((user + "-pw").toCharArray());
        return info;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more so a timeout
     * fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void onlineCommunityUsersNotInDoNotDisturbAreChattable() throws Exception {
        CommunityInternal alice = CommunityUtil.login(info("alice"));
        await(alice::isLoggedIn);
        PersonInternal bob = PeopleUtil.getPerson("bob", alice.getId());
        PersonInternal number = PeopleUtil.getPerson("+35391000000", alice.getId());
        number.setIsTelephoneNumber(true);
        // The local person of alice's community counts as yourself; bob and the number person
        // together do not.
        assertTrue(PeopleUtil.isIncludeYourself(new Person[] { bob, PeopleUtil.getLocalPerson(alice) }));
        assertFalse(PeopleUtil.isIncludeYourself(new Person[] { bob, number }));
        // The number person never comes back from getChattablePersons in this test, so with bob
        // signed out the result is empty.
        assertEquals(0, PeopleUtil.getChattablePersons(new Person[] { bob, number }).length); // bob offline

        RtcSession bobSession = RtcSessionFactory.createRtcSession(info("bob"));
        bobSession.signIn();
        await(() -> bobSession.isSignedIn() && PeopleUtil.isOnline(bob));
        CapabilitiesList caps = new CapabilitiesList();
        caps.put(CapabilitiesList.VOICE_CHAT, "true");
        bobSession.getSelf().setCapabilities(caps);
        // Bob is checked only after the voice chat capability set on his session is visible on
        // alice's view of him.
        await(() -> bob.isCapabilitySupported("voiceChat"));
        assertArrayEquals(new Person[] { bob }, PeopleUtil.getChattablePersons(new Person[] { bob, number }));

        bobSession.getSelf().changeStatus("busy", "do not disturb");
        // Waits until bob's status value changes to 3 after the busy change; from then on he is
        // excluded.
        await(() -> bob.getStatus() == 3);
        assertEquals(0, PeopleUtil.getChattablePersons(new Person[] { bob }).length);
        bobSession.signOut();
        await(() -> !PeopleUtil.isOnline(bob));
        alice.logout();
    }
}
