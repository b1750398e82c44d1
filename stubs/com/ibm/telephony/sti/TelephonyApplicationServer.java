package com.ibm.telephony.sti;

import com.ibm.collaboration.realtime.telephony.sti.STIService;
import com.ibm.collaboration.realtime.telephony.sti.STIServiceListener;
import com.ibm.collaboration.realtime.telephony.sti.device.Device;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.event.STIEvent;
import com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.sti.participant.Participant;
import com.ibm.collaboration.realtime.telephony.sti.rules.Rule;
import com.ibm.collaboration.realtime.telephony.sti.rules.RouteToDeviceListActionImpl;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the unified-telephony server (its STI service), in-process and on loopback only.
 * It answers the STI requests of a user's session on a thread of its own, as events: it keeps each
 * user's routing rules, rule sets, devices and named device lists in memory and routes a call by
 * them (routeIncomingCall); it is the SIP registrar of the users' softphones (a UDP port on
 * 127.0.0.2, given to the client as sti-SIPProxy); and it places a call as the server does, by
 * ringing the source device and then the target: a sip: address that has a port or is a registered
 * softphone gets a real INVITE (the softphone one asking to be answered by itself); a telephone
 * number has no machine here and answers at once. It relays no media.
 */
public class TelephonyApplicationServer {
	private static TelephonyApplicationServer _instance;

	private final DatagramSocket _sip;
	private final DatagramSocket _media;
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> daemon(r, "STI server")); //$NON-NLS-1$
	private final Map<String, User> _users = new Hashtable<String, User>();
	private final Map<String, String> _contacts = new Hashtable<String, String>();
	private final Map<String, BlockingQueue<Msg>> _transactions = new Hashtable<String, BlockingQueue<Msg>>();
	private final Map<String, ServerCall> _calls = new Hashtable<String, ServerCall>();
	private final AtomicInteger _ids = new AtomicInteger(1);

	/** What the server keeps of a user between sessions. */
	static class User {
		final String id;
		final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
		final Map<String, String[]> ruleSets = new LinkedHashMap<String, String[]>();
		String[] offlineRules = new String[0];
		String activeRuleSet;
		boolean rulesActive = true;
		Device[] devices;
		final Map<String, NamedDeviceList> deviceLists = new LinkedHashMap<String, NamedDeviceList>();
		String preferredTarget;
		final List<Session> sessions = new CopyOnWriteArrayList<Session>();
		User(String id) {
			this.id = id;
		}
	}
	/** A call the server placed: its two SIP legs, when the parties have machines. */
	static class ServerCall {
		final String id;
		final User user;
		final List<String> parties = new CopyOnWriteArrayList<String>();
		Leg source, target;
		ServerCall(String id, User user) {
			this.id = id;
			this.user = user;
		}
	}
	/** One SIP dialog the server started. */
	static class Leg {
		String callId, from, to, requestUri, sdp;
		InetSocketAddress peer;
		int cseq = 1;
	}
	static class Msg {
		String first, body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		InetSocketAddress from;
		String header(String name) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				if (h.getKey().equalsIgnoreCase(name)) {
					return h.getValue();
				}
			}
			return null;
		}
	}

	/** A loopback address of its own, as a server on another machine: the softphone takes a request whose Via names its own address for one it sent. */
	static final String HOST = "127.0.0.2"; //$NON-NLS-1$

	private TelephonyApplicationServer() throws IOException {
		_sip = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), 0));
		_media = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		daemon(this::receive, "STI server SIP").start(); //$NON-NLS-1$
	}
	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}
	public static synchronized TelephonyApplicationServer getInstance() throws IOException {
		if (_instance == null) {
			_instance = new TelephonyApplicationServer();
		}
		return _instance;
	}
	/** Opens a user's session with the server at host, which must be this machine. */
	public static STIService connect(String host, String communityId, String userId) throws IOException {
		if (!InetAddress.getByName(host).isLoopbackAddress()) {
			throw new IOException("no telephony server at " + host); //$NON-NLS-1$
		}
		return getInstance().new Session(getInstance().user(userId));
	}
	private User user(String userId) {
		synchronized (_users) {
			User u = _users.get(userId);
			if (u == null) {
				u = new User(userId);
				_users.put(userId, u);
			}
			return u;
		}
	}
	public int getSipPort() {
		return _sip.getLocalPort();
	}
	public String getRegisteredContact(String aor) {
		return _contacts.get(aor);
	}
	/**
	 * Routes a call to the user as the server does: the first rule of the active set (or of the
	 * offline set when the user has no session) whose conditions hold names the device list rung.
	 * Null when no rule matches (the call goes to the preferred target).
	 */
	public NamedDeviceList routeIncomingCall(String userId, int presence, String callingNumber, long millis) {
		User u = user(userId);
		String[] names = u.sessions.isEmpty() ? u.offlineRules : (u.rulesActive && u.activeRuleSet != null ? u.ruleSets.get(u.activeRuleSet) : null);
		for (String name : names != null ? names : new String[0]) {
			Rule r = u.rules.get(name);
			if (r != null && r.getConditionList().matches(presence, callingNumber, millis) && r.getAction() instanceof RouteToDeviceListActionImpl) {
				return u.deviceLists.get(((RouteToDeviceListActionImpl) r.getAction()).getDeviceListId());
			}
		}
		return null;
	}
	public String[] getRuleSet(String userId, String name) {
		return name == null ? user(userId).offlineRules : user(userId).ruleSets.get(name);
	}
	public String getActiveRuleSet(String userId) {
		User u = user(userId);
		return u.rulesActive ? u.activeRuleSet : null;
	}

	/** A user's session: the STI requests, answered on the server's thread. */
	class Session implements STIService {
		private final User _user;
		private final List<STIServiceListener> _listeners = new CopyOnWriteArrayList<STIServiceListener>();
		private boolean _debug;

		Session(User user) {
			_user = user;
		}
		private void fire(STIEvent e) {
			_worker.execute(() -> {
				for (STIServiceListener l : _listeners) {
					l.handleEvent(e);
				}
			});
		}
		private void fire(String type, String callId, String participantId, Object data) {
			if (_debug) {
				System.out.println("STI server -> " + _user.id + ": " + type + " " + callId + " " + participantId + " " + data); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			fire(new STIEvent(type, callId, participantId, data));
		}
		public void addServiceListener(STIServiceListener listener) {
			_listeners.add(listener);
			_user.sessions.add(this);
			Properties config = new Properties();
			config.setProperty("sti-SIPProxy", "sip:" + HOST + ":" + getSipPort()); //$NON-NLS-1$ //$NON-NLS-2$
			config.setProperty("sti-SoftphoneRegistration", softphoneAor()); //$NON-NLS-1$
			config.setProperty("sti-AuthenticationHeaderUsername", _user.id); //$NON-NLS-1$
			config.setProperty("sti-UnifiedNumber", "+1555" + String.format("%07d", Math.abs(_user.id.hashCode()) % 10000000)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			fire(new ServiceEvent(true, config));
		}
		public void removeServiceListener(STIServiceListener listener) {
			_listeners.remove(listener);
			if (_listeners.isEmpty()) {
				_user.sessions.remove(this);
			}
		}
		private String softphoneAor() {
			return "sip:" + _user.id + "@127.0.0.1"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		public void setClientDebugging(boolean on) {
			_debug = on;
		}
		public void logUserSession() {
			fire("userSession", null, _user.id, "rules=" + _user.rules.keySet() + " sets=" + _user.ruleSets.keySet() + " active=" + _user.activeRuleSet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		public void resetComm() {
			fire(new ServiceEvent(true, null));
		}

		// ---- calls

		public String startCall(String sourceAddress) {
			return startCall(sourceAddress, _user.preferredTarget);
		}
		public String startCall(String sourceAddress, String targetAddress) {
			ServerCall call = new ServerCall("sti-call-" + _ids.getAndIncrement(), _user); //$NON-NLS-1$
			_calls.put(call.id, call);
			// the server gets to it a moment later, as over the network
			_worker.execute(() -> {
				try {
					Thread.sleep(200);
					place(call, sourceAddress, targetAddress);
				} catch (Exception e) {
					fire("callTerminated", call.id, null, e.toString()); //$NON-NLS-1$
					_calls.remove(call.id);
				}
			});
			return call.id;
		}
		private void place(ServerCall call, String sourceAddress, String targetAddress) {
				call.source = ring(sourceAddress, "sip:" + (targetAddress != null ? targetAddress.replaceFirst("^[a-z]+:", "") : "sti@127.0.0.1"), null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (call.source == null && isMachine(sourceAddress)) {
					fire("callTerminated", call.id, null, "source not answering"); //$NON-NLS-1$ //$NON-NLS-2$
					_calls.remove(call.id);
					return;
				}
				joined(call, _user.id);
				if (targetAddress != null) {
					call.target = ring(targetAddress, softphoneAor(), call.source != null ? call.source.sdp : null, false);
					if (call.target == null && isMachine(targetAddress)) {
						dropCall(call.id);
						return;
					}
					joined(call, targetAddress);
					fire("callReady", call.id, null, null); //$NON-NLS-1$
				}
		}
		private void joined(ServerCall call, String party) {
			call.parties.add(party);
			fire("participantConnected", call.id, party, null); //$NON-NLS-1$
		}
		public void dropCall(String callId) {
			ServerCall call = _calls.remove(callId);
			if (call != null) {
				_worker.execute(() -> {
					bye(call.source);
					bye(call.target);
					for (String party : call.parties) {
						fire("participantDisconnected", call.id, party, null); //$NON-NLS-1$
					}
					fire("callTerminated", call.id, null, null); //$NON-NLS-1$
				});
			}
		}
		public void dropAllCalls() {
			for (ServerCall c : new ArrayList<ServerCall>(_calls.values())) {
				if (c.user == _user) {
					dropCall(c.id);
				}
			}
		}
		public void holdCall(String callId) {
			fire("callPaused", callId, _user.id, null); //$NON-NLS-1$
		}
		public void retrieveCall(String callId) {
			fire("callResumed", callId, _user.id, null); //$NON-NLS-1$
		}
		public void addParticipant(String callId, String address) {
			ServerCall call = _calls.get(callId);
			if (call != null) {
				_worker.execute(() -> joined(call, address));
			}
		}
		public void dropParticipant(String callId, String address) {
			ServerCall call = _calls.get(callId);
			if (call != null && call.parties.remove(address)) {
				fire("participantDisconnected", callId, address, null); //$NON-NLS-1$
			}
		}
		public void mergeCalls(String callId1, String callId2) {
			ServerCall into = _calls.get(callId1), from = _calls.remove(callId2);
			if (into != null && from != null) {
				_worker.execute(() -> {
					for (String party : from.parties) {
						if (!into.parties.contains(party)) {
							joined(into, party);
						}
					}
					fire("callTerminated", callId2, null, "merged into " + callId1); //$NON-NLS-1$ //$NON-NLS-2$
				});
			}
		}
		public void getCalls() {
			List<String> ids = new ArrayList<String>();
			for (ServerCall c : _calls.values()) {
				if (c.user == _user) {
					ids.add(c.id);
				}
			}
			fire("calls", null, null, ids.toArray(new String[ids.size()])); //$NON-NLS-1$
		}
		public void pbxConference(String callId, Participant participant) {
			addParticipant(callId, participant.getAddress());
		}

		// ---- call routing

		public void getRuleSetNames() {
			fire("ruleSetNames", null, null, _user.ruleSets.keySet().toArray(new String[0])); //$NON-NLS-1$
		}
		public void getRules(String ruleSetName) {
			List<Rule> rules = new ArrayList<Rule>();
			String[] names = ruleSetName == null ? null : _user.ruleSets.get(ruleSetName);
			for (Rule r : _user.rules.values()) {
				if (names == null || List.of(names).contains(r.getName())) {
					rules.add(r);
				}
			}
			fire("rules", null, null, rules.toArray(new Rule[rules.size()])); //$NON-NLS-1$
		}
		public void setRule(Rule rule) {
			_user.rules.put(rule.getName(), rule);
		}
		public void clearRules() {
			_user.rules.clear();
			_user.ruleSets.clear();
			_user.offlineRules = new String[0];
			_user.activeRuleSet = null;
			fire("rulesCleared", null, null, null); //$NON-NLS-1$
		}
		public void setRules(String ruleSetName, String[] ruleNames) {
			_user.ruleSets.put(ruleSetName, ruleNames);
			_user.activeRuleSet = ruleSetName;
			_user.rulesActive = true;
			STIEvent e = new STIEvent("ruleSetChanged", null, null, ruleSetName); //$NON-NLS-1$
			e.getProperties().setProperty("priority", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			fire(e);
		}
		public void setRules(String[] ruleNames) {
			_user.offlineRules = ruleNames;
		}
		public void activateRules() {
			_user.rulesActive = true;
		}
		public void activateRules(String ruleSetName) {
			if (_user.ruleSets.containsKey(ruleSetName)) {
				_user.activeRuleSet = ruleSetName;
			}
			_user.rulesActive = true;
		}
		public void deactivateRules() {
			_user.rulesActive = false;
		}
		public void getPreferredTarget() {
			fire("preferredTarget", null, _user.id, _user.preferredTarget); //$NON-NLS-1$
		}
		public void setPreferredTarget(String address, String endpointDescriptor) {
			_user.preferredTarget = address;
			getPreferredTarget();
		}

		// ---- devices

		public void getDeviceList() {
			if (_user.devices == null) {
				_user.devices = new Device[] { new Device("softphone", softphoneAor(), Device.TYPE_SOFTPHONE, 20) }; //$NON-NLS-1$
			}
			fire("deviceList", null, _user.id, _user.devices); //$NON-NLS-1$
		}
		public void setDeviceList(Device[] devices) {
			_user.devices = devices;
			getDeviceList();
		}
		public void getNamedDeviceLists() {
			fire("namedDeviceLists", null, _user.id, _user.deviceLists.values().toArray(new NamedDeviceList[0])); //$NON-NLS-1$
		}
		public void setNamedDeviceList(NamedDeviceList list) {
			_user.deviceLists.put(list.getId(), list);
		}

		// ---- conferences on the server's bridge

		public void startConferenceCall(Participant server, Participant[] participants) {
			String id = conference(server);
			dialConferenceUsers(id, participants);
		}
		public void createConference(Participant server) {
			conference(server);
		}
		private String conference(Participant server) {
			ServerCall call = new ServerCall("sti-conf-" + _ids.getAndIncrement(), _user); //$NON-NLS-1$
			_calls.put(call.id, call);
			fire("conferenceCreated", call.id, server.getAddress(), server.getName()); //$NON-NLS-1$
			return call.id;
		}
		public void destroyConference(String conferenceId) {
			dropCall(conferenceId);
		}
		public void lockConference(String conferenceId) {
			fire("conferenceLocked", conferenceId, null, null); //$NON-NLS-1$
		}
		public void unlockConference(String conferenceId) {
			fire("conferenceUnlocked", conferenceId, null, null); //$NON-NLS-1$
		}
		public void muteConferenceCall(String conferenceId) {
			fire("callMuted", conferenceId, null, null); //$NON-NLS-1$
		}
		public void unmuteConferenceCall(String conferenceId) {
			fire("callUnmuted", conferenceId, null, null); //$NON-NLS-1$
		}
		public void dialConferenceUsers(String conferenceId, Participant[] participants) {
			for (Participant p : participants) {
				addParticipant(conferenceId, p.getAddress());
			}
		}
		public void hangupConferenceUsers(String conferenceId, Participant[] participants) {
			for (Participant p : participants) {
				dropParticipant(conferenceId, p.getAddress());
			}
		}
		public void muteConferenceUsers(String conferenceId, Participant[] participants) {
			for (Participant p : participants) {
				fire("participantMuted", conferenceId, p.getAddress(), null); //$NON-NLS-1$
			}
		}
		public void unmuteConferenceUsers(String conferenceId, Participant[] participants) {
			for (Participant p : participants) {
				fire("participantUnmuted", conferenceId, p.getAddress(), null); //$NON-NLS-1$
			}
		}
		public void clearJoinConference() {
			fire("joinConferenceCleared", null, null, null); //$NON-NLS-1$
		}
		public void getConferences() {
			getCalls();
		}
	}

	// ---- SIP: the registrar and the legs the server places

	private static boolean isMachine(String address) {
		return address != null && address.startsWith("sip:"); //$NON-NLS-1$
	}
	/** The host:port a sip: address is reached at: its registered contact, or itself when it has a port. */
	private InetSocketAddress resolve(String address) {
		String contact = _contacts.get(address);
		String hostPort = (contact != null ? contact : address).replaceFirst("^[^<]*<", "").replaceFirst("^sip:([^@]*@)?", "").replaceFirst("[;>].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0) {
			return null;
		}
		return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}
	/** INVITEs the address (a softphone is asked to answer by itself) and ACKs its answer; null if nobody answers. */
	private Leg ring(String address, String fromUri, String offer, boolean autoAnswer) {
		InetSocketAddress peer = isMachine(address) ? resolve(address) : null;
		if (peer == null) {
			return null;
		}
		Leg leg = new Leg();
		leg.peer = peer;
		leg.callId = "sti-" + System.nanoTime() + "@127.0.0.1"; //$NON-NLS-1$ //$NON-NLS-2$
		leg.from = "<" + fromUri + ">;tag=sti" + _ids.getAndIncrement(); //$NON-NLS-1$ //$NON-NLS-2$
		leg.to = "<" + address + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		leg.requestUri = _contacts.containsKey(address) ? _contacts.get(address).replaceFirst("^<", "").replaceFirst(">.*$", "") : address; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String sdp = offer != null ? offer : "v=0\r\no=sti 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + _media.getLocalPort() //$NON-NLS-1$
				+ " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n"; //$NON-NLS-1$
		Msg answer = request(leg, "INVITE", (autoAnswer ? "Alert-Info: <http://127.0.0.1/>;info=alert-autoanswer\r\n" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "Content-Type: application/sdp\r\n", sdp, 30); //$NON-NLS-1$
		if (answer == null || !answer.first.startsWith("SIP/2.0 200")) { //$NON-NLS-1$
			return null;
		}
		leg.to = answer.header("To"); //$NON-NLS-1$
		String contact = answer.header("Contact"); //$NON-NLS-1$
		if (contact != null) {
			leg.requestUri = contact.replaceFirst("^[^<]*<", "").replaceFirst(">.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		leg.sdp = answer.body;
		try {
			Thread.sleep(100); // the ACK crosses the network, as it does from a server on another machine
		} catch (InterruptedException e) {
			return null;
		}
		send(leg.peer, "ACK " + leg.requestUri + " SIP/2.0\r\n" + headers(leg, "ACK") + "Content-Length: 0\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return leg;
	}
	private void bye(Leg leg) {
		if (leg != null && leg.peer != null) {
			leg.cseq++;
			request(leg, "BYE", "", null, 3); //$NON-NLS-1$ //$NON-NLS-2$
			leg.peer = null;
		}
	}
	private String headers(Leg leg, String method) {
		return "Via: SIP/2.0/UDP " + HOST + ":" + getSipPort() + ";branch=z9hG4bK" + System.nanoTime() + ";rport\r\nMax-Forwards: 70\r\nFrom: " + leg.from //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "\r\nTo: " + leg.to + "\r\nCall-ID: " + leg.callId + "\r\nCSeq: " + leg.cseq + " " + method //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "\r\nContact: <sip:sti@" + HOST + ":" + getSipPort() + ">\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	/** Sends a request of the leg and waits up to the seconds given for its final response. */
	private Msg request(Leg leg, String method, String extra, String body, int seconds) {
		String key = leg.callId + " " + leg.cseq; //$NON-NLS-1$
		BlockingQueue<Msg> responses = new LinkedBlockingQueue<Msg>();
		_transactions.put(key, responses);
		try {
			byte[] b = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			send(leg.peer, method + " " + leg.requestUri + " SIP/2.0\r\n" + headers(leg, method) + extra + "Content-Length: " + b.length + "\r\n\r\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (body != null ? body : "")); //$NON-NLS-1$
			long end = System.currentTimeMillis() + seconds * 1000L;
			Msg m;
			while ((m = responses.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				if (m.first.matches("SIP/2.0 [2-6]\\d\\d.*")) { //$NON-NLS-1$
					return m;
				}
			}
			return null;
		} catch (InterruptedException e) {
			return null;
		} finally {
			_transactions.remove(key);
		}
	}
	private void send(InetSocketAddress to, String text) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			_sip.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			// the peer is gone; its transaction times out
		}
	}
	private void receive() {
		byte[] buf = new byte[65535];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_sip.receive(p);
				Msg m = parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				m.from = (InetSocketAddress) p.getSocketAddress();
				if (m.first.startsWith("SIP/2.0")) { //$NON-NLS-1$
					String cseq = m.header("CSeq"); //$NON-NLS-1$
					BlockingQueue<Msg> q = _transactions.get(m.header("Call-ID") + " " + (cseq != null ? cseq.trim().split(" ")[0] : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					if (q != null) {
						q.add(m);
					}
				} else if (!m.first.startsWith("ACK")) { //$NON-NLS-1$
					handleRequest(m);
				}
			} catch (Exception e) {
				if (_sip.isClosed()) {
					return;
				}
			}
		}
	}
	private static Msg parse(String text) {
		Msg m = new Msg();
		int split = text.indexOf("\r\n\r\n"); //$NON-NLS-1$
		String[] lines = (split >= 0 ? text.substring(0, split) : text).split("\r\n"); //$NON-NLS-1$
		m.first = lines[0];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && !m.headers.containsKey(lines[i].substring(0, colon).trim())) {
				m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		m.body = split >= 0 ? text.substring(split + 4) : ""; //$NON-NLS-1$
		return m;
	}
	/** REGISTER keeps (or with expires 0 drops) the softphone's contact; BYE of a leg ends its call. */
	private void handleRequest(Msg m) {
		String extra = ""; //$NON-NLS-1$
		if (m.first.startsWith("REGISTER")) { //$NON-NLS-1$
			String aor = m.header("To").replaceFirst("^[^<]*<", "").replaceFirst(">.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			String contact = m.header("Contact"); //$NON-NLS-1$
			String expires = m.header("Expires"); //$NON-NLS-1$
			boolean remove = "0".equals(expires) || (contact != null && contact.matches(".*;\\s*expires=0\\b.*")) || "*".equals(contact); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (remove) {
				_contacts.remove(aor);
			} else if (contact != null) {
				_contacts.put(aor, contact.replaceFirst(";\\s*expires=\\d+", "")); //$NON-NLS-1$ //$NON-NLS-2$
				extra = "Contact: " + contact.replaceFirst(";\\s*expires=\\d+", "") + ";expires=" + (expires != null ? expires : "3600") + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
		} else if (m.first.startsWith("BYE")) { //$NON-NLS-1$
			for (ServerCall call : new ArrayList<ServerCall>(_calls.values())) {
				if ((call.source != null && m.header("Call-ID").equals(call.source.callId)) //$NON-NLS-1$
						|| (call.target != null && m.header("Call-ID").equals(call.target.callId))) { //$NON-NLS-1$
					if (call.source != null && m.header("Call-ID").equals(call.source.callId)) { //$NON-NLS-1$
						call.source.peer = null;
					} else {
						call.target.peer = null;
					}
					for (Session s : call.user.sessions) {
						s.dropCall(call.id);
					}
				}
			}
		}
		String to = m.header("To"); //$NON-NLS-1$
		send(m.from, "SIP/2.0 200 OK\r\nVia: " + m.header("Via") + "\r\nFrom: " + m.header("From") + "\r\nTo: " + to //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ (to != null && !to.contains("tag=") ? ";tag=sti" + _ids.getAndIncrement() : "") + "\r\nCall-ID: " + m.header("Call-ID") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "\r\nCSeq: " + m.header("CSeq") + "\r\n" + extra + "Content-Length: 0\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
