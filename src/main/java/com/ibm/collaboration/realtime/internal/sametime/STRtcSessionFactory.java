/*
 * Hands out an STSigninInfo so callers can set a password, and wraps the filled-in info in a new
 * STRtcSession; no state is kept between calls.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.ProtocolSessionFactory;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.SigninInfo;

/**
 * The Sametime protocol factory, which RtcSessionFactory instantiates by name.
 */
public class STRtcSessionFactory implements ProtocolSessionFactory {

	public SigninInfo getSigninInfo() {
		return new STSigninInfo();
	}

	public RtcSession createRtcSession(SigninInfo signinInfo) {
		return new STRtcSession(signinInfo);
	}
}
