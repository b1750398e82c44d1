package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

/**
 * Helpers for telephone numbers and address URIs ("tel:+44207946", "sip:alice").
 */
public class TelephonyCoreUtil {
    private static final String TEL = "tel:"; //$NON-NLS-1$
    private static final String SIP = "sip:"; //$NON-NLS-1$
    /** Contact ids of external-number contacts start with this. */
    private static final String EXTERNAL_NUMBER = "$xn$"; //$NON-NLS-1$

    public static boolean isTelUri(String uri) {
        return uri != null && uri.regionMatches(true, 0, TEL, 0, TEL.length());
    }
    /** True for a number (a tel: URI or not) of digits with an optional leading '+' and separators. */
    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        String n = isTelUri(number) ? number.substring(TEL.length()) : number;
        return n.matches("\\+?[\\d\\s().\\-/]*\\d[\\d\\s().\\-/]*"); //$NON-NLS-1$
    }
    public static String convertPhoneNumberToAddressUri(String number) {
        return isTelUri(number) ? number : TEL + number;
    }
    /** The SIP address of a person for a voice or video chat. */
    public static String createAddressUri(Person person) {
        return SIP + person.getContactId();
    }
    public static boolean isExternalNumberContactId(String contactId) {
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
    public static boolean isSamePhoneNumber(String uri1, String uri2, String prefix, boolean looseMatch) {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        if (!isPhoneNumber(uri1) || !isPhoneNumber(uri2)) {
            return uri1.equalsIgnoreCase(uri2);
        }
        String n1 = normalize(uri1, prefix);
        String n2 = normalize(uri2, prefix);
        if (n1.equals(n2)) {
            return true;
        }
        if (looseMatch) {
            String d1 = n1.replace("+", "").replaceFirst("^0+", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String d2 = n2.replace("+", "").replaceFirst("^0+", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String shorter = d1.length() <= d2.length() ? d1 : d2;
            String longer = shorter == d1 ? d2 : d1;
            return shorter.length() >= 4 && longer.endsWith(shorter);
        }
        return false;
    }
    private static String normalize(String uri, String prefix) {
        String n = (isTelUri(uri) ? uri.substring(TEL.length()) : uri).replaceAll("[^\\d+]", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return prefix != null && !n.startsWith("+") ? prefix + n : n; //$NON-NLS-1$
    }
}
