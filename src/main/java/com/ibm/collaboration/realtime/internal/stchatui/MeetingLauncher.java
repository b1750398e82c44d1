/*
 * Builds a meeting join URL from a MeetingInfo and hands it to each listener in the supplied
 * Vector. For anonymous logins the constructor builds and delivers the URL at once; otherwise it
 * registers with the token service, and tokenGenerated builds the URL with the returned login name
 * and token, while generateTokenFailed reports failure to the same listeners. Both token callbacks
 * deregister afterwards. prepareUrl assembles the query string, using encode and
 * encodeUnicodeString for the values, and applyProxyToUrl swaps in a reverse-proxy base when the
 * sign-in connection calls for it.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.ibm.collaboration.realtime.ConnectionInfo;
import com.ibm.collaboration.realtime.RtcSession;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.util.Debug;
import com.lotus.sametime.token.Token;
import com.lotus.sametime.token.TokenEvent;
import com.lotus.sametime.token.TokenService;
import com.lotus.sametime.token.TokenServiceListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Launches a meeting. It handles requesting a token and calling back to its meeting listener(s) with
 * the meeting launch URL.
 */

public class MeetingLauncher implements TokenServiceListener
{
	MeetingInfo		m_meetingInfo;
	Vector			m_listeners;

	/** True if creating/joining from an invitation */
	boolean			m_oldInvite;
	boolean			m_initiator;
	TokenService	m_tokenService;
	RtcSession		m_rtcSession;

	/**
	 * Prepares a meeting launch URL. Retrieves a token and builds the meeting URL. The resulting URL is passed
	 * to the specified meeting listeners.
	 */
	public MeetingLauncher(STSession session, MeetingInfo meetingInfo, Vector listeners, boolean oldInvite,
			boolean initiator, RtcSession rtcSession)
	{
		m_meetingInfo = meetingInfo;
		m_listeners = listeners;
		m_oldInvite = oldInvite;
		m_initiator = initiator;
		m_rtcSession = rtcSession;

		// The community component is fetched only to learn whether the current login is anonymous,
		// which decides whether a token is requested.
		CommunityService m_commComp = (CommunityService) session.getCompApi("com.lotus.sametime.community.STBase");
		
		if (m_commComp.getLogin().getMyUserInstance().isAnon()) {
			// Anonymous case bypasses use of token
			notifyListeners(prepareUrl("Anonymous", ""));
		}
		else {
			// Generate a token for non-anonymous logins
			m_tokenService = (TokenService) session.getCompApi("com.lotus.sametime.token.TokenComp");
					
			// Registering before generateToken means a result delivered during that call still
			// reaches this object.
			m_tokenService.addTokenServiceListener(this);
			m_tokenService.generateToken();
		}
	}

	public void tokenGenerated(TokenEvent tokenEvent)
	{
		Token t = tokenEvent.getToken();
		notifyListeners(prepareUrl(t.getLoginName(), t.getTokenString()));
		// Removing the listener after notifying means this launcher acts on a single token result.
		m_tokenService.removeTokenServiceListener(this);
	}

	public void generateTokenFailed(TokenEvent tokenEvent)
	{
		Debug.println("LAUNCHER: Failed to get token");
		Enumeration e = m_listeners.elements();
		while (e.hasMoreElements())
		{
			MeetingListener ml = (MeetingListener) e.nextElement();
			// Every listener gets the same failure code together with the original MeetingInfo.
			ml.meetingCreationFailed(m_meetingInfo, -2147482362);
		}
		m_tokenService.removeTokenServiceListener(this);
	}

	public void serviceAvailable(TokenEvent tokenEvent)
	{
	}

	private URL prepareUrl(String loginName, String token)
	{
		int sslport = m_meetingInfo.getSSLPort();
		String urlString = m_meetingInfo.getURL();
		if (urlString.equals(""))
		{
			if (sslport != 0)
				urlString = "https://" + m_meetingInfo.getServerName() + ":" + sslport + "/stsrc.nsf/join?OpenForm";
			else
				urlString = "http://" + m_meetingInfo.getServerName() + "/stsrc.nsf/join?OpenForm";
		}
		// Invitations name the meeting by conference id (cid), other launches by place name (mid).
		if (m_oldInvite)
		{
			urlString += "&cid=" + encode(m_meetingInfo.getConfId().toString());
		}
		else
		{
			urlString += "&mid=" + encode(m_meetingInfo.getPlaceName());
		}
		urlString += "&toktype=1";

		urlString = urlString + "&tok=";
		// For invitations, a token starting with "(" loses its first and last characters, so
		// "(abc)" becomes "abc"; the length test keeps charAt off an empty token.
		if (m_oldInvite && token.length() != 0 && (token.charAt(0) == '('))
			token= token.substring(1, token.length() - 1);
		urlString = urlString + token;

		urlString = urlString + "&port=" + 8081;

		// specify the manager... the user who launches the meeting has manager
		// status

		urlString = urlString + "&ismgr=" + (m_initiator ? "1" : "0");

		urlString = urlString + "&uname=" + encodeUnicodeString(loginName);
		
		// pass the isRecorded parameter also as a part of the launch URL.
		urlString = urlString + "&recorded=" + (m_meetingInfo.isRecorded() ? "1":"0");

		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			url = null;
		}

		return applyProxyToUrl(url);
	}

	private URL applyProxyToUrl(URL url)
	{
		URL retURL = url;
		
		ConnectionInfo stConn = m_rtcSession.getSigninInfo().getConnectionInfo();

		// connection type 7: reverse proxy
		if(stConn != null && stConn.getConnectionType() == 7)
		{
			try
			{
				retURL = new URL(stConn.getReverseProxyURL().toString() + url.getFile());
			}
			catch (MalformedURLException e)
			{
				// keep the original URL
			}
		}
		
		return retURL;
	}

	private String encode(String place)
	{
		String encPlace = "";

		// URLEncoder turns spaces into "+", and the tokenizer rejoins the pieces with "%20", so
		// "my place" becomes "my%20place".
		place = URLEncoder.encode(place);

		StringTokenizer st = new StringTokenizer(place, "+");

		encPlace += st.nextToken();
		while (st.hasMoreTokens())
		{
			encPlace += "%20";
			encPlace += st.nextToken();
		}
		return encPlace;
	}

	private String encodeUnicodeString(String strToBeEncoded)
	{
		// Null or empty names are returned unchanged.
		if (null == strToBeEncoded || strToBeEncoded.length() == 0)
			return strToBeEncoded;

		Debug.println(4, "Meeting Launcher String to encode: " + strToBeEncoded);
		StringBuffer encodedStrBuf = new StringBuffer();
		char[] asciiStr = new char[strToBeEncoded.length()];
		strToBeEncoded.getChars(0, asciiStr.length, asciiStr, 0);

		for (int i = 0; i < asciiStr.length; i++)
		{
			// Letters and digits pass through; any other character becomes a URL-encoded numeric
			// entity "&#code;", so "J.D" becomes "J%26%2346%3BD".
			if (asciiStr[i] >= 'a' && asciiStr[i] <= 'z' || asciiStr[i] >= 'A' && asciiStr[i] <= 'Z' || asciiStr[i] >= '0'
					&& asciiStr[i] <= '9')
			{
				encodedStrBuf.append(asciiStr[i]);
			}
			else
			{
				// Encode all other non-alphanumeric characters
				encodedStrBuf.append("%26%23");
				encodedStrBuf.append(Integer.toString((int) asciiStr[i]));
				encodedStrBuf.append("%3B");
			}
		}
		Debug.println(4, "Meeting Launcher Encoded String: " + encodedStrBuf.toString());
		return encodedStrBuf.toString();
	}

	private void notifyListeners(URL meetingURL)
	{
		Enumeration e = m_listeners.elements();
		while (e.hasMoreElements())
		{
			MeetingListener ml = (MeetingListener) e.nextElement();
			ml.launchMeeting(m_meetingInfo, meetingURL);
		}
	}
}
