/*
 * Maps HostParser.Type ordinals to case numbers, IPV4 1, IPV6 2 and HOSTNAME 3, filled once when
 * the class initializes. A constant missing at run time is skipped, and its slot reads 0.
 */
package com.ibm.ws.sip.stack.parser;

class HostParser$3
{
    static final int[] $SwitchMap$com$ibm$ws$sip$stack$parser$HostParser$Type;
    
    static {
        $SwitchMap$com$ibm$ws$sip$stack$parser$HostParser$Type = new int[HostParser.Type.values().length];
        try {
            HostParser$3.$SwitchMap$com$ibm$ws$sip$stack$parser$HostParser$Type[HostParser.Type.IPV4.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            HostParser$3.$SwitchMap$com$ibm$ws$sip$stack$parser$HostParser$Type[HostParser.Type.IPV6.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        // HOSTNAME is mapped last, to 3, the largest value in the table.
        try {
            HostParser$3.$SwitchMap$com$ibm$ws$sip$stack$parser$HostParser$Type[HostParser.Type.HOSTNAME.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
