/*
 * Adds to the base call event the list of addresses the call was placed to.
 */
package com.ibm.collaboration.realtime.telephony.event;

import com.ibm.collaboration.realtime.telephony.Address;
import java.util.List;

/**
 * A call was placed to these addresses.
 */
public interface CallStartedEvent extends CallEvent {
    public List<Address> getAddresses();
}
