/*
 * Stand-in for the rtc4web (advanced) server the persistent chat rooms live on: a loopback HTTP
 * server on the JDK's com.sun.net.httpserver that keeps users, rooms, their lists and maps, and
 * shared files in memory. Users and passwords are the community server's (community-server.properties,
 * or the file named by -Drtc.community.settings). It speaks what the client sends: form login at
 * /j_security_check (LtpaToken and JSESSIONID cookies; a bad login is redirected without a token),
 * /token_check.jsp (token time to live in ms), token verification at /token_verify.jsp,
 * /ibm_security_logout, the user's policies at /rtc/policies (the settings' policy.<id>=<value>
 * entries, as a JSON object), room join/leave (PUT/DELETE /rtc/RTCServlet/<room>/user), the update
 * long poll (GET /rtc/RTCServlet?format=json, cut short by PUT .../<room>/endUpdate), list and map
 * changes (/rtc/list|map/<room>/<container>), file sharing (/DocumentShare/<room>[/<id>]) and
 * plain room pages (/chatrooms[/<room>]). A shared file that is an image, or a zip of images, is a
 * meeting's slides: its pages are counted in the file list and their thumbnails are served as
 * /DocumentShare/<room>/<id>/thumbnail/thumbnails.zip (entries <page>.png).
 *
 * Run alone: java -cp <classes+jars> com.ibm.rtccore.standin.RtcServer [port]   (0 or none: a free port)
 */
package com.ibm.rtccore.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.ObjectMapper;

public class RtcServer {

	static final long TOKEN_TTL = 2 * 60 * 60 * 1000L;
	static final long POLL_WAIT = 20000;
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> displayNames = new HashMap<String, String>();
	private final Map<String, String> policies = new HashMap<String, String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private final byte[] tokenKey;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private int nextFileId = 1;

	/** One signed-in client (JSESSIONID): its rooms and the operations waiting for its poll. */
	static class Session {
		String id, user;
		final List<String> rooms = new ArrayList<String>();
		final Map<String, Map<String, Object>> pending = new LinkedHashMap<String, Map<String, Object>>();
		boolean woken;
	}

	static class Room {
		String name, owner;
		final Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<String, List<Map<String, Object>>>();
		final Map<String, Map<String, Map<String, Object>>> maps = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
		final Map<String, String[]> files = new LinkedHashMap<String, String[]>(); // id -> name, catalog
		final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	}

	public RtcServer() throws IOException {
		Properties settings = new Properties();
		String path = System.getProperty("rtc.community.settings");
		try (InputStream in = path != null ? new FileInputStream(path) : RtcServer.class.getResourceAsStream("/community-server.properties")) {
			settings.load(in);
		}
		for (String name : settings.stringPropertyNames()) {
			String[] parts = name.split("\\.");
			if (parts[0].equals("user") && parts.length == 2) {
				String[] value = settings.getProperty(name).split(",", 2);
				passwords.put(parts[1], value[0].trim());
				displayNames.put(parts[1], value.length > 1 ? value[1].trim() : parts[1]);
			} else if (parts[0].equals("policy") && parts.length > 1) {
				policies.put(name.substring("policy.".length()), settings.getProperty(name).trim());
			}
		}
		tokenKey = settings.getProperty("ltpa.key", settings.getProperty("host", "localhost") + "-ltpa").getBytes(StandardCharsets.UTF_8);
	}

	/** Starts on the loopback address; port 0 takes a free one. */
	public synchronized void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RtcServer");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Drops every connection and forgets the sessions; rooms stay, tokens stay valid. */
	public void stop() {
		http.stop(0);
		synchronized (this) {
			sessions.clear();
			notifyAll();
		}
	}

	public static void main(String[] args) throws IOException {
		RtcServer server = new RtcServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("RTC server stand-in at http://127.0.0.1:" + server.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, List<String>> params = params(ex);
			String method = ex.getRequestMethod();
			if (path.equals("/j_security_check")) {
				login(ex, first(params, "j_username"), first(params, "j_password"));
				return;
			}
			Session session = session(ex);
			if (session == null) {
				reply(ex, 401, "text/plain", "not signed in");
				return;
			}
			String[] p = path.substring(1).split("/");
			if (path.equals("/token_check.jsp")) {
				reply(ex, 200, "text/plain", Long.toString(tokenExpiry(cookie(ex, "LtpaToken")) - System.currentTimeMillis()));
			} else if (path.equals("/token_verify.jsp")) {
				reply(ex, 200, "text/plain", session.user);
			} else if (path.equals("/ibm_security_logout")) {
				synchronized (this) {
					for (String room : new ArrayList<String>(session.rooms)) {
						leave(session, room);
					}
					sessions.remove(session.id);
				}
				ex.getResponseHeaders().add("Set-Cookie", "LtpaToken=; Path=/; Max-Age=0");
				ex.getResponseHeaders().add("Location", "/");
				reply(ex, 302, "text/plain", "");
			} else if (path.equals("/rtc/policies")) {
				reply(ex, 200, "application/json", JSON.writeValueAsString(policies));
			} else if (path.equals("/rtc/RTCServlet")) {
				reply(ex, 200, "application/json", poll(session));
			} else if (p.length == 4 && p[0].equals("rtc") && p[1].equals("RTCServlet")) {
				String room = decode(p[2]);
				if (p[3].equals("endUpdate")) {
					synchronized (this) {
						session.woken = true;
						notifyAll();
					}
					reply(ex, 200, "text/plain", "");
				} else if ("put".equals(first(params, "method"))) {
					reply(ex, 200, "application/json", join(session, room));
				} else {
					synchronized (this) {
						leave(session, room);
					}
					reply(ex, 200, "text/plain", "");
				}
			} else if (p.length == 4 && p[0].equals("rtc") && (p[1].equals("list") || p[1].equals("map"))) {
				reply(ex, change(session, p[1], decode(p[2]), decode(p[3]), params) ? 200 : 403, "text/plain", "");
			} else if (p[0].equals("DocumentShare") && p.length == 5 && p[3].equals("thumbnail") && p[4].equals("thumbnails.zip")) {
				thumbnails(ex, decode(p[1]), p[2]);
			} else if (p[0].equals("DocumentShare") && p.length >= 2) {
				documentShare(ex, session, decode(p[1]), p.length > 2 ? p[2] : null, params);
			} else if (p[0].equals("chatrooms")) {
				page(ex, session, p.length > 1 ? decode(p[1]) : null, params);
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void login(HttpExchange ex, String user, String password) throws IOException {
		String known = user == null ? null : passwords.get(user);
		if (known == null || !known.equals(password)) {
			ex.getResponseHeaders().add("Location", "/login_error.html");
			reply(ex, 302, "text/plain", "");
			return;
		}
		Session session = newSession(user);
		ex.getResponseHeaders().add("Set-Cookie", "LtpaToken=" + token(user) + "; Path=/");
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
		ex.getResponseHeaders().add("Location", "/");
		reply(ex, 302, "text/plain", "");
	}

	private synchronized Session newSession(String user) {
		Session session = new Session();
		session.id = Long.toHexString(random.nextLong());
		session.user = user;
		sessions.put(session.id, session);
		return session;
	}

	/** The session of the JSESSIONID cookie, else a new one for a valid LtpaToken (sent back as a cookie). */
	private Session session(HttpExchange ex) {
		Session session;
		synchronized (this) {
			session = sessions.get(cookie(ex, "JSESSIONID"));
		}
		if (session == null) {
			String user = tokenUser(cookie(ex, "LtpaToken"));
			if (user != null) {
				session = newSession(user);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
			}
		}
		return session;
	}

	/**
	 * A token here is base64 of "user.expiry" plus an HMAC-SHA256 of that text; a real LTPA token
	 * is encrypted instead.
	 */
	String token(String user) {
		String body = user + "." + (System.currentTimeMillis() + TOKEN_TTL);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "." + sign(body);
	}

	private String tokenUser(String token) {
		String body = tokenBody(token);
		return body == null || tokenExpiry(token) < System.currentTimeMillis() ? null : body.substring(0, body.lastIndexOf('.'));
	}

	private long tokenExpiry(String token) {
		String body = tokenBody(token);
		return body == null ? 0 : Long.parseLong(body.substring(body.lastIndexOf('.') + 1));
	}

	private String tokenBody(String token) {
		try {
			String[] parts = token.split("\\.");
			String body = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
			return parts.length == 2 && sign(body).equals(parts[1]) ? body : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String sign(String body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized String join(Session session, String name) throws IOException {
		Room room = rooms.get(name);
		if (room == null) {
			room = new Room();
			room.name = name;
			room.owner = session.user;
			rooms.put(name, room);
		}
		if (!session.rooms.contains(name)) {
			session.rooms.add(name);
		}
		// the joiner's first update is the room's whole state, then everybody hears of the joiner
		Map<String, Object> update = update(session, name);
		update.put("refresh", true);
		List<Object> ops = ops(update);
		ops.clear();
		for (Map.Entry<String, List<Map<String, Object>>> list : room.lists.entrySet()) {
			ops.addAll(list.getValue());
		}
		for (Map.Entry<String, Map<String, Map<String, Object>>> map : room.maps.entrySet()) {
			ops.addAll(map.getValue().values());
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("loginId", session.user);
		info.put("displayName", displayNames.get(session.user));
		info.put("isAnon", false);
		apply(room, op("UserMap", "map", "add", session.user, session.user));
		apply(room, op("UserMap", "map", "add", session.user + ".userInfo", JSON.writeValueAsString(info)));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("userName", session.user);
		answer.put("rtc4webNonce", Long.toHexString(random.nextLong()));
		return JSON.writeValueAsString(answer);
	}

	private void leave(Session session, String name) {
		Room room = rooms.get(name);
		if (session.rooms.remove(name) && room != null) {
			session.pending.remove(name);
			for (String key : new String[] {session.user, session.user + ".userInfo", session.user + ".pencilCell"}) {
				Map<String, Object> old = room.maps.getOrDefault("UserMap", new HashMap<String, Map<String, Object>>()).get(key);
				if (old != null) {
					// the leave is told once, by the userInfo entry; the user's own entry goes without its value
					apply(room, op("UserMap", "map", "remove", key, key.equals(session.user) ? null : (String) old.get("value")));
				}
			}
		}
	}

	/** A list or map change from a member; a CHAT text is stamped with its sender and time. */
	private synchronized boolean change(Session session, String type, String name, String container, Map<String, List<String>> params) throws IOException {
		Room room = rooms.get(name);
		if (room == null || !session.rooms.contains(name)) {
			return false;
		}
		boolean remove = "delete".equals(first(params, "method"));
		if (type.equals("list")) {
			String value = first(params, "value");
			if (!remove && container.equals("CHAT") && value.startsWith("{")) {
				Map<String, Object> text = JSON.readValue(value, LinkedHashMap.class);
				text.put("memberDisplayName", session.user);
				text.put("textEnteredTime", System.currentTimeMillis());
				value = JSON.writeValueAsString(text);
			}
			apply(room, op(container, "list", remove ? "remove" : "add", null, value));
			return true;
		}
		Map<String, Map<String, Object>> map = room.maps.getOrDefault(container, new HashMap<String, Map<String, Object>>());
		List<String> keys = params.getOrDefault("key", new ArrayList<String>());
		String prefix = first(params, "keyPrefix");
		if (remove) {
			for (Map.Entry<String, Map<String, Object>> e : new ArrayList<Map.Entry<String, Map<String, Object>>>(map.entrySet())) {
				if (keys.contains(e.getKey()) || (prefix != null && e.getKey().startsWith(prefix + ".")) || (keys.isEmpty() && prefix == null)) {
					apply(room, op(container, "map", "remove", e.getKey(), (String) e.getValue().get("value")));
				}
			}
		} else {
			List<String> values = params.getOrDefault("value", new ArrayList<String>());
			for (int i = 0; i < keys.size() && i < values.size(); i++) {
				apply(room, op(container, "map", "add", keys.get(i), values.get(i)));
			}
		}
		return true;
	}

	private Map<String, Object> op(String container, String type, String operation, String key, String value) {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("container", container);
		op.put("type", type);
		op.put("operation", operation);
		op.put("key", key);
		op.put("value", value);
		op.put("timestamp", System.currentTimeMillis());
		return op;
	}

	/** Changes the room's state and queues the operation for every member's poll. */
	private void apply(Room room, Map<String, Object> op) {
		String container = (String) op.get("container");
		boolean remove = "remove".equals(op.get("operation"));
		if ("map".equals(op.get("type"))) {
			Map<String, Map<String, Object>> map = room.maps.computeIfAbsent(container, c -> new LinkedHashMap<String, Map<String, Object>>());
			if (remove) {
				map.remove(op.get("key"));
			} else {
				map.put((String) op.get("key"), op);
			}
		} else {
			List<Map<String, Object>> list = room.lists.computeIfAbsent(container, c -> new ArrayList<Map<String, Object>>());
			if (remove) {
				list.removeIf(old -> String.valueOf(old.get("value")).equals(op.get("value")));
			} else {
				list.add(op);
			}
		}
		for (Session member : sessions.values()) {
			if (member.rooms.contains(room.name)) {
				ops(update(member, room.name)).add(op);
			}
		}
		notifyAll();
	}

	private Map<String, Object> update(Session session, String room) {
		Map<String, Object> update = session.pending.get(room);
		if (update == null) {
			update = new LinkedHashMap<String, Object>();
			update.put("space", room);
			update.put("operations", new ArrayList<Object>());
			session.pending.put(room, update);
		}
		return update;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> ops(Map<String, Object> update) {
		return (List<Object>) update.get("operations");
	}

	/** Waits until the session has updates, is cut short or POLL_WAIT passes; "rtc4web..." when nothing came. */
	private synchronized String poll(Session session) throws IOException {
		long end = System.currentTimeMillis() + POLL_WAIT;
		while (session.pending.isEmpty() && !session.woken && sessions.get(session.id) == session) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		session.woken = false;
		if (session.pending.isEmpty()) {
			return "rtc4web: no updates";
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("updates", new ArrayList<Object>(session.pending.values()));
		session.pending.clear();
		return JSON.writeValueAsString(answer);
	}

	private void documentShare(HttpExchange ex, Session session, String name, String id, Map<String, List<String>> params) throws IOException {
		Room room;
		synchronized (this) {
			room = rooms.get(name);
		}
		if (room == null) {
			reply(ex, 404, "text/plain", "no room " + name);
		} else if (ex.getRequestMethod().equals("POST")) {
			String[] file = multipartFile(ex);
			Map<String, Object> received = new LinkedHashMap<String, Object>();
			synchronized (this) {
				String fileId = Integer.toString(nextFileId++);
				boolean catalog = !"0".equals(first(params, "catalog"));
				room.files.put(fileId, new String[] {file[0], Boolean.toString(catalog)});
				room.contents.put(fileId, file[1].getBytes(StandardCharsets.ISO_8859_1));
				received.put("name", file[0]);
				received.put("id", fileId);
				if (catalog) {
					Map<String, Object> doc = new LinkedHashMap<String, Object>(received);
					doc.put("size", file[1].length());
					doc.put("owner", session.user);
					doc.put("pages", pages(room.contents.get(fileId)).size());
					doc.put("url", "/DocumentShare/" + name + "/" + fileId);
					apply(room, op("docMap", "map", "add", fileId, JSON.writeValueAsString(doc)));
				}
			}
			reply(ex, 200, "text/html", "<html><body><textarea>" + JSON.writeValueAsString(Map.of("received", List.of(received))) + "</textarea></body></html>");
		} else if (ex.getRequestMethod().equals("DELETE")) {
			synchronized (this) {
				if (room.files.remove(id) == null) {
					reply(ex, 404, "text/plain", "no file " + id);
					return;
				}
				room.contents.remove(id);
				Map<String, Object> old = room.maps.getOrDefault("docMap", new HashMap<String, Map<String, Object>>()).get(id);
				if (old != null) {
					apply(room, op("docMap", "map", "remove", id, (String) old.get("value")));
				}
			}
			reply(ex, 200, "text/plain", "");
		} else {
			byte[] content;
			synchronized (this) {
				content = room.contents.get(id);
			}
			if (content == null) {
				reply(ex, 404, "text/plain", "no file " + id);
			} else {
				ex.sendResponseHeaders(200, content.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(content);
				}
			}
		}
	}

	/** The pages of a shared file: the file when it is an image, else the images of a zip in entry order. */
	private static List<BufferedImage> pages(byte[] content) throws IOException {
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image != null) {
			pages.add(image);
			return pages;
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				image = entry.isDirectory() ? null : ImageIO.read(new ByteArrayInputStream(readAll(zip)));
				if (image != null) {
					pages.add(image);
				}
			}
		} catch (IOException e) {
			// not a zip: a file without pages
		}
		return pages;
	}

	/** A zip of one PNG per page, scaled to fit 100x75, named by page number from 1. */
	private void thumbnails(HttpExchange ex, String name, String id) throws IOException {
		byte[] content;
		synchronized (this) {
			Room room = rooms.get(name);
			content = room == null ? null : room.contents.get(id);
		}
		List<BufferedImage> pages = content == null ? new ArrayList<BufferedImage>() : pages(content);
		if (pages.isEmpty()) {
			reply(ex, 404, "text/plain", "no pages in " + id);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < pages.size(); i++) {
				BufferedImage page = pages.get(i);
				double scale = Math.min(100.0 / page.getWidth(), 75.0 / page.getHeight());
				BufferedImage thumb = new BufferedImage(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = thumb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(page, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
				g.dispose();
				zip.putNextEntry(new ZipEntry((i + 1) + ".png"));
				ImageIO.write(thumb, "png", zip);
				zip.closeEntry();
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, out.size());
		try (OutputStream body = ex.getResponseBody()) {
			out.writeTo(body);
		}
	}

	/** The file name and content (as ISO-8859-1 text) of the first file part of a multipart body. */
	private static String[] multipartFile(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		int start = body.indexOf(boundary);
		int head = body.indexOf("\r\n\r\n", start);
		String headers = body.substring(start, head);
		int fn = headers.indexOf("filename=\"");
		String fileName = fn < 0 ? "file" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
		int end = body.indexOf("\r\n" + boundary, head + 4);
		return new String[] {fileName, body.substring(head + 4, end)};
	}

	/** Room pages the client's windows show; ?format=json gives the room's attributes. */
	private void page(HttpExchange ex, Session session, String name, Map<String, List<String>> params) throws IOException {
		StringBuilder html = new StringBuilder("<html><body>");
		synchronized (this) {
			Room room = name == null ? null : rooms.get(name);
			if (name == null) {
				html.append("<h1>Chat rooms</h1><ul>");
				for (Room r : rooms.values()) {
					html.append("<li>").append(esc(r.name)).append(" (owner ").append(esc(r.owner)).append(")</li>");
				}
				html.append("</ul>");
			} else if (room == null) {
				reply(ex, 404, "text/plain", "no room " + name);
				return;
			} else if ("json".equals(first(params, "format"))) {
				Map<String, Object> attributes = new LinkedHashMap<String, Object>();
				attributes.put("name", room.name);
				attributes.put("owner", room.owner);
				attributes.put("allowInvite", room.owner.equals(session.user));
				attributes.put("managers", List.of(room.owner));
				reply(ex, 200, "application/json", JSON.writeValueAsString(attributes));
				return;
			} else {
				html.append("<h1>").append(esc(room.name)).append("</h1><p>view ").append(esc(first(params, "view"))).append("</p><ul>");
				for (Map<String, Object> text : room.lists.getOrDefault("CHAT", new ArrayList<Map<String, Object>>())) {
					html.append("<li>").append(esc(String.valueOf(text.get("value")))).append("</li>");
				}
				html.append("</ul><ul>");
				for (String[] file : room.files.values()) {
					html.append("<li>").append(esc(file[0])).append("</li>");
				}
				html.append("</ul>");
			}
		}
		reply(ex, 200, "text/html", html.append("</body></html>").toString());
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		String query = ex.getRequestURI().getRawQuery();
		addParams(params, query);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParams(params, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void addParams(Map<String, List<String>> params, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.computeIfAbsent(key, k -> new ArrayList<String>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1].replace("\"", "");
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
