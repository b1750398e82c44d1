package com.ibm.collaboration.realtime.im.community;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's communities.
 */
public class CommunityUtil {
    private static final List<Community> _communities = new CopyOnWriteArrayList<Community>();

    /** Adds a community the client signed in to. */
    public static void addCommunity(Community community) {
        _communities.add(community);
    }
    public static Community getCommunity(String id) {
        for (Community community : _communities) {
            if (community.getId().equals(id)) {
                return community;
            }
        }
        return null;
    }
    /** The host of the community, or null for an unknown one. */
    public static String getCommunityHost(String id) {
        Community community = getCommunity(id);
        return community == null ? null : community.getHost();
    }
}
