/*
 * Created with the space name before the join answer arrives; parseUserInfo later fills in the
 * nonce from the answer's JSON bundle.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;

/**
 * What the server answers a join with: the joined room and the nonce later requests carry.
 */
public class UserInfoObject {

	private final String roomName;
	private String rtc4webNonce;

	public UserInfoObject(String spaceName) {
		this.roomName = spaceName;
	}

	public void parseUserInfo(JSONObject bundle) {
		// Until this runs the nonce is null; each call replaces it, and a value that is not a
		// String throws ClassCastException.
		rtc4webNonce = (String) bundle.get("rtc4webNonce");
	}

	public String getRoomName() {
		return roomName;
	}

	public String getRtc4webNonce() {
		return rtc4webNonce;
	}
}
