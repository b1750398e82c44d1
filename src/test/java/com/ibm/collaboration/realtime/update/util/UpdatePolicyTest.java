/*
 * Signs a user in to a community server on localhost, waits until the policy cache holds that
 * community's policies, and then checks what the update code reads from them. It checks that
 * plug-in installation is allowed, that the default community policy AllowUserPluginUpdates is
 * TRUE, and that ConnectUpdateUrl is absent for the community.
 */
package com.ibm.collaboration.realtime.update.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import org.junit.jupiter.api.Test;

/** The community server's policies reach the update plug-in's checks on sign-in. */
class UpdatePolicyTest {

    @Test
    void policiesArriveWithTheSignIn() throws Exception {
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // Polls at most 100 times, 50 ms apart, which is about five seconds; if the policies never
        // arrive, the loop just ends and the assertions below fail.
        for (int i = 0; i < 100 && PolicyCache.getInstance().getPolicies(community.getId()) == null; i++) Thread.sleep(50);

        assertTrue(UserPolicyUtil.canUserInstallPlugins(false));
        assertEquals(Boolean.TRUE, PolicyCache.getInstance().getDefaultCommunityPolicy("AllowUserPluginUpdates", (byte) 2, false).getAttrValue());
        // The server sends no ConnectUpdateUrl policy for this community, so the lookup gives
        // null.
        assertNull(PolicyCache.getInstance().getPolicy(community.getId(), "ConnectUpdateUrl"));
    }
}
