/*
 * Maps each SubexpParamsParser.Type constant's ordinal to a case number: REASON 1, EXPIRES 2,
 * RETRY_AFTER 3 and OTHER 4, filled once in the static initializer.
 */
package com.ibm.ws.sip.stack.parser;

class SubexpParamsParser$1
{
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type;
    
    static {
        // Any ordinal without an entry below reads 0, which matches none of the numbers 1 to 4. A
        // NoSuchFieldError from an absent constant is caught, so its slot keeps that 0.
        $SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type = new int[SubexpParamsParser.Type.values().length];
        try {
            SubexpParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type[SubexpParamsParser.Type.REASON.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SubexpParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type[SubexpParamsParser.Type.EXPIRES.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SubexpParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type[SubexpParamsParser.Type.RETRY_AFTER.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SubexpParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$SubexpParamsParser$Type[SubexpParamsParser.Type.OTHER.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
