/*
 * Wraps the JSON attributes returned by a GET on the room's URL. fetch makes the request through
 * the shared HTTP client, and the accessors read single keys from the kept object.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.json.java.JSONObject;
import com.ibm.rtccore.connection.HttpClientManager;

import java.io.IOException;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;

/**
 * A chat room as the server describes it: its name, whether members may invite others, and its
 * managers.
 */
public class PCItemChat {

	private final String spaceName;
	private final JSONObject attributes;

	PCItemChat(String spaceName, JSONObject attributes) {
		this.spaceName = spaceName;
		this.attributes = attributes;
	}

	/** Reads the room's attributes from the server; null when that fails. */
	static PCItemChat fetch(String spaceName) {
		// A one-slot array lets the response callback hand the body out of the lambda.
		final String[] body = new String[1];
		HttpMethod get = PersistentChatUtil.getMethod("GET", "/chatrooms/" + HttpClientManager.utf8Encode(spaceName) + "?format=json");
		int status = PersistentChatUtil.getHttpClient().execMethod(get, (code, method) -> body[0] = PersistentChatUtil.getHttpClient().getResponseAsString(method));
		try {
			// A status other than 200, a body without braces, or a parse error all yield null
			// rather than a partial item.
			JSONObject attributes = status == 200 ? PersistentChatUtil.parseJSONAttributes(body[0]) : null;
			return attributes == null ? null : new PCItemChat(spaceName, attributes);
		} catch (IOException e) {
			return null;
		}
	}

	public String getSpaceName() {
		return spaceName;
	}

	public boolean isAllowInvite() {
		return Boolean.TRUE.equals(attributes.get("allowInvite"));
	}

	public boolean hasManagerAccess() {
		List managers = (List) attributes.get("managers");
		// Manager access means the advanced server user name appears in the managers list; a
		// missing list gives false.
		return managers != null && managers.contains(CommunityAdapter.getAdvancedServerUserName());
	}
}
