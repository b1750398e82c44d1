/*
 * Protocol-specific source of sign-in info and of RtcSessions created from a SigninInfo.
 */
package com.ibm.collaboration.realtime;

public interface ProtocolSessionFactory {

	public SigninInfo getSigninInfo();
	
	public RtcSession createRtcSession(SigninInfo signinInfo);
}
