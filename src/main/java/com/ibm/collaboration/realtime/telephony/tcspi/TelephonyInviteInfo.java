/*
 * Wraps a properties document and answers each getter by looking up one key when it is called, so
 * the object holds no parsed state of its own. Only two kinds of value are interpreted. The host
 * key is split into a trimmed list, and the two counters are parsed as integers with a default of
 * 1. Every other getter returns the raw string, or null when the key is absent.
 */
package com.ibm.collaboration.realtime.telephony.tcspi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * A telephony invitation as the conference service sends it, a properties document whose keys are
 * the names below ("communityHost" may list several hosts, separated by commas).
 */
public class TelephonyInviteInfo {
    /**
     * Held by reference and never copied, so later changes to the same Properties object show up
     * in every getter.
     */
    private final Properties _props;

    private TelephonyInviteInfo(Properties props) {
        _props = props;
    }
    /**
     * Does no validation; a null argument is only noticed when a getter calls getProperty on it.
     */
    public static TelephonyInviteInfo fromProperties(Properties props) {
        return new TelephonyInviteInfo(props);
    }
    /**
     * Takes the first entry of the parsed list, so "a, b" gives "a"; a missing key or a value of
     * only commas and blanks gives null.
     */
    public String getCommunityHost() {
        Collection<String> hosts = getCommunityHosts();
        return hosts.isEmpty() ? null : hosts.iterator().next();
    }
    /**
     * Splits on commas, trims each part and drops empty parts: " h1 ,,h2 " gives [h1, h2]. A
     * missing key reads as "", whose single empty part is dropped, so the result is an empty list.
     * A new list is built on each call.
     */
    public Collection<String> getCommunityHosts() {
        List<String> hosts = new ArrayList<String>();
        for (String host : _props.getProperty("communityHost", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
            if (host.trim().length() > 0) {
                hosts.add(host.trim());
            }
        }
        return hosts;
    }
    public String getConferenceUri() {
        return _props.getProperty("conferenceUri"); //$NON-NLS-1$
    }
    public String getContactId() {
        return _props.getProperty("contactId"); //$NON-NLS-1$
    }
    public String getDisplayName() {
        return _props.getProperty("displayName"); //$NON-NLS-1$
    }
    public String getEncryptionKey() {
        return _props.getProperty("encryptionKey"); //$NON-NLS-1$
    }
    public int getMediaFlag() {
        // An absent key counts as "1"; a value that is not a plain integer, including one with
        // surrounding spaces, throws NumberFormatException on every call.
        return Integer.parseInt(_props.getProperty("mediaFlag", "1")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public String getMeetingRoomId() {
        return _props.getProperty("meetingRoomId"); //$NON-NLS-1$
    }
    public String getMessage() {
        return _props.getProperty("message"); //$NON-NLS-1$
    }
    public String getModeratorId() {
        return _props.getProperty("moderatorId"); //$NON-NLS-1$
    }
    public int getNumInvitees() {
        // Parsed the same way as the media flag: the default is 1, and a non-numeric value throws.
        return Integer.parseInt(_props.getProperty("numInvitees", "1")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public String getPlaceId() {
        return _props.getProperty("placeId"); //$NON-NLS-1$
    }
    public String getProductRelease() {
        return _props.getProperty("productRelease"); //$NON-NLS-1$
    }
    public String getServiceProviderId() {
        return _props.getProperty("serviceProviderId"); //$NON-NLS-1$
    }
}
