/*
 * Answers telephony UI questions from community state: policy values from PolicyCache, the default
 * community as the telephony one, and the call service providers known to ProviderFactory. The
 * providers are filtered by a static set of those marked down. Policy booleans default to allowed
 * when the policy is missing, except sutLite, which defaults to off. The SUT checks combine the
 * plug-in flag, the provider's availability in the community and, for video, the video policy.
 * Availability marks are set and cleared by telephonyServiceUnavailable and
 * telephonyServiceAvailable and read through isUnavailable, all synchronized on the class.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.util.PlatformUtil;

/**
 * What the communities allow and offer to the telephony UI: the community policies (a policy
 * the server has not sent allows), the community that carries telephony, and which call service
 * providers serve a community and are available.
 */
public class CommunityAdapter {

    public static final String POLICY_ALLOW_TELEPHONY = "allowTelephony"; //$NON-NLS-1$
    public static final String POLICY_ALLOW_VOICE_CHAT = "allowVoiceChat"; //$NON-NLS-1$
    public static final String POLICY_ALLOW_VIDEO_CHAT = "allowVideoChat"; //$NON-NLS-1$
    public static final String POLICY_ALLOW_MULTIPOINT_CALLS = "allowMultipointCalls"; //$NON-NLS-1$
    public static final String POLICY_ALLOW_PREFERRED_NUMBER_CHANGES = "allowPreferredNumberChanges"; //$NON-NLS-1$
    public static final String POLICY_ALLOW_THIRD_PARTY_PROVIDER = "allowThirdPartyProvider"; //$NON-NLS-1$
    public static final String POLICY_SUT_LITE = "sutLite"; //$NON-NLS-1$
    public static final String POLICY_MAX_VIDEO_BITRATE = "maxVideoBitRate"; //$NON-NLS-1$
    /** The unified-telephony provider. */
    public static final String SUT_PROVIDER_ID = "com.ibm.collaboration.realtime.telephony.sti.service"; //$NON-NLS-1$
    /**
     * Used when the maxVideoBitRate policy is missing or does not parse as an integer.
     */
    private static final int DEFAULT_MAX_VIDEO_BITRATE = 1000;

    /** Providers reported unavailable, as "providerId/communityId". */
    private static final Set<String> _unavailable = new HashSet<String>();

    /**
     * Returns null when the community id is null, when the community has no policies, or when the
     * entry is not a Policy, so callers treat all three as the policy not being sent.
     */
    private static Object policy(String communityId, String key) {
        Map policies = communityId == null ? null : PolicyCache.getInstance().getPolicies(communityId);
        Object p = policies == null ? null : policies.get(key);
        return p instanceof Policy ? ((Policy) p).getAttrValue() : null;
    }

    /**
     * A missing policy allows; otherwise true in any letter case or 1 allows, and anything else,
     * such as 0 or yes, denies.
     */
    private static boolean allows(String communityId, String key) {
        Object value = policy(communityId, key);
        return value == null || Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()); //$NON-NLS-1$
    }

    public static boolean isAllowTelephony() {
        return isAllowTelephony(getTelephonyServiceCommunityId());
    }

    public static boolean isAllowTelephony(String communityId) {
        return allows(communityId, POLICY_ALLOW_TELEPHONY);
    }

    public static boolean isAllowVoiceChat() {
        return isAllowVoiceChat(getTelephonyServiceCommunityId());
    }

    public static boolean isAllowVoiceChat(String communityId) {
        return allows(communityId, POLICY_ALLOW_VOICE_CHAT);
    }

    public static boolean isAllowVideoChat() {
        return isAllowVideoChat(getTelephonyServiceCommunityId());
    }

    public static boolean isAllowVideoChat(String communityId) {
        return allows(communityId, POLICY_ALLOW_VIDEO_CHAT);
    }

    public static boolean isAllowMultipointCalls(String communityId) {
        return allows(communityId, POLICY_ALLOW_MULTIPOINT_CALLS);
    }

    public static boolean isAllowPreferredNumberChanges() {
        return allows(getTelephonyServiceCommunityId(), POLICY_ALLOW_PREFERRED_NUMBER_CHANGES);
    }

    public static boolean isAllowThirdPartyProvider(String communityId) {
        return allows(communityId, POLICY_ALLOW_THIRD_PARTY_PROVIDER);
    }

    /**
     * The parsed value is returned as is, so a policy of 512 gives 512 and one of abc gives 1000;
     * no range is enforced.
     */
    public static int getMaxVideoBitRate() {
        Object value = policy(getTelephonyServiceCommunityId(), POLICY_MAX_VIDEO_BITRATE);
        try {
            return value == null ? DEFAULT_MAX_VIDEO_BITRATE : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_VIDEO_BITRATE;
        }
    }

    /** The community telephony goes through: the default one. */
    public static Community getTelephonyCommunity() {
        return CommunityUtil.getDefaultCommunity();
    }

    /**
     * Null when there is no default community, which makes every policy check allow and makes the
     * SUT checks look for a null id among the provider's communities.
     */
    public static String getTelephonyServiceCommunityId() {
        Community c = getTelephonyCommunity();
        return c == null ? null : c.getId();
    }

    /**
     * A null id means the telephony community; a community that cannot be found gives null.
     */
    public static String getMyUserID(String communityId) {
        Community c = communityId == null ? getTelephonyCommunity() : CommunityUtil.getCommunity(communityId);
        return c == null ? null : c.getUserId();
    }

    public static boolean isImServiceAvailable() {
        Community c = getTelephonyCommunity();
        return c != null && c.isLoggedIn();
    }

    /** Whether a call service provider of the telephony community is there and not reported down. */
    public static boolean isTelephonyServiceAvailable() {
        // One provider not marked down is enough for true; no providers for the community gives
        // false.
        String communityId = getTelephonyServiceCommunityId();
        for (ServiceProvider p : ProviderFactory.getInstance().createServiceProviderManager().getProviders(communityId)) {
            if (!isUnavailable(p.getId(), communityId)) {
                return true;
            }
        }
        return false;
    }

    /** Notes that a provider stopped serving the community. */
    public static synchronized void telephonyServiceUnavailable(String providerId, String communityId) {
        // Only telephonyServiceAvailable removes a mark, so a provider stays down for every check
        // until that is called with the same pair.
        _unavailable.add(providerId + "/" + communityId); //$NON-NLS-1$
    }

    /** Notes that a provider serves the community again. */
    public static synchronized void telephonyServiceAvailable(String providerId, String communityId) {
        _unavailable.remove(providerId + "/" + communityId); //$NON-NLS-1$
    }

    private static synchronized boolean isUnavailable(String providerId, String communityId) {
        return _unavailable.contains(providerId + "/" + communityId); //$NON-NLS-1$
    }

    /** The ids of the communities the provider serves. */
    public static List<String> getCommunitiesForProvider(String providerId) {
        return getCommunitiesForProvider(providerId, false);
    }

    /** The ids of the communities the provider serves; only those it is available in when asked. */
    public static List<String> getCommunitiesForProvider(String providerId, boolean availableOnly) {
        // Walks every provider of every community, keeping each matching community id once in
        // first-seen order; with availableOnly, communities where this provider is marked down are
        // left out.
        List<String> result = new ArrayList<String>();
        for (ServiceProvider p : ProviderFactory.getInstance().createServiceProviderManager().getProviders()) {
            if (p.getId().equals(providerId) && !result.contains(p.getCommunityId())
                    && !(availableOnly && isUnavailable(providerId, p.getCommunityId()))) {
                result.add(p.getCommunityId());
            }
        }
        return result;
    }

    /** Whether the unified-telephony plug-in is installed. */
    public static boolean isSUTEnabled() {
        return PlatformUtil.isSutEnabled();
    }

    public static boolean isSUTServiceAvailable() {
        // Gives the same answer as isSUTAudioAvailable for the telephony community.
        String communityId = getTelephonyServiceCommunityId();
        return isSUTEnabled() && getCommunitiesForProvider(SUT_PROVIDER_ID, true).contains(communityId);
    }

    public static boolean isSUTAudioAvailable() {
        return isSUTAudioAvailable(getTelephonyServiceCommunityId());
    }

    public static boolean isSUTAudioAvailable(String communityId) {
        return isSUTEnabled() && getCommunitiesForProvider(SUT_PROVIDER_ID, true).contains(communityId);
    }

    public static boolean isSUTVideoAvailable() {
        return isSUTVideoAvailable(getTelephonyServiceCommunityId());
    }

    public static boolean isSUTVideoAvailable(String communityId) {
        // The video policy defaults to allowed, so a community with SUT audio and no video policy
        // reports video available.
        return isSUTAudioAvailable(communityId) && isAllowVideoChat(communityId);
    }

    /** Whether the community runs the reduced unified telephony (policy "sutLite"). */
    public static boolean isSutLiteEnabled(String communityId) {
        Object value = policy(communityId, POLICY_SUT_LITE);
        // Unlike allows, a missing policy here means off; only true in any letter case or 1 turns
        // it on.
        return value != null && (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString())); //$NON-NLS-1$
    }
}
