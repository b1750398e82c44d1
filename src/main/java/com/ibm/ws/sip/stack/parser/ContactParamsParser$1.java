/*
 * Builds a lookup table from each ContactParamsParser.Type constant's ordinal to a fixed case
 * number: Q to 1, EXPIRES to 2 and EXTENSION to 3. The table is filled once, when the class
 * initializes.
 */
package com.ibm.ws.sip.stack.parser;

class ContactParamsParser$1
{
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$ContactParamsParser$Type;
    
    static {
        // The array is sized by values().length, so every ordinal has a slot, and any constant not
        // assigned below keeps the default value 0.
        $SwitchMap$com$ibm$ws$sip$stack$parser$ContactParamsParser$Type = new int[ContactParamsParser.Type.values().length];
        try {
            ContactParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$ContactParamsParser$Type[ContactParamsParser.Type.Q.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ContactParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$ContactParamsParser$Type[ContactParamsParser.Type.EXPIRES.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ContactParamsParser$1.$SwitchMap$com$ibm$ws$sip$stack$parser$ContactParamsParser$Type[ContactParamsParser.Type.EXTENSION.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
