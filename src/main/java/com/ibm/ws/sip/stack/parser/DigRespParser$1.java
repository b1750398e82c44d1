/*
 * Maps each DigRespParser.Type constant's ordinal to a fixed case number from 1 to 11, in the
 * order USERNAME through AUTH_PARAM. The numbers read from the table stay the same even when the
 * enum's declaration order changes. The static initializer fills the table once, on first use of
 * the class.
 */
package com.ibm.ws.sip.stack.parser;

class DigRespParser$1
{
    /**
     * The table is indexed by Type.ordinal(), and a value of 0 means no case number was assigned
     * for that constant.
     */
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type;
    
    static {
        $SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type = new int[DigRespParser.Type.values().length];
        // Each assignment sits in its own try. If the enum at run time lacks a constant, the
        // NoSuchFieldError for it is swallowed, that slot stays 0, and the remaining constants are
        // still mapped.
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.USERNAME.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.REALM.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.NONCE.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.DIGEST_URI.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.DRESPONSE.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.ALGORITHM.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.CNONCE.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.OPAQUE.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.MESSAGE_QOP.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.NONCE_COUNT.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        // The stored value does not depend on the ordinal: if AUTH_PARAM were declared first, at
        // ordinal 0, slot 0 would still hold 11.
        try {
            DigRespParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$DigRespParser$Type[DigRespParser.Type.AUTH_PARAM.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
