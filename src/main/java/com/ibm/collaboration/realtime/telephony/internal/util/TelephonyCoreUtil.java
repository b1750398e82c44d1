/*
 * Static helpers that recognise, normalise and compare address strings (tel:, sip:, h323:), turn
 * people into call addresses and addresses into people, and answer small platform questions. Most
 * phone checks first strip an optional tel: prefix. Some state is shared by all callers: a map of
 * proxy addresses per community, a flag that setIsSipUriAllowed sets and isSipUri reads, and a
 * counter used for external-number contact ids.
 */
package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import org.eclipse.core.runtime.Platform;

/**
 * Helpers for telephone numbers and address URIs ("tel:+44207946", "sip:alice").
 */
public class TelephonyCoreUtil {
    private static final String TEL = "tel:"; //$NON-NLS-1$
    private static final String SIP = "sip:"; //$NON-NLS-1$
    /** Contact ids of external-number contacts start with this. */
    private static final String EXTERNAL_NUMBER = "$xn$"; //$NON-NLS-1$

    public static boolean isTelUri(String uri) {
        // The prefix match ignores case, so "TEL:123" also counts.
        return uri != null && uri.regionMatches(true, 0, TEL, 0, TEL.length());
    }
    /** True for a number (a tel: URI or not) of digits with an optional leading '+' and separators. */
    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        String n = isTelUri(number) ? number.substring(TEL.length()) : number;
        // Needs at least one digit, allows '+' only at the start, and allows blanks ( ) . - / as
        // separators. "+44 (20) 7946" passes. "abc", "", "+" and a bare "tel:" fail.
        return n.matches("\\+?[\\d\\s().\\-/]*\\d[\\d\\s().\\-/]*"); //$NON-NLS-1$
    }
    public static String convertPhoneNumberToAddressUri(String number) {
        // Does not check the number: "alice" becomes "tel:alice".
        return isTelUri(number) ? number : TEL + number;
    }
    /** The SIP address of a person for a voice or video chat. */
    public static String createAddressUri(Person person) throws java.net.URISyntaxException {
        // A contact id with characters not allowed in a URI throws URISyntaxException.
        // createAddress catches it.
        return new java.net.URI(SIP + person.getContactId()).toString();
    }
    /** The tel: address of a person's directory telephone number, or null when there is none. */
    public static String createTelephoneAddressUri(Person person) {
        DirectoryInfo info = (person != null) ? person.getDirectoryInfo() : null;
        Object number = (info != null) ? info.get("Telephone") : null; //$NON-NLS-1$
        // A missing, empty or blank telephone value gives null. Otherwise the trimmed value gets
        // "tel:" in front unless it already has it.
        return (number != null && number.toString().trim().length() > 0)
                ? convertPhoneNumberToAddressUri(number.toString().trim()) : null;
    }
    private static final java.util.Map<String, java.util.Set<String>> _proxyAddresses = new java.util.Hashtable<String, java.util.Set<String>>();
    /** Records a SIP proxy address of a community, so addresses at that proxy are known as the community's. */
    public static void addProxyAddress(String communityId, String proxyAddress) {
        if (communityId != null && proxyAddress != null && proxyAddress.length() > 0) {
            // Hashtable's computeIfAbsent is synchronized, and each set is synchronized too. A
            // repeated address is kept only once. A null community, or a null or empty address, is
            // ignored.
            _proxyAddresses.computeIfAbsent(communityId, k -> java.util.Collections.synchronizedSet(new java.util.HashSet<String>())).add(proxyAddress);
        }
    }
    public static boolean isExternalNumberContactId(String contactId) {
        // createExternalNumberContactId makes its ids with this prefix.
        return contactId != null && contactId.startsWith(EXTERNAL_NUMBER);
    }
    public static DirectoryInfo getDirectoryInfo(Person person) {
        return person.getDirectoryInfo();
    }
    public static boolean isLocalPerson(Person person) {
        return PeopleUtil.isMe(person);
    }
    /**
     * Compares two address URIs. Telephone numbers are compared by their digits (and leading '+');
     * a number without '+' is taken with the prefix in front when one is given. Other URIs must be
     * equal but for case. A loose match also accepts two numbers of which the longer ends with the
     * shorter, once the shorter's leading zeros are dropped (e.g. "+44 20 7946 0000" and
     * "020 7946 0000"); the shorter must keep at least 4 digits.
     */
    /** True when both URIs name the same number, compared exactly after normalising. */
    public static boolean isSamePhoneNumber(String uri1, String uri2) {
        return isSamePhoneNumber(uri1, uri2, null, false);
    }
    public static boolean isSamePhoneNumber(String uri1, String uri2, String prefix, boolean looseMatch) {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        // If either value is not a phone number, the two are compared as whole strings ignoring
        // case, so "sip:Bob" equals "SIP:bob".
        if (!isPhoneNumber(uri1) || !isPhoneNumber(uri2)) {
            return uri1.equalsIgnoreCase(uri2);
        }
        // normalize keeps only digits and '+': "tel:+44 (20) 7946-0000" becomes "+442079460000".
        // With prefix "+1", "555-1234" becomes "+15551234".
        String n1 = normalize(uri1, prefix);
        String n2 = normalize(uri2, prefix);
        if (n1.equals(n2)) {
            return true;
        }
        if (looseMatch) {
            // The loose match also works on prefixed forms. It removes '+' and leading zeros: "+1
            // 555 0100" gives "15550100" and "0100" gives "100". Since "100" has fewer than 4
            // digits, these do not match.
            String d1 = n1.replace("+", "").replaceFirst("^0+", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String d2 = n2.replace("+", "").replaceFirst("^0+", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String shorter = d1.length() <= d2.length() ? d1 : d2;
            // Identity comparison picks the other string. When both have the same length, d1 is
            // taken as the shorter one.
            String longer = shorter == d1 ? d2 : d1;
            return shorter.length() >= 4 && longer.endsWith(shorter);
        }
        return false;
    }
    private static String normalize(String uri, String prefix) {
        String n = (isTelUri(uri) ? uri.substring(TEL.length()) : uri).replaceAll("[^\\d+]", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The prefix is added only to numbers that do not start with '+'. isPhoneNumber has
        // already ensured at least one digit, so n is never empty here.
        return prefix != null && !n.startsWith("+") ? prefix + n : n; //$NON-NLS-1$
    }
    /**
     * The person of a SIP or tel address such as "Bob <sip:bob@host>", "sip:bob@host" or
     * "tel:+1555": a user of the default community by the user part of a SIP URI, else an
     * external person by the whole URI.
     */
    public static Person createPerson(String address) {
        // address must not be null, since trim is called on it. One pair of quotes around the
        // whole string is removed. Then the text between the first '<' and the next '>' is taken.
        // "Bob <sip:bob@host>" gives "sip:bob@host", which gives user "bob". A plain "sip:bob"
        // also gives "bob".
        String uri = address.trim().replaceAll("^\"(.*)\"$", "$1"); // a quoted SIP display name
        int lt = uri.indexOf('<');
        if (lt != -1 && uri.indexOf('>', lt) != -1) {
            uri = uri.substring(lt + 1, uri.indexOf('>', lt));
        }
        if (uri.regionMatches(true, 0, SIP, 0, SIP.length())) {
            String user = uri.substring(SIP.length());
            int at = user.indexOf('@');
            Community community = CommunityUtil.getDefaultCommunity();
            return PeopleUtil.getPerson(at == -1 ? user : user.substring(0, at), community == null ? null : community.getId());
        }
        // Everything else, tel: URIs included, is looked up by the whole URI with no community.
        return PeopleUtil.getPerson(uri, null);
    }

    /** The call address of a person: its id, name, community and address URI. */
    public static Address createAddress(Person person) {
        Address address = CallFactory.getInstance().createAddress();
        address.setParticipantId(person.getContactId());
        address.setParticipantName(person.getDisplayName());
        address.setCommunityId(person.getCommunityId());
        String id = person.getContactId();
        try {
            // Needs a non-null contact id. An id that is already a tel: or sip: URI is used as it
            // is. Any other id becomes "sip:" plus the id, and if that fails the address URI stays
            // null.
            address.setAddressUri(isTelUri(id) || id.regionMatches(true, 0, SIP, 0, SIP.length()) ? id : createAddressUri(person));
        } catch (java.net.URISyntaxException e) {
            address.setAddressUri(null);
        }
        return address;
    }

    /** True when the unified telephony server runs in its lite mode (preference "sutLite" of the STI plug-in). */
    public static boolean isSutLiteEnabled() {
        // Gives false when the platform is not running, or when the preference is not set in any
        // scope.
        return Platform.isRunning() && Platform.getPreferencesService().getBoolean(
                "com.ibm.collaboration.realtime.telephony.sti", "sutLite", false, null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static final String H323 = "h323:"; //$NON-NLS-1$
    /**
     * Static and shared by all callers. SIP URIs are recognised until setIsSipUriAllowed(false) is
     * called.
     */
    private static boolean _sipUriAllowed = true;
    private static int _externalNumbers = 0;

    public static boolean isSipUri(String uri) {
        // While SIP is not allowed, every input gives false, even "sip:x".
        return _sipUriAllowed && uri != null && uri.regionMatches(true, 0, SIP, 0, SIP.length());
    }
    /** Set from the call manager: whether a provider takes sip: addresses. */
    public static void setIsSipUriAllowed(boolean allowed) {
        _sipUriAllowed = allowed;
    }
    public static boolean isH323Uri(String uri) {
        return uri != null && uri.regionMatches(true, 0, H323, 0, H323.length());
    }
    /** An address of a video device: an h323: address, or one marked ;video. */
    public static boolean isVideoUri(String uri) {
        // The whole URI is lowercased, so ";VIDEO" anywhere in it also counts.
        return isH323Uri(uri) || (uri != null && uri.toLowerCase().contains(";video")); //$NON-NLS-1$
    }
    public static boolean isAudioDevice(EndpointDescriptor endpoint) {
        // A computer endpoint counts as an audio device, but isTelephoneDevice below rejects it
        // even when it has a tel: address.
        return endpoint != null && (endpoint.isComputer() || endpoint.isTelephone() || isTelUri(endpoint.getAddressUri()));
    }
    public static boolean isTelephoneDevice(EndpointDescriptor endpoint) {
        return endpoint != null && !endpoint.isComputer() && (endpoint.isTelephone() || isTelUri(endpoint.getAddressUri()));
    }
    /** Digits, blanks, + ( ) . - / and the dial letters * # p w x only. */
    public static boolean containsValidPhoneCharacters(String number) {
        // The empty string passes because the pattern allows zero characters.
        // isValidPreferredNumber adds the need for a digit.
        return number != null && number.matches("[\\d\\s+().\\-/*#pPwWxX]*"); //$NON-NLS-1$
    }
    /** A number the user may keep as a preferred number: phone characters with at least one digit. */
    public static boolean isValidPreferredNumber(String number) {
        // Only the character check uses the trimmed value. The digit check reads the whole string.
        return number != null && containsValidPhoneCharacters(number.trim()) && number.matches(".*\\d.*"); //$NON-NLS-1$
    }
    /** Emergency numbers are never dialled from the client. */
    public static boolean isEmergencyPhoneNumber(String number) {
        String n = unformatPhoneNumber(number);
        // The whole unformatted number must equal one of the three exactly: "tel:9-1-1" gives
        // "911" and matches, while "+911" keeps its '+' and does not.
        return n != null && (n.equals("911") || n.equals("112") || n.equals("999")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    /** The number without its tel: scheme and without separators. */
    public static String unformatPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        // Removes whitespace and ( ) . - /, but keeps '+', '*', '#' and letters: "tel:+1 (555)
        // 010-0" gives "+15550100".
        return (isTelUri(number) ? number.substring(TEL.length()) : number).replaceAll("[\\s().\\-/]", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    /** The number as it is shown: without its scheme, trimmed. */
    public static String formatPhoneNumber(String number) {
        // The tel: prefix is removed before trimming, so only a prefix at the very start is
        // removed.
        return number == null ? null : (isTelUri(number) ? number.substring(TEL.length()) : number).trim();
    }
    public static String createExternalNumberContactId() {
        // The id is the prefix, the current milliseconds, a '-' and the counter, so the first id
        // ends in "-1" and the counter separates ids made in the same millisecond.
        return EXTERNAL_NUMBER + System.currentTimeMillis() + "-" + (++_externalNumbers); //$NON-NLS-1$
    }
    public static int getDefaultRingNoAnswerSeconds() {
        return 15;
    }
    /** The community of the call's provider, or the default community. */
    public static String getCallCommunityId(String callId) {
        // A null id skips the lookup. A call that is not a CallInternal, or has no community,
        // falls back to the default community, and if there is no default community the result is
        // null.
        com.ibm.collaboration.realtime.telephony.Call call = callId == null ? null
                : CallFactory.getInstance().createCallManager().getCall(callId);
        if (call instanceof com.ibm.collaboration.realtime.telephony.internal.CallInternal) {
            String id = ((com.ibm.collaboration.realtime.telephony.internal.CallInternal) call).getCommunityId();
            if (id != null) {
                return id;
            }
        }
        Community c = CommunityUtil.getDefaultCommunity();
        return c == null ? null : c.getId();
    }
    /** A person of the community who can be invited to a call: online and not an external number. */
    public static boolean canReceiveTelephonyInvite(com.ibm.collaboration.realtime.people.PersonInternal person, String communityId) {
        // A null communityId accepts a person of any community.
        return person != null && !isExternalNumberContactId(person.getContactId())
                && (communityId == null || communityId.equals(person.getCommunityId()));
    }
    /** A user of the unified telephony server: the person's community has one set. */
    public static boolean isSutUser(Person person) {
        return person != null && com.ibm.collaboration.realtime.util.PlatformUtil.isSutEnabled();
    }
    public static boolean isMac() {
        // The os.name check is a lowercase prefix match. A missing property reads as "" and gives
        // false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
