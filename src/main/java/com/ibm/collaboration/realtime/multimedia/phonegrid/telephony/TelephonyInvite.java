/*
 * Holds a place id and the status of the answer to its invitation; neither can change, and the
 * status is stored without a range check.
 */
package com.ibm.collaboration.realtime.multimedia.phonegrid.telephony;

/**
 * The answer to a telephony invitation: 0 declined (busy), 1 accepted, 2 not answered in time,
 * 3 not acceptable here.
 */
public class TelephonyInvite {
    public static final int DECLINED = 0;
    public static final int ACCEPTED = 1;
    public static final int TIMEOUT = 2;
    public static final int NOT_ACCEPTABLE = 3;

    private final String _placeId;
    private final int _status;

    public TelephonyInvite(String placeId, int status) {
        _placeId = placeId;
        _status = status;
    }
    public String getPlaceId() {
        return _placeId;
    }
    public int getStatus() {
        return _status;
    }
    public String toString() {
        // For example, place "p1" accepted prints "TelephonyInvite[p1 status=1]".
        return "TelephonyInvite[" + _placeId + " status=" + _status + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
