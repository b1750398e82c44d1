/*
 * Turns a person's stored phone number into a dialable string and picks the telephone number
 * service that handles a given community host. getTelephoneNumber reads the raw number from the
 * person's directory info or location info and passes it through three steps driven by
 * comma-separated settings. First the extension is cut off and stored back on the person, then a
 * national prefix is removed, then a leading international prefix becomes "+", and finally
 * punctuation and whitespace are stripped. Contributed services are read from the Eclipse
 * extension registry into a static map shared by all instances. getService looks them up by host
 * and falls back to this instance.
 */
package com.ibm.collaboration.realtime.telephony.impl.number;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * The default telephone number service (plus user defined telephone number service)
 */
public class TelephoneNumberServiceImpl implements TelephoneNumberService {

    /**
     * The logger is named after the package, not the class, and CNAME supplies the class name for
     * the logp, entering and exiting calls.
     */
    private static final Logger LOGGER = Logger.getLogger(TelephoneNumberServiceImpl.class.getPackage().getName());
    private static final String CNAME = TelephoneNumberServiceImpl.class.getName();

    private static final String PLUS =  "+";

    private static final String EXTENSION_POINT = "com.ibm.collaboration.realtime.telephony.core.telephoneNumberService"; //$NON-NLS-1$
    private static final String CLASS = "class"; //$NON-NLS-1$
    private static final String COMMUNITY_HOST = "communityHost"; //$NON-NLS-1$

    // services keyed by community host
    private static final Map<String, TelephoneNumberService> s_services = new HashMap<String, TelephoneNumberService>();
    /**
     * Set by the first constructor call once loading is done, so later instances reuse the same
     * map instead of reading the registry again.
     */
    private static boolean s_servicesLoaded = false;

    /**
     * Each of these three fields holds a comma-separated list, for example "x,ext". Null means no
     * entries, and each entry is trimmed when it is used.
     */
    private String _extensionDelimiters = null;
    private String _nationalPrefixes = null;
    private String _internationalPrefixes = null;


    /**
     * Only the first instance reads the registry. Every later instance skips loading and shares
     * the static map that first load filled.
     */
    public TelephoneNumberServiceImpl() {
        if ( !s_servicesLoaded ) {
            loadAvailableServices();
            s_servicesLoaded = true;
        }
    }

    @Override
    public String getTelephoneNumber(Address address) throws TelephonyServiceException {
        // The address supplies the participant and community ids, and the resulting Person decides
        // whether the number comes from its name or from directory data.
        Person person = PeopleUtil.getPerson(address.getParticipantId(), address.getCommunityId());
        String telephoneNumber = null;
        if (person.isExternal()) {
            // We have an external telephony uri so use this as the telephone number
            telephoneNumber = person.getName();
            // When the external name starts with the marker "$xn$", the name is not used as the
            // number and the display name is taken instead.
            if (telephoneNumber.startsWith("$xn$")) {
                telephoneNumber = person.getDisplayName();
            }
        } else {
            DirectoryInfo di = TelephonyCoreUtil.getDirectoryInfo(person);
            // A local person whose directory info is missing or lacks a "Telephone" key fails at
            // once, with no fallback to location info. Any other person falls through to the
            // location-info lookup below when the directory value is absent or empty.
            if ( TelephonyCoreUtil.isLocalPerson(person) && (di==null || !di.hasKey("Telephone")) ) {
                throw new TelephonyServiceException(NLS.bind(Errors.telephone_number_not_found, person.getName()));
            }
            if (di != null) {
                telephoneNumber = (String)di.get("Telephone");
            }
            if (telephoneNumber == null || telephoneNumber.length()==0) {
                // get it from the location info
                telephoneNumber = person.getLocationInfo().getPhoneNumber();
            }
        }

        // handleInternationalPrefixes must be called after handleNationalPrefixes and handleExtensionDelimiter
        telephoneNumber = handleInternationalPrefixes(handleNationalPrefixes(handleExtensionDelimiters(person, telephoneNumber)));

        // Strips brackets, braces, parentheses, quotes, angle brackets, several symbols,
        // backslash, hyphen and all whitespace, but keeps digits, letters, dots and "+". Example
        // with delimiters "x", national prefix "(0)" and international prefix "00": "0044 (0)20
        // 7946 0000 x123" becomes "0044 (0)20 7946 0000" with extension "123", then "0044 20 7946
        // 0000", then "+44 20 7946 0000", and here "+442079460000".
        telephoneNumber = telephoneNumber.replaceAll("([\\{\\}\\[\\]\\'\\<\\>\\(\\)\\!\\$\\^\\&\\|\\,\\?\\*\\\\\\-\\s])", "");

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getTelephoneNumber", new StringBuffer().append("address=").append(address).append(" telephoneNumber=").append(telephoneNumber).toString()); //$NON-NLS-1$
        }
        return telephoneNumber;
    }

    @Override
    public String getTelephoneNumberingScheme() throws TelephonyServiceException {
        // A fixed value that does not depend on the person or the settings; it matches the leading
        // "+" that handleInternationalPrefixes adds.
        String telephoneNumberingScheme = "E.164";
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getTelephoneNumberingScheme", "telephoneNumberingScheme=" + telephoneNumberingScheme); //$NON-NLS-1$
        }
        return telephoneNumberingScheme;
    }

    @Override
    public TelephoneNumberService getService(String communityHost) {
        TelephoneNumberService service = null;

        // Lookup order is the exact host first, then a "*" wildcard entry, then an entry
        // registered with a null host (an extension without a communityHost attribute), and
        // finally this instance itself. A null communityHost argument already matches the
        // null-keyed entry in the first step, since HashMap allows a null key.
        if ( s_services.containsKey(communityHost) ) service = s_services.get(communityHost);
        else if ( s_services.containsKey("*") ) service = s_services.get("*");
        else if ( s_services.size() > 0 ) {
            Iterator itr = s_services.entrySet().iterator();
            Map.Entry entry;
            while ( itr.hasNext() ) {
                entry = (Map.Entry)itr.next();
                if ( entry.getKey() == null ) {
                    // Use a default service if default was set up.
                    service = (TelephoneNumberService)entry.getValue();
                    break;
                }
            }
        }

        if (service==null) service = this;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getService", new StringBuffer().append("communityHost=").append(communityHost).append(" service=").append(service).toString()); //$NON-NLS-1$
        }

        return service;
    }

    public void setExtensionDelimiters( String delimiters ) {
        _extensionDelimiters = delimiters;
    }

    public void setNationalPrefixes( String prefixes ) {
        _nationalPrefixes = prefixes;
    }

    public void setInternationalPrefixes( String prefixes ) {
        _internationalPrefixes = prefixes;
    }

    private String[] getExtensionDelimiters() {
        // Splitting "x, ext" gives "x" and " ext". The callers trim each piece, so spaces around
        // commas do not matter.
        return ( _extensionDelimiters==null ? new String[0] : _extensionDelimiters.split(",") );
    }

    private String[] getNationalPrefixes() {
        return ( _nationalPrefixes==null ? new String[0] : _nationalPrefixes.split(",") );
    }

    private String[] getInternationalPrefixes() {
        return ( _internationalPrefixes==null ? new String[0] : _internationalPrefixes.split(",") );
    }


    /**
     * Cuts the text after each configured extension delimiter off the number and records it as the
     * person's "Extension" directory attribute. All delimiters are tried in turn with no break, so
     * each later delimiter is searched for in the already shortened number.
     */
    private String handleExtensionDelimiters(Person forPerson, String telephoneNumber) {
        LOGGER.entering(CNAME, "handleExtensionDelimiters", telephoneNumber);
        if ( telephoneNumber != null ) {
            String[] delimiters = getExtensionDelimiters();
            String delimiter;
            String extension;
            for ( int i=0; i<delimiters.length; i++ ) {
                delimiter = delimiters[i].trim();
                if ( telephoneNumber.contains(delimiter) ) {
                    // contains tests the delimiter literally, but split treats it as a regular
                    // expression. Only the text before the first match and the text between the
                    // first and second matches are used. For "555-1234 x12" with delimiter "x",
                    // the number becomes "555-1234" and the extension "12".
                    String[] parts = telephoneNumber.split(delimiter);
                    telephoneNumber = parts[0].trim();

                    // a delimiter at the end of the number leaves no extension part
                    extension = parts.length > 1 ? parts[1].trim() : "";

                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(new StringBuilder("Extension for: ") //$NON-NLS-1$
                                .append(forPerson.getContactId())
                                .append(" is: ") //$NON-NLS-1$
                                .append(extension).toString());
                    }

                    // When the person's contact id equals the community's user id, the number is
                    // still shortened but the extension is not written to the directory info, and
                    // continue moves on to the next delimiter.
                    if ( CommunityUtil.getCommunity(forPerson.getCommunityId()).getUserId().equals(forPerson.getContactId()) ) continue;
                    if (extension!=null && extension.length()>0) {
                        DirectoryInfo di = forPerson.getDirectoryInfo();
                        // The extension is stored only on directory info that already has
                        // attributes.
                        if ( di.hasAttributes() ) {
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.finer(new StringBuilder("Setting extension for: ") //$NON-NLS-1$
                                        .append(forPerson.getContactId())
                                        .append(" is: ") //$NON-NLS-1$
                                        .append(extension).toString());
                            }
                            di.put("Extension",extension);
                        }
                    }
                }
            }

        }
        LOGGER.exiting(CNAME, "handleExtensionDelimiters", telephoneNumber);
        return telephoneNumber;
    }


    /**
     * Removes the first occurrence of the first configured national prefix found anywhere except
     * at the very start of the number, then stops. If a prefix first occurs at position 0, it is
     * left in place and the next prefix is tried, which also skips empty entries. With prefix "0",
     * "020 7946" is unchanged, while "+44 (0)20" with prefix "(0)" becomes "+44 20".
     */
    private String handleNationalPrefixes(String telephoneNumber) {
        LOGGER.entering(CNAME, "handleNationalPrefixes", telephoneNumber);
        if ( telephoneNumber != null ) {
            String[] prefixes = getNationalPrefixes();
            String prefix;
            for ( int i=0; i<prefixes.length; i++ ) {
                prefix = prefixes[i].trim();
                if ( telephoneNumber.contains(prefix) ) {
                    int pos = telephoneNumber.indexOf(prefix);
                    if ( pos != 0 ) {
                        telephoneNumber = new StringBuilder(telephoneNumber.substring(0, pos))
                        .append(telephoneNumber.substring(pos+prefix.length()))
                        .toString();
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.finer(new StringBuilder("Removed national prefix: ") //$NON-NLS-1$
                                .append(prefix)
                                .append(" leaving: ") //$NON-NLS-1$
                                .append(telephoneNumber).toString());
                        }
                        break;
                    }
                }
            }
        }
        LOGGER.exiting(CNAME, "handleNationalPrefixes", telephoneNumber);
        return telephoneNumber;
    }

    /**
     * Replaces the first configured prefix found at the start of the number with "+", so prefix
     * "00" turns "0044 20" into "+44 20". Empty entries, such as those from a trailing comma, are
     * skipped, since every string starts with "".
     */
    private String handleInternationalPrefixes(String telephoneNumber) {
        LOGGER.entering(CNAME, "handleInternationalPrefixes", telephoneNumber);
        if ( telephoneNumber!=null ) {
            String[] prefixes = getInternationalPrefixes();
            String prefix;
            for (int i=0; i<prefixes.length; i++) {
                prefix = prefixes[i].trim();
                if ( prefix.length()>0 && telephoneNumber.startsWith(prefix) ) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(new StringBuilder("Removing international prefix: ") //$NON-NLS-1$
                            .append(prefix)
                            .append(" from: ") //$NON-NLS-1$
                            .append(telephoneNumber).toString());
                    }
                    telephoneNumber = new StringBuilder(PLUS)
                    .append(telephoneNumber.substring(prefix.length(),telephoneNumber.length()))
                    .toString();
                    break;
                }
            }
        }
        LOGGER.exiting(CNAME, "handleInternationalPrefixes", telephoneNumber);
        return telephoneNumber;
    }


    /**
     * Reads every configuration element contributed to the telephone number service extension
     * point, instantiates its class attribute and files the result in s_services under its
     * communityHost attribute. Elements with the same host overwrite each other, so the last one
     * read wins, and a missing communityHost attribute yields a null key. A failure for one
     * element, including a class that is not a TelephoneNumberService, is logged as a warning with
     * the class name and host, and loading continues with the next element.
     */
    private void loadAvailableServices() {

        TelephoneNumberService service = null;

        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT);
        // If the extension point is not registered, nothing is loaded and getService always falls
        // back to the calling instance.
        if (extensionPoint != null) {

            // Loop through all extensions
            IExtension[] extensions = extensionPoint.getExtensions();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "loadAvailableServices", new StringBuffer().append("Number of telephone number services:").append(extensions.length).toString());
            }
            if (extensions != null && extensions.length > 0) {
                for (int i = 0; i < extensions.length; i++) {
                    IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();

                    // Loop through all service contributers
                    for (int j = 0; j < configurationElements.length; j++) {

                        String className = null;
                        String communityHost = null;
                        try {
                            className = configurationElements[j].getAttribute(CLASS);
                            communityHost = configurationElements[j].getAttribute(COMMUNITY_HOST);
                            service = (TelephoneNumberService)configurationElements[j].createExecutableExtension(CLASS);
                            s_services.put(communityHost, service);
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.logp(Level.FINE, CNAME, "loadAvailableServices", new StringBuffer().append("Telephony number service for:").append(communityHost).append(" is:").append(service).toString());
                            }

                        } catch (Throwable e) {
                            String errorString = NLS.bind(LogMessages.warn_telephone_number_service_problem, new Object[] {e.toString(), className, communityHost});
                            LOGGER.logp(Level.WARNING, CNAME, "loadAvailableServices", errorString);
                        }
                    }
                }
            }
        }
    }
}
