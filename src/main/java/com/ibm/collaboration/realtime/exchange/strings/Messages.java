package com.ibm.collaboration.realtime.exchange.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

/**
 * Localized names, error messages and other strings
 */

public final class Messages extends RtcMessages
{

    /**
     * initializeMessages fills each public static String below with the bundle entry whose key
     * equals the field name, so renaming a field means renaming its key in the bundle too.
     */
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.exchange.strings.messages";

    public static String exampleExchangeUrl;
    public static String exchangeUrlLabel;
    public static String domainLabel;
    public static String userNameLabel;
    public static String passwordLabel;
    public static String transcriptFolderLabel;
    public static String exampleDomain;
    public static String exampleUserName;
    public static String exampleTranscriptFolder;
    public static String useOutlookClient;
    public static String useExchangeServer;
    public static String outlookMessageStore;
    public static String defaultProfile;
    public static String outlookProfile;
    
    /**
     * Runs once, on first use of the class, before any field is read.
     */
    static
    {
        // initialize resource bundle
        initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
        // declare the default constructor as private
        // to avoid creating instances of this class
    }

}
