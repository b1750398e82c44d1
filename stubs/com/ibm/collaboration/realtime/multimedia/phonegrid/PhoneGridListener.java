package com.ibm.collaboration.realtime.multimedia.phonegrid;

import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;

/**
 * Stand-in for the voice engine client's call observer: conference and telephony invitations and
 * engine errors.
 */
public interface PhoneGridListener {

	void conferenceCallIncoming(CallInvite conferenceInvite);

	void error(int errorCode, String errorMsg, int level);

	TelephonyInvite telephonyInviteIncoming(String transactionID, String sessionId, String inviteType,
			String endPointID, String callstate, int callAccount, String direction, int callType,
			String protocol, String from, String to, String niCallId);
}
