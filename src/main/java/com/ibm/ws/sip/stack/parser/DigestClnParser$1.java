/*
 * Maps each DigestClnParser.Type constant's ordinal to a case number from 1 to 8, REALM through
 * OTHER, and fills the table once in the static initializer.
 */
package com.ibm.ws.sip.stack.parser;

class DigestClnParser$1
{
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type;
    
    static {
        // The array holds one int per constant, so ordinal() is always a valid index, and slots
        // not set below read as 0.
        $SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type = new int[DigestClnParser.Type.values().length];
        // A constant missing at run time raises NoSuchFieldError here, which is caught so the
        // class still initializes and only that slot is left at 0.
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.REALM.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.DOMAIN.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.NONCE.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.OPAQUE.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.STALE.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.ALGORITHM.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.QOP_OPTIONS.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        // OTHER is mapped like the others, to 8. For example, if OTHER has ordinal 7, then
        // table[7] is 8, one higher than its ordinal.
        try {
            DigestClnParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigestClnParser$Type[DigestClnParser.Type.OTHER.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
