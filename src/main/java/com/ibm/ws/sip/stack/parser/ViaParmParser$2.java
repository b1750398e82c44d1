/*
 * Maps each ViaParamsParser.Type constant's ordinal to a case number: TTL 1, MADDR 2, RECEIVED 3,
 * BRANCH 4, RPORT 5 and ALIAS 6. The table is filled once, when ViaParmParser$2 initializes.
 */
package com.ibm.ws.sip.stack.parser;

class ViaParmParser$2
{
    /**
     * Holds one int per ViaParamsParser.Type constant, indexed by ordinal(), where 0 marks a
     * constant with no number.
     */
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type;
    
    static {
        $SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type = new int[ViaParamsParser.Type.values().length];
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.TTL.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.MADDR.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.RECEIVED.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.BRANCH.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.RPORT.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        // ALIAS gets 6 wherever it is declared. If it were absent at run time, the caught
        // NoSuchFieldError would leave its slot at 0 and the rest of the table would still be
        // filled.
        try {
            ViaParmParser$2.$SwitchMap$com$ibm$ws$sip$stack$parser$ViaParamsParser$Type[ViaParamsParser.Type.ALIAS.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
