/*
 * Maps each DigestUriValueParser.Type constant's ordinal to a case number: ASTERISK 1,
 * ABSOLUTE_URI 2, ABS_PATH 3 and AUTHORITY 4, set once when the class initializes.
 */
package com.ibm.ws.sip.stack.parser;

class DigestUriValueParser$2
{
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type;
    
    static {
        // The length comes from values(), so the table matches the enum as loaded at run time.
        // Unassigned slots stay 0, and each assignment below catches NoSuchFieldError so that one
        // absent constant cannot stop the rest.
        $SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type = new int[DigestUriValueParser.Type.values().length];
        try {
            DigestUriValueParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type[DigestUriValueParser.Type.ASTERISK.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestUriValueParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type[DigestUriValueParser.Type.ABSOLUTE_URI.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestUriValueParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type[DigestUriValueParser.Type.ABS_PATH.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestUriValueParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestUriValueParser$Type[DigestUriValueParser.Type.AUTHORITY.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
