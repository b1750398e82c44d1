/*
 * Holds an SDP body as session-level lines in order plus one String[] per media section, its m=
 * line first; one create method builds a fresh offer, the other parses a received body, and
 * toString joins everything back with CRLF. Builders append audio or video sections with rtpmap,
 * fmtp, crypto and ICE lines, while queries read ports, codecs, directions and crypto suites.
 * getMediaURI turns a section into a stream URI that getStreamParams reads back, and
 * getNegotiatedMediaDescription cuts a local section down to one codec to form an answer. Setters
 * for direction, address and origin version edit the held lines.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An SDP session description (RFC 4566) as the media manager builds, offers and answers it: the
 * session-level lines, then one media description per "m=" line. A media description is a
 * String[] of its lines, the "m=" line first. A negotiated stream is named by a URI such as
 * "rtp://10.0.0.1:20000/audio?encoding=PCMU&codec=0&dtmf=101&direction=sendrecv", whose query
 * getStreamParams reads.
 */
public class SessionDescription {

	/**
	 * toString ends every line with this, including the last one.
	 */
	private static final String CRLF = "\r\n"; //$NON-NLS-1$
	/**
	 * The order matters: when a section carries several direction lines, the first listed here
	 * wins, and index 0 is the default when none is present.
	 */
	private static final String[] DIRECTIONS = { "sendrecv", "sendonly", "recvonly", "inactive" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** Payload number and rtpmap encoding of the codecs the engine knows. */
	private static final Object[][] PAYLOADS = {
		{ 0, "PCMU/8000" }, { 3, "GSM/8000" }, { 4, "G723/8000" }, { 8, "PCMA/8000" }, { 9, "G722/8000" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		{ 13, "CN/8000" }, { 18, "G729/8000" }, { 34, "H263/90000" }, { 97, "iLBC/8000" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{ 101, "telephone-event/8000" }, { 103, "ISAC/16000" }, { 104, "ISAC/32000" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{ 110, "H263-1998/90000" }, { 111, "H264/90000" } }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Session-level lines in the order they are written out; addHeader keeps b= lines ahead of the
	 * t= line.
	 */
	private final List<String> header = new ArrayList<String>();
	/**
	 * Each entry is one media section as an array of lines whose element 0 is always the m= line;
	 * every query reads md[0] on that assumption.
	 */
	private final List<String[]> media = new ArrayList<String[]>();

	/**
	 * Instances come only from the two create methods and subSet.
	 */
	private SessionDescription() {
	}

	/**
	 * A new description: origin is "username sess-id sess-version" (or empty for defaults), name
	 * the session name, address the connection address.
	 */
	public static SessionDescription create(String origin, String name, InetAddress address) {
		// Example: origin "user 42" gives user "user", id 42 and version 42. A null or blank
		// origin gives "-", the current time in seconds as id, and the same value as version. The
		// address must not be null, since addressText calls getHostAddress on it.
		SessionDescription sdp = new SessionDescription();
		String[] o = origin == null || origin.trim().length() == 0 ? new String[0] : origin.trim().split("\\s+"); //$NON-NLS-1$
		String user = o.length > 0 ? o[0] : "-"; //$NON-NLS-1$
		String id = o.length > 1 ? o[1] : Long.toString(System.currentTimeMillis() / 1000);
		String version = o.length > 2 ? o[2] : id;
		String addr = addressText(address);
		sdp.header.add("v=0"); //$NON-NLS-1$
		sdp.header.add("o=" + user + ' ' + id + ' ' + version + ' ' + addr); //$NON-NLS-1$
		sdp.header.add("s=" + (name == null || name.length() == 0 ? "-" : name)); //$NON-NLS-1$ //$NON-NLS-2$
		sdp.header.add("c=" + addr); //$NON-NLS-1$
		sdp.header.add("t=0 0"); //$NON-NLS-1$
		return sdp;
	}

	/** Parses an SDP body. */
	public static SessionDescription create(byte[] body) {
		SessionDescription sdp = new SessionDescription();
		List<String> current = null;
		// Accepts CRLF or bare LF line ends and decodes as UTF-8. An empty body yields no header
		// lines and no sections.
		for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) { //$NON-NLS-1$
			line = line.trim();
			// Skips blank lines and anything that is not of the form "x=...", so stray text does
			// not become a line.
			if (line.length() < 2 || line.charAt(1) != '=') {
				continue;
			}
			// Lines before the first m= line go to the header; each m= line closes the previous
			// section and opens a new one.
			if (line.startsWith("m=")) { //$NON-NLS-1$
				if (current != null) {
					sdp.media.add(current.toArray(new String[0]));
				}
				current = new ArrayList<String>();
			}
			(current != null ? current : sdp.header).add(line);
		}
		// The last section has no following m= line to close it, so it is flushed here.
		if (current != null) {
			sdp.media.add(current.toArray(new String[0]));
		}
		return sdp;
	}

	private static String addressText(InetAddress address) {
		// getHostAddress gives the bare literal, so an IPv6 connection line carries no brackets;
		// hostOf adds them when building a URI.
		return (address instanceof Inet6Address ? "IN IP6 " : "IN IP4 ") + address.getHostAddress(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---- stream URIs

	/** The parameters of a stream URI: media, the query parameters, host and port. */
	public static Map<String, String> getStreamParams(URI uri) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String path = uri.getPath();
		// A path of just "/" adds no media entry.
		if (path != null && path.length() > 1) {
			params.put("media", path.substring(1)); //$NON-NLS-1$
		}
		String query = uri.getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) { //$NON-NLS-1$
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** The static payload number of an encoding name such as "PCMU" or "PCMU/8000", -1 when unknown. */
	public static int getRTPPayload(String encoding) {
		for (Object[] p : PAYLOADS) {
			String e = (String) p[1];
			// Matches either the whole rtpmap text or the part before the slash, ignoring case;
			// the first table match wins. "pcmu" gives 0, "telephone-event" gives 101, and "ISAC"
			// gives 103, never 104.
			if (e.equalsIgnoreCase(encoding) || e.substring(0, e.indexOf('/')).equalsIgnoreCase(encoding)) {
				return (Integer) p[0];
			}
		}
		return -1;
	}

	/** Byte index (0 profile, 1 constraints, 2 level) of the H.264 profile-level-id of the stream, -1 when absent. */
	public static int getProfileLevelIdValue(URI uri, int index) {
		String id = getStreamParams(uri).get("profile-level-id"); //$NON-NLS-1$
		// Reads two hex digits per byte. For "42e01f", index 0 gives 0x42 = 66, index 1 gives 0xe0
		// = 224, and index 2 gives 0x1f = 31. A value too short for the index gives -1; non-hex
		// digits make parseInt throw.
		return id == null || id.length() < 2 * index + 2 ? -1 : Integer.parseInt(id.substring(2 * index, 2 * index + 2), 16);
	}

	public static int getPacketizationMode(URI uri) {
		String mode = getStreamParams(uri).get("packetization-mode"); //$NON-NLS-1$
		// An absent parameter means mode 0; a non-numeric value makes parseInt throw.
		return mode == null ? 0 : Integer.parseInt(mode.trim());
	}

	public static String getSpropParameterSets(URI uri) {
		// Null when absent; the value is already percent-decoded by getStreamParams.
		return getStreamParams(uri).get("sprop-parameter-sets"); //$NON-NLS-1$
	}

	// ---- building

	public void addHeader(String line) {
		// session-level b= lines go before the t= line
		int t = indexOfPrefix(header, "t="); //$NON-NLS-1$
		// After create, the header is v, o, s, c, t, so a b= line lands at index 4, just before
		// t=. Without a t= line it is appended.
		header.add(t == -1 ? header.size() : t, line);
	}

	/** Adds an RTP/AVP audio description of the codecs (payload numbers), with the ICE lines. */
	public int addAudioMediaDescription(int port, int rtcpPort, String codecs, String iceSdp) {
		return addMediaDescription("audio", port, rtcpPort, codecs, null, "RTP/AVP", null, iceSdp); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Adds an RTP/SAVP audio description with the SRTP crypto line. */
	public int addAudioMediaDescription(int port, int rtcpPort, String codecs, String suite, String inlineKey, String sessionParams, String iceSdp) {
		// RTP/SAVP section with a crypto line using tag 1; see crypto for the form of inlineKey.
		return addMediaDescription("audio", port, rtcpPort, codecs, null, "RTP/SAVP", crypto(suite, inlineKey, sessionParams), iceSdp); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * fmtp[i] is written for the i-th payload kept from codecs; null or empty entries add no fmtp
	 * line.
	 */
	public int addVideoMediaDescription(int port, int rtcpPort, String codecs, String[] fmtp, String iceSdp) {
		return addMediaDescription("video", port, rtcpPort, codecs, fmtp, "RTP/AVP", null, iceSdp); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public int addVideoMediaDescription(int port, int rtcpPort, String codecs, String[] fmtp, String suite, String inlineKey, String sessionParams, String iceSdp) {
		return addMediaDescription("video", port, rtcpPort, codecs, fmtp, "RTP/SAVP", crypto(suite, inlineKey, sessionParams), iceSdp); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String crypto(String suite, String inlineKey, String sessionParams) {
		// inlineKey is written as given; getCryptoParams only recognises the line when that text
		// starts with "inline:".
		return "a=crypto:1 " + suite + ' ' + inlineKey + (sessionParams == null || sessionParams.length() == 0 ? "" : " " + sessionParams); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Line order is m=, optional a=rtcp, rtpmap/fmtp per payload, crypto, ICE lines, then
	 * a=sendrecv. The returned index is the one addTIASBandwidthParm and other index-based calls
	 * expect.
	 */
	private int addMediaDescription(String type, int port, int rtcpPort, String codecs, String[] fmtp, String proto, String crypto, String iceSdp) {
		List<String> lines = new ArrayList<String>();
		StringBuilder m = new StringBuilder("m=").append(type).append(' ').append(port).append(' ').append(proto); //$NON-NLS-1$
		List<String> payloads = new ArrayList<String>();
		// Each token is a payload number or an encoding name. Example: "0 PCMA
		// telephone-event/8000 foo" gives payloads 0, 8 and 101, and "foo" is dropped as unknown.
		// Numbers are kept even when the table lacks them; they just get no rtpmap line.
		for (String c : codecs.trim().split("\\s+")) { //$NON-NLS-1$
			int pt = c.matches("\\d+") ? Integer.parseInt(c) : getRTPPayload(c); //$NON-NLS-1$
			if (pt >= 0) {
				payloads.add(Integer.toString(pt));
			}
		}
		for (String pt : payloads) {
			m.append(' ').append(pt);
		}
		lines.add(m.toString());
		// RTCP on the next port up is the default and is left implicit: port 20000 with rtcpPort
		// 20001 adds nothing, while 20005 adds "a=rtcp:20005". Zero or negative means no line.
		if (rtcpPort > 0 && rtcpPort != port + 1) {
			lines.add("a=rtcp:" + rtcpPort); //$NON-NLS-1$
		}
		for (int i = 0; i < payloads.size(); i++) {
			String encoding = encodingOf(Integer.parseInt(payloads.get(i)));
			if (encoding != null) {
				lines.add("a=rtpmap:" + payloads.get(i) + ' ' + encoding); //$NON-NLS-1$
			}
			// A caller-supplied fmtp takes precedence; otherwise DTMF gets the default event range
			// 0-15.
			if (fmtp != null && i < fmtp.length && fmtp[i] != null && fmtp[i].length() > 0) {
				lines.add("a=fmtp:" + payloads.get(i) + ' ' + fmtp[i]); //$NON-NLS-1$
			} else if ("telephone-event/8000".equals(encoding)) { //$NON-NLS-1$
				lines.add("a=fmtp:" + payloads.get(i) + " 0-15"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (crypto != null) {
			lines.add(crypto);
		}
		if (iceSdp != null) {
			// ICE text may span lines with CRLF or LF; each line is trimmed and blank ones are
			// skipped.
			for (String l : iceSdp.split("\r?\n")) { //$NON-NLS-1$
				if (l.trim().length() > 0) {
					lines.add(l.trim());
				}
			}
		}
		// Every new section starts as sendrecv; pauseMediaDescriptions and the other direction
		// setters replace this line later.
		lines.add("a=sendrecv"); //$NON-NLS-1$
		media.add(lines.toArray(new String[0]));
		return media.size() - 1;
	}

	/**
	 * Reverse of getRTPPayload: full rtpmap text for a known payload number, otherwise null.
	 */
	private static String encodingOf(int payload) {
		for (Object[] p : PAYLOADS) {
			if ((Integer) p[0] == payload) {
				return (String) p[1];
			}
		}
		return null;
	}

	/** Adds b=TIAS (bits per second, given in kbps) to the media description at the index. */
	public void addTIASBandwidthParm(int index, int kbps) {
		// An index outside the sections is ignored without error.
		if (index < 0 || index >= media.size()) {
			return;
		}
		// The section array is copied, and the line is inserted right after the m= line. Example:
		// kbps 64 gives "b=TIAS:64000". The long product avoids int overflow for very large rates.
		// A second call puts its line above the first, so attribute() reads the newest one.
		List<String> lines = new ArrayList<String>(Arrays.asList(media.get(index)));
		lines.add(1, "b=TIAS:" + (kbps * 1000L)); //$NON-NLS-1$
		media.set(index, lines.toArray(new String[0]));
	}

	public void removeMediaType(String type) {
		// Compares the media field of each m= line, ignoring case; declined sections of that type
		// are removed too.
		media.removeIf(md -> type.equalsIgnoreCase(getMediaDescriptionValue(md[0], 0)));
	}

	// ---- queries

	public ArrayList<String[]> getMediaDescriptions() {
		// A new list, but the section arrays in it are the same objects held here.
		return new ArrayList<String[]>(media);
	}

	public List<String[]> getMediaDescriptions(String type, String proto) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] md : media) {
			// Media type and protocol are both compared ignoring case, and document order is kept.
			if (type.equalsIgnoreCase(getMediaDescriptionValue(md[0], 0)) && proto.equalsIgnoreCase(getMediaDescriptionValue(md[0], 2))) {
				list.add(md);
			}
		}
		return list;
	}

	/** The first media description of the type and protocol, null when none. */
	public String[] getMediaDescription(String type, String proto) {
		List<String[]> list = getMediaDescriptions(type, proto);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Field of an "m=" line: 0 media, 1 port, 2 protocol, 3 the formats. */
	public String getMediaDescriptionValue(String mLine, int index) {
		// The split limit of 4 keeps the whole format list in field 3. For "m=audio 20000 RTP/AVP
		// 0 8 101", field 1 is "20000" and field 3 is "0 8 101". A missing field gives "".
		String[] f = mLine.substring(2).trim().split("\\s+", 4); //$NON-NLS-1$
		return index < f.length ? f[index] : ""; //$NON-NLS-1$
	}

	public boolean isMediaDescriptionDeclined(String[] md) {
		// Port 0 marks a section that was refused.
		return "0".equals(getMediaDescriptionValue(md[0], 1)); //$NON-NLS-1$
	}

	/** The description with port 0 and only its m= line: a declined answer to it. */
	public String[] getDeclinedMediaDescription(String[] md) {
		// Keeps media, protocol and formats, and only the port becomes 0. "m=video 20002 RTP/AVP
		// 34" becomes "m=video 0 RTP/AVP 34", with all attribute lines dropped.
		String[] f = md[0].substring(2).trim().split("\\s+", 4); //$NON-NLS-1$
		f[1] = "0"; //$NON-NLS-1$
		return new String[] { "m=" + String.join(" ", f) }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean hasMediaType(String type) {
		// Declined and inactive sections count here; hasActiveMediaType excludes them.
		for (String[] md : media) {
			if (type.equalsIgnoreCase(getMediaDescriptionValue(md[0], 0))) {
				return true;
			}
		}
		return false;
	}

	/** True when a description of the type and protocol offers one of the crypto suites (any, for RTP/AVP). */
	public boolean hasMediaType(String type, String proto, String[] suites) {
		// suites is only read for RTP/SAVP: the protocol test short-circuits first, so other
		// protocols may pass null.
		return find(type, proto, suites, false);
	}

	public boolean hasActiveMediaType(String type) {
		for (String[] md : media) {
			if (type.equalsIgnoreCase(getMediaDescriptionValue(md[0], 0)) && isActive(md)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasActiveMediaType(String type, String proto, String[] suites) {
		return find(type, proto, suites, true);
	}

	private boolean find(String type, String proto, String[] suites, boolean active) {
		for (String[] md : getMediaDescriptions(type, proto)) {
			// Checks both conditions on each matching section, so the first section that is active
			// when required and carries an accepted suite for SAVP returns true.
			if ((!active || isActive(md)) && (!"RTP/SAVP".equalsIgnoreCase(proto) || getCryptoParams(suites, md) != null)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	private boolean isActive(String[] md) {
		// Active means a nonzero port and a direction other than inactive, whether set on the
		// section or inherited from the session.
		return !isMediaDescriptionDeclined(md) && !"inactive".equals(getMediaDescriptionDirection(md)); //$NON-NLS-1$
	}

	/** True when every media description is inactive or declined. */
	public boolean isInactive() {
		// An SDP with no sections at all is not reported as inactive.
		for (String[] md : media) {
			if (isActive(md)) {
				return false;
			}
		}
		return !media.isEmpty();
	}

	/** The direction attribute of the description, else of the session, else "sendrecv". */
	public String getMediaDescriptionDirection(String[] md) {
		// Direction lines must match exactly. The section's own line wins over a session-level
		// one, and sendrecv is assumed when neither has one.
		for (String dir : DIRECTIONS) {
			if (indexOfLine(Arrays.asList(md), "a=" + dir) != -1) { //$NON-NLS-1$
				return dir;
			}
		}
		for (String dir : DIRECTIONS) {
			if (indexOfLine(header, "a=" + dir) != -1) { //$NON-NLS-1$
				return dir;
			}
		}
		return DIRECTIONS[0];
	}

	/** The suite, inline key and session parameters of the first crypto line with one of the suites, or null. */
	public String[] getCryptoParams(String[] suites, String[] md) {
		for (String line : md) {
			if (line.startsWith("a=crypto:")) { //$NON-NLS-1$
				// Fields are tag, suite, key params and optional session params. Example:
				// "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:K" gives {"AES_CM_128_HMAC_SHA1_80",
				// "K", null}. Lines without an inline: key or with a suite outside suites are
				// skipped.
				String[] f = line.substring(9).trim().split("\\s+", 4); //$NON-NLS-1$
				if (f.length >= 3 && f[2].startsWith("inline:") && Arrays.asList(suites).contains(f[1])) { //$NON-NLS-1$
					return new String[] { f[1], f[2].substring(7), f.length > 3 ? f[3] : null };
				}
			}
		}
		return null;
	}

	/** The rtpmap values ("0 PCMU/8000") of the description, static payloads without one included. */
	public ArrayList<String> getRTPMapAttributes(String[] md) {
		ArrayList<String> maps = new ArrayList<String>();
		// Walks the m= formats in order, so the first entry is the first offered codec. Every
		// format must be a number, and the list must not be empty, or parseInt throws.
		for (String pt : getMediaDescriptionValue(md[0], 3).split("\\s+")) { //$NON-NLS-1$
			String map = getRTPMap(Integer.parseInt(pt), md);
			if (map != null) {
				maps.add(map);
			}
		}
		return maps;
	}

	/** The encoding of an rtpmap value: "PCMU/8000" of "0 PCMU/8000". */
	public String getEncodingName(String rtpMap) {
		if (rtpMap == null) {
			return null;
		}
		int sp = rtpMap.indexOf(' ');
		// Everything after the first space: "101 telephone-event/8000" gives
		// "telephone-event/8000".
		return (sp == -1 ? rtpMap : rtpMap.substring(sp + 1)).trim();
	}

	/** The rtpmap value of the payload in the description, null when it has none. */
	public String getRTPMap(int payload, String[] md) {
		for (String line : md) {
			// The trailing space stops payload 1 from matching an "a=rtpmap:101" line.
			if (line.startsWith("a=rtpmap:" + payload + ' ')) { //$NON-NLS-1$
				return line.substring(9);
			}
		}
		// Without an rtpmap line, only static payloads below 96 fall back to the table, and only
		// when the m= format list names them. The list is padded with spaces so that payload 0
		// does not match inside "101".
		String encoding = payload < 96 ? encodingOf(payload) : null;
		return encoding != null && (' ' + getMediaDescriptionValue(md[0], 3) + ' ').contains(" " + payload + ' ') ? payload + " " + encoding : null; //$NON-NLS-1$
	}

	/** The rtpmap value of the encoding (compared without case) in the description, null when none. */
	public String getRTPMap(String encoding, String[] md) {
		for (String map : getRTPMapAttributes(md)) {
			// The whole encoding with its clock rate is compared, so "PCMU/8000" matches and
			// "PCMU" alone does not.
			if (getEncodingName(map).equalsIgnoreCase(encoding)) {
				return map;
			}
		}
		return null;
	}

	private int payloadOf(String encoding, String[] md) {
		String map = getRTPMap(encoding, md);
		// The payload number is the text before the space in the rtpmap value; -1 when the
		// encoding is not offered.
		return map == null ? -1 : Integer.parseInt(map.substring(0, map.indexOf(' ')));
	}

	/** The stream URI of the description with its first encoding. */
	public String getMediaURI(String[] md) {
		List<String> maps = getRTPMapAttributes(md);
		// With no codec at all, the URI carries no encoding or codec parameters.
		return getMediaURI(md, maps.isEmpty() ? null : getEncodingName(maps.get(0)), null);
	}

	/** The stream URI of the description for the encoding, with extra query parameters. */
	public String getMediaURI(String[] md, String encoding, Map<String, String> extra) {
		// Example: a section "m=audio 20000 RTP/AVP 0 101" with rtpmaps for PCMU/8000 and
		// telephone-event/8000 and no a=rtcp line, asked for "PCMU/8000", gives encoding=PCMU,
		// codec=0, dtmf=101, rtcp=20001, direction=sendrecv. encoding must include the clock rate,
		// or payloadOf finds nothing and codec becomes -1.
		String type = getMediaDescriptionValue(md[0], 0);
		String proto = getMediaDescriptionValue(md[0], 2);
		int port = Integer.parseInt(getMediaDescriptionValue(md[0], 1));
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (encoding != null) {
			q.put("encoding", encoding.substring(0, encoding.indexOf('/') == -1 ? encoding.length() : encoding.indexOf('/'))); //$NON-NLS-1$
			q.put("codec", Integer.toString(payloadOf(encoding, md))); //$NON-NLS-1$
			String fmtp = attribute(md, "a=fmtp:" + payloadOf(encoding, md) + ' '); //$NON-NLS-1$
			if (fmtp != null) {
				// fmtp parameters are split on ';' or whitespace, and each key=value becomes a
				// query parameter. "profile-level-id=42e01f;packetization-mode=1" is what
				// getProfileLevelIdValue and getPacketizationMode later read back. Tokens without
				// '=', such as "0-15", are dropped.
				for (String p : fmtp.split("[;\\s]+")) { //$NON-NLS-1$
					int eq = p.indexOf('=');
					if (eq > 0) {
						q.put(p.substring(0, eq), p.substring(eq + 1));
					}
				}
			}
		}
		int dtmf = payloadOf("telephone-event/8000", md); //$NON-NLS-1$
		if (dtmf != -1) {
			q.put("dtmf", Integer.toString(dtmf)); //$NON-NLS-1$
		}
		int cn = payloadOf("CN/8000", md); //$NON-NLS-1$
		if (cn != -1) {
			q.put("cn", Integer.toString(cn)); //$NON-NLS-1$
		}
		String rtcp = attribute(md, "a=rtcp:"); //$NON-NLS-1$
		// a=rtcp may also carry an address, so only its first field, the port, is used; the
		// default is port + 1.
		q.put("rtcp", rtcp != null ? rtcp.split("\\s+")[0] : Integer.toString(port + 1)); //$NON-NLS-1$ //$NON-NLS-2$
		q.put("direction", getMediaDescriptionDirection(md)); //$NON-NLS-1$
		String tias = attribute(md, "b=TIAS:"); //$NON-NLS-1$
		if (tias != null) {
			q.put("b-tias", tias.trim()); //$NON-NLS-1$
		}
		// A section-level b=AS overrides the session-level one.
		String as = attribute(md, "b=AS:") != null ? attribute(md, "b=AS:") : attribute(header.toArray(new String[0]), "b=AS:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (as != null) {
			q.put("b-as", as.trim()); //$NON-NLS-1$
		}
		if (extra != null) {
			// extra replaces same-named parameters, and those keep their original position in the
			// query.
			q.putAll(extra);
		}
		// RTP/SAVP sections get the srtp scheme, all others rtp.
		StringBuilder uri = new StringBuilder("RTP/SAVP".equalsIgnoreCase(proto) ? "srtp://" : "rtp://") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(hostOf(md)).append(':').append(port).append('/').append(type).append('?');
		for (Map.Entry<String, String> e : q.entrySet()) {
			// Values are percent-encoded here, and getStreamParams decodes them. Keys are written
			// as they are.
			uri.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
		}
		// The query always holds rtcp and direction, so the last character is always a trailing
		// '&' to drop.
		uri.setLength(uri.length() - 1);
		return uri.toString();
	}

	private String hostOf(String[] md) {
		// A section's own c= line wins over the session's; with neither, the host is 0.0.0.0.
		String c = attribute(md, "c="); //$NON-NLS-1$
		if (c == null) {
			c = attribute(header.toArray(new String[0]), "c="); //$NON-NLS-1$
		}
		// The address is the third field of "IN IP4 addr".
		String host = c == null ? "0.0.0.0" : c.trim().split("\\s+")[2]; //$NON-NLS-1$ //$NON-NLS-2$
		int slash = host.indexOf('/');
		host = slash == -1 ? host : host.substring(0, slash);
		// IPv6 literals are bracketed so they can stand before ":port" in a URI.
		return host.indexOf(':') != -1 ? '[' + host + ']' : host;
	}

	/**
	 * Returns the text after the prefix on the first line that starts with it, or null when no
	 * line does.
	 */
	private static String attribute(String[] md, String prefix) {
		for (String line : md) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length());
			}
		}
		return null;
	}

	/**
	 * The answer to a stream: the local description with the negotiated codec (plus DTMF and
	 * comfort noise) and the direction that answers the offered one; sendonly while holding.
	 */
	public String[] getNegotiatedMediaDescription(URI streamURI, String[] localMd, boolean onHold) {
		// Keeps the local payloads whose encoding base matches the stream's encoding, plus DTMF
		// and comfort noise, numbered as in the local section. With no encoding in the URI, only
		// DTMF and CN survive.
		Map<String, String> params = getStreamParams(streamURI);
		String encoding = params.get("encoding"); //$NON-NLS-1$
		List<String> keep = new ArrayList<String>();
		for (String map : getRTPMapAttributes(localMd)) {
			String name = getEncodingName(map);
			String base = name.indexOf('/') == -1 ? name : name.substring(0, name.indexOf('/'));
			if (base.equalsIgnoreCase(encoding) || name.equalsIgnoreCase("telephone-event/8000") || name.equalsIgnoreCase("CN/8000")) { //$NON-NLS-1$ //$NON-NLS-2$
				keep.add(map.substring(0, map.indexOf(' ')));
			}
		}
		String offered = params.get("direction"); //$NON-NLS-1$
		// Answers the offered direction: sendonly becomes recvonly, recvonly becomes sendonly,
		// inactive stays inactive, and anything else gives sendrecv. Holding always answers
		// sendonly.
		String direction = onHold ? "sendonly" : "sendonly".equals(offered) ? "recvonly" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: "recvonly".equals(offered) ? "sendonly" : "inactive".equals(offered) ? "inactive" : "sendrecv"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		List<String> lines = new ArrayList<String>();
		String[] f = localMd[0].substring(2).trim().split("\\s+", 4); //$NON-NLS-1$
		// Keeps the local port and protocol, and rewrites only the format list.
		lines.add("m=" + f[0] + ' ' + f[1] + ' ' + f[2] + ' ' + String.join(" ", keep)); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 1; i < localMd.length; i++) {
			String line = localMd[i];
			// Old direction lines are dropped, because exactly one is appended at the end.
			if (isDirection(line)) {
				continue;
			}
			if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The payload number is the text between the colon and the first space, so rtpmap
				// and fmtp lines of dropped codecs are removed. Crypto, ICE and bandwidth lines
				// pass through unchanged.
				String pt = line.substring(line.indexOf(':') + 1, line.indexOf(' '));
				if (!keep.contains(pt)) {
					continue;
				}
			}
			lines.add(line);
		}
		lines.add("a=" + direction); //$NON-NLS-1$
		return lines.toArray(new String[0]);
	}

	private static boolean isDirection(String line) {
		for (String dir : DIRECTIONS) {
			// Only an exact "a=<direction>" line counts.
			if (line.equals("a=" + dir)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/** A description with this one's session lines and the given media descriptions. */
	public SessionDescription subSet(List<String[]> mediaDescriptions) {
		// The header list is copied, but the given section arrays are used as they are, not
		// copied.
		SessionDescription sdp = new SessionDescription();
		sdp.header.addAll(header);
		sdp.media.addAll(mediaDescriptions);
		return sdp;
	}

	/**
	 * True when there is a match at the audio or video level: a media description of the other
	 * that is not declined has the media type, address, port and protocol of one of these. The
	 * other may be a negotiated subset of these.
	 */
	public boolean hasComparableMedia(SessionDescription other) {
		for (int i = 0; other != null && i < media.size(); i++) {
			for (String[] md : other.media) {
				if (!isMediaDescriptionDeclined(md) && other.transportOf(md).equals(transportOf(media.get(i)))) {
					return true;
				}
			}
		}
		return false;
	}

	private String transportOf(String[] md) {
		return getMediaDescriptionValue(md[0], 0) + ' ' + hostOf(md) + ':' + getMediaDescriptionValue(md[0], 1) + ' ' + getMediaDescriptionValue(md[0], 2);
	}

	// ---- changing directions and versions

	/** Pauses (sendonly, as a hold offers) or resumes (sendrecv) the descriptions of the media type. */
	public void pauseMediaDescriptions(String type, boolean paused) {
		// Paused sections become sendonly and resumed ones sendrecv; only sections of the given
		// type change.
		setDirection(type, paused ? "sendonly" : "sendrecv"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setMediaDescriptionsInactive() {
		// null selects every media type; declined sections are left alone.
		setDirection(null, "inactive"); //$NON-NLS-1$
	}

	public void setMediaDescriptionsActive() {
		setDirection(null, "sendrecv"); //$NON-NLS-1$
	}

	private void setDirection(String type, String direction) {
		for (int i = 0; i < media.size(); i++) {
			String[] md = media.get(i);
			// Declined sections are skipped, so a port-0 refusal stays a bare m= line.
			if ((type == null || type.equalsIgnoreCase(getMediaDescriptionValue(md[0], 0))) && !isMediaDescriptionDeclined(md)) {
				List<String> lines = new ArrayList<String>();
				// Old direction lines are removed and the new one is appended last. Because the
				// section array is replaced, not edited, other holders of the old array do not see
				// the change.
				for (String line : md) {
					if (!isDirection(line)) {
						lines.add(line);
					}
				}
				lines.add("a=" + direction); //$NON-NLS-1$
				media.set(i, lines.toArray(new String[0]));
			}
		}
	}

	/** Points every description and the session at the address. */
	public void setMediaDescriptionsAddress(InetAddress address) {
		int c = indexOfPrefix(header, "c="); //$NON-NLS-1$
		String line = "c=" + addressText(address); //$NON-NLS-1$
		// A session c= line is replaced only when one exists; none is added.
		if (c != -1) {
			header.set(c, line);
		}
		for (String[] md : media) {
			// Section-level c= lines are rewritten inside the held arrays, so lists sharing those
			// arrays, such as the result of subSet, see the new address too.
			for (int i = 0; i < md.length; i++) {
				if (md[i].startsWith("c=")) { //$NON-NLS-1$
					md[i] = line;
				}
			}
		}
	}

	/** The o= line without "o=". */
	public String getOrigin() {
		int o = indexOfPrefix(header, "o="); //$NON-NLS-1$
		// Empty when there is no o= line.
		return o == -1 ? "" : header.get(o).substring(2); //$NON-NLS-1$
	}

	public String getOriginSessionId() {
		// The second origin field; parsing depends on the o= layout written by create.
		return getOrigin().split("\\s+")[1]; //$NON-NLS-1$
	}

	public long getOriginVersion() {
		return Long.parseLong(getOrigin().split("\\s+")[2]); //$NON-NLS-1$
	}

	/** Raises the session version by one, as a changed offer must. */
	public void incrementOriginVersionValue() {
		incrementOriginVersionValue(getOriginSessionId(), getOriginVersion());
	}

	/** Takes the session id and one more than the version of an earlier description. */
	public void incrementOriginVersionValue(String sessionId, long version) {
		// Keeps username and address but takes the id and version of another description. For
		// example, id 42 and version 7 give id 42 and version 8, so a newly built description
		// continues that numbering. An o= line must exist, or set(-1) throws.
		int o = indexOfPrefix(header, "o="); //$NON-NLS-1$
		String[] f = getOrigin().split("\\s+"); //$NON-NLS-1$
		f[1] = sessionId;
		f[2] = Long.toString(version + 1);
		header.set(o, "o=" + String.join(" ", f)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static int indexOfPrefix(List<String> lines, String prefix) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfLine(List<String> lines, String line) {
		return lines.indexOf(line);
	}

	public String toString() {
		// Session lines first, then each section in order, which matches the order the parser
		// reads them back in.
		StringBuilder b = new StringBuilder();
		for (String line : header) {
			b.append(line).append(CRLF);
		}
		for (String[] md : media) {
			for (String line : md) {
				b.append(line).append(CRLF);
			}
		}
		return b.toString();
	}
}
