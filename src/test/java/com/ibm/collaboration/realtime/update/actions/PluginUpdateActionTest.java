/*
 * Signs a test user in, waits for the community's policies to be cached and binds
 * FindInstallAction to a plain JFace action. It then posts provisioning progress events through
 * MessageProcessor and signs out and back in. After each step it polls the action's enabled state.
 * That state follows sign-in, policy and provisioning: disabled while provisioning is in progress
 * or nobody is signed in, enabled again once provisioning completes while signed in or once a new
 * sign-in delivers the policies.
 */
package com.ibm.collaboration.realtime.update.actions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

/** The Tools menu actions follow sign-in, the AllowUserPluginUpdates policy and provisioning. */
class PluginUpdateActionTest {

    @Test
    void enabledWhenSignedInAndAllowedDisabledDuringProvisioningAndAfterLogout() throws Exception {
        SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
        info.setHostName("localhost");
        info.setSigninName("alice");
        info.setPassword("alice-pw".toCharArray());
        Community community = CommunityUtil.login(info);
        // init is called only after the policies are cached, so the first enabled check sees them.
        waitFor(() -> PolicyCache.getInstance().getPolicies(community.getId()) != null);

        IAction proxy = new Action("Install Plug-ins...") {};
        proxy.setEnabled(false);
        new FindInstallAction().init(proxy);
        assertTrue(proxy.isEnabled());

        postProvisioning("inProgress");
        waitFor(() -> !proxy.isEnabled());
        postProvisioning("completed");
        waitFor(proxy::isEnabled);

        CommunityUtil.getDefaultCommunity().logout();
        waitFor(() -> !proxy.isEnabled());
        // provisioning ending while signed out leaves the action disabled
        postProvisioning("completed");
        // The absence of a change cannot be polled for, so a fixed pause gives the completed event
        // time to be processed.
        Thread.sleep(500);
        assertFalse(proxy.isEnabled());
        // a new sign-in hands the server's policies on as policy events
        CommunityUtil.login(info);
        waitFor(proxy::isEnabled);
    }

    /**
     * Posts an UpdateProvisioningProgress event whose state property carries the given value.
     */
    private static void postProvisioning(String state) {
        MessageEvent event = new MessageEvent(MessageEventConstants.UpdateProvisioningProgress);
        event.setProperty("state", state);
        MessageProcessor.getInstance().postMessageEvent(event);
    }

    /**
     * Polls up to 200 × 50 ms (10 s) and then asserts once more, so a timeout fails with the
     * condition's final value.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
