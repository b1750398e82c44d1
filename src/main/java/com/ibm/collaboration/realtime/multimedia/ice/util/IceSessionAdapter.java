/*
 * Runs ICE for a call with one session per media, audio and video. create gathers local candidates
 * and blocks until the session reports it has started. getSDP writes the local credentials and
 * candidates as SDP attribute lines, and setRemoteSDP passes in the peer's ufrag, password and
 * candidates and starts the checks. Each Media object is both the listener of its session and that
 * media's state; its callbacks set ready, update the shared changed and negotiating flags and run
 * a task left by whenAudioReady or whenVideoReady. A media must be created before getSDP,
 * setRemoteSDP or the address getters reach it, because until then they return null or do nothing.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceFactory;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.utils.TransportType;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ICE for the softphone's audio and video: one ICE session per media, whose ufrag, password and
 * candidates go into that media's SDP lines (getSDP with 1 audio, 2 secure audio, 4 video,
 * 8 secure video) and whose peer comes from the remote media description (setRemoteSDP). The
 * offerer creates its sessions without remote candidates and is controlling; the answerer
 * creates them from the offer. The tasks given to whenAudioReady and whenVideoReady run once the
 * pair for that media is selected.
 */
public class IceSessionAdapter {

	private static final Logger LOGGER = Logger.getLogger(IceSessionAdapter.class.getName());

	/** Seconds to wait for candidate gathering. */
	private static final int GATHER_SECONDS = 10;

	/** Whether the session this adapter negotiates is a conference; kept for the media manager. */
	public boolean conf = false;

	/**
	 * Passed unchanged to every createIceSession call, for audio and video alike.
	 */
	private final InetSocketAddress iceServer;
	private final Properties properties;
	private Media audio = null;
	private Media video = null;
	/**
	 * These flags are volatile because the Media callbacks write them on the ICE session's threads
	 * while callers read them without the adapter's lock.
	 */
	private volatile boolean closed = false;
	private volatile boolean negotiating = false;
	private volatile boolean changed = false;

	public IceSessionAdapter(InetSocketAddress iceServer, Properties properties) {
		this.iceServer = iceServer;
		// A null argument becomes an empty Properties, so getProperties never returns null.
		this.properties = properties != null ? properties : new Properties();
	}

	public Properties getProperties() {
		return properties;
	}

	// ---- creating and starting

	/** Creates the audio session; sdp is the peer's offer, or null when this side offers. */
	public synchronized void createSessionAudio(byte[] sdp) {
		// create can block for up to GATHER_SECONDS, and it does so while holding this adapter's
		// lock, so getSDP and setRemoteSDP wait for it.
		audio = create("audio", sdp); //$NON-NLS-1$
	}

	public synchronized void createSessionAudioVideo(byte[] sdp) {
		// Audio is gathered before video, so this can wait twice GATHER_SECONDS; if the video
		// gathering throws, audio is already assigned.
		audio = create("audio", sdp); //$NON-NLS-1$
		video = create("video", sdp); //$NON-NLS-1$
	}

	/** Adds video to the running audio session. */
	public synchronized void createSessionVideo(byte[] sdp) {
		// The audio media is left as it is.
		video = create("video", sdp); //$NON-NLS-1$
	}

	/** Starts the checks of the answering side: sdp is the peer's offer, set here as the remote description when it carries ICE. */
	public void startAudioSession(byte[] sdp) {
		// negotiating becomes true even when the offer carries no ICE and nothing further starts.
		negotiating = true;
		setRemoteSDP(sdp, "audio", 1); //$NON-NLS-1$
	}

	public void startAudioVideoSession(byte[] sdp) {
		negotiating = true;
		// Each media takes its own m= section of the same offer, audio first.
		setRemoteSDP(sdp, "audio", 1); //$NON-NLS-1$
		setRemoteSDP(sdp, "video", 4); //$NON-NLS-1$
	}

	public void startVideoSession(byte[] sdp) {
		negotiating = true;
		setRemoteSDP(sdp, "video", 4); //$NON-NLS-1$
	}

	private void setRemoteSDP(byte[] sdp, String name, int type) {
		// containsIce looks at the whole body, so an offer with ICE only in its video section
		// still yields the audio section here; the String[] overload then returns when that
		// section has no ufrag or pwd.
		List<String> offered = containsIce(sdp) ? section(new String(sdp, StandardCharsets.UTF_8), name) : null;
		if (offered != null) {
			// isLite is given the whole body here, so a session-level a=ice-lite line counts for
			// every media.
			setRemoteSDP(offered.toArray(new String[0]), type, isLite(new String(sdp, StandardCharsets.UTF_8)));
		}
	}

	/** Gathers the candidates of a media; a failure to gather is an IllegalStateException. */
	private Media create(String name, byte[] sdp) {
		// The Media object is passed as the listener of both the ICE session and its media
		// session, so all callbacks of this media arrive there.
		Media media = new Media();
		// On the offering side sdp is null, offered stays null, and the media session is made
		// without remote candidates.
		List<String> offered = sdp != null ? section(new String(sdp, StandardCharsets.UTF_8), name) : null;
		media.session = IceFactory.getInstance().createIceSession(media, IceSupportMode.Full, iceServer, properties);
		// On the answering side the remote candidates are given at creation; remoteCandidates is
		// then non-null, so a later setRemoteSDP only sets the credentials and starts the checks.
		if (offered != null && containsIce(offered)) {
			media.remoteCandidates = candidates(offered);
			// Unlike setRemoteSDP(byte[], ...), lite is judged here on the media section alone.
			media.remoteMode = isLite(String.join("\n", offered)) ? IceSupportMode.Lite : IceSupportMode.Full; //$NON-NLS-1$
			media.media = media.session.createMediaSession(name, media, new int[] { 1, 2 }, null, media.remoteCandidates,
					media.remoteMode, false);
		} else {
			media.media = media.session.createMediaSession(name, media, new int[] { 1, 2 }, null, false);
		}
		// The started latch is counted down by iceSessionStarted once gathering has finished.
		media.session.startSession();
		try {
			// When await times out it returns false; the session is closed and the exception
			// leaves the caller's audio or video field with its old value.
			if (!media.started.await(GATHER_SECONDS, TimeUnit.SECONDS)) {
				media.session.closeIceSession();
				throw new IllegalStateException("ICE gathering timed out for " + name); //$NON-NLS-1$
			}
		} catch (InterruptedException e) {
			media.session.closeIceSession();
			// The interrupt flag is restored so that callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		return media;
	}

	// ---- SDP

	/** The ICE lines of a media description: 1 audio, 2 secure audio, 4 video, 8 secure video; null without that media. */
	public synchronized String getSDP(int type) {
		// Types 1 and 2 select audio and every other value selects video: 2 & 3 = 2 gives audio,
		// while 8 & 3 = 0 and 0 & 3 = 0 both give video.
		Media media = (type & 3) != 0 ? audio : video;
		if (media == null || media.media == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		// Lines end in CRLF, as SDP lines do.
		b.append("a=ice-ufrag:").append(media.session.getLocalUserName()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		b.append("a=ice-pwd:").append(media.session.getLocalPassword()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (ICandidate c : media.media.getLocalCandidateList()) {
			// A line has the form foundation, component, UDP, priority, address, port, typ, type,
			// with optional raddr and rport; candidates() reads the same field order back.
			b.append("a=candidate:").append(c.getFoundation()).append(' ').append(c.getComponentId()).append(" UDP ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(c.getPriority()).append(' ').append(c.getAddress().getAddress().getHostAddress()).append(' ')
					.append(c.getAddress().getPort()).append(" typ ").append(c.getCandidateType()); //$NON-NLS-1$
			if (c.getRelatedAddress() != null) {
				b.append(" raddr ").append(c.getRelatedAddress().getAddress().getHostAddress()) //$NON-NLS-1$
						.append(" rport ").append(c.getRelatedAddress().getPort()); //$NON-NLS-1$
			}
			b.append("\r\n"); //$NON-NLS-1$
		}
		return b.toString();
	}

	/**
	 * Takes the peer's credentials and candidates from its media description and starts the
	 * connectivity checks of that media. The first description of a media wins.
	 */
	public synchronized void setRemoteSDP(String[] mediaDescription, int type, boolean lite) {
		// Uses the same type mask as getSDP.
		Media media = (type & 3) != 0 ? audio : video;
		// Once checks have started, later descriptions for the same media are ignored; a media
		// that was never created ignores them as well.
		if (media == null || media.checking) {
			return;
		}
		List<String> lines = java.util.Arrays.asList(mediaDescription);
		String ufrag = value(lines, "a=ice-ufrag:"); //$NON-NLS-1$
		String pwd = value(lines, "a=ice-pwd:"); //$NON-NLS-1$
		// Without credentials nothing changes and checking stays false, so a later, complete
		// description can still start the checks.
		if (ufrag == null || pwd == null) {
			return;
		}
		media.session.setRemoteCredentials(ufrag, pwd);
		// Only the offering side reaches this branch; the answering side already set its remote
		// candidates in create.
		if (media.remoteCandidates == null) {
			media.remoteCandidates = candidates(lines);
			media.remoteMode = lite ? IceSupportMode.Lite : IceSupportMode.Full;
			media.media.setRemoteCandidates(media.remoteCandidates, media.remoteMode);
		}
		// checking is set under the adapter's lock before startIceProcess, so a concurrent call
		// cannot start the checks twice.
		media.checking = true;
		negotiating = true;
		media.session.startIceProcess();
	}

	public boolean isLite(String sdp) {
		// The attribute is matched anywhere in the text, at session level or media level.
		return sdp != null && sdp.contains("a=ice-lite"); //$NON-NLS-1$
	}

	public boolean containsIce(byte[] sdp) {
		return sdp != null && new String(sdp, StandardCharsets.UTF_8).contains("a=ice-ufrag:"); //$NON-NLS-1$
	}

	private static boolean containsIce(List<String> lines) {
		return value(lines, "a=ice-ufrag:") != null; //$NON-NLS-1$
	}

	/** The lines of the first media section of the type in an SDP body, null when none. */
	private static List<String> section(String sdp, String type) {
		List<String> lines = null;
		// Splits on either LF or CRLF, and each line is trimmed before it is tested and stored.
		for (String line : sdp.split("\r?\n")) { //$NON-NLS-1$
			line = line.trim();
			// A section runs from its m= line up to the next m= line; after the first match the
			// loop stops.
			if (line.startsWith("m=")) { //$NON-NLS-1$
				if (lines != null) {
					break;
				}
				// The trailing space keeps "m=audio 5000 RTP/AVP 0" matching "audio" while a
				// longer media name does not match; non-matching sections before it are skipped.
				if (line.startsWith("m=" + type + ' ')) { //$NON-NLS-1$
					lines = new ArrayList<String>();
				}
			}
			if (lines != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Returns the first matching line only, with the prefix removed and the rest trimmed.
	 */
	private static String value(List<String> lines, String prefix) {
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return null;
	}

	/** The UDP candidates of "a=candidate:" lines. */
	private static List<ICandidate> candidates(List<String> lines) {
		List<ICandidate> list = new ArrayList<ICandidate>();
		for (String line : lines) {
			if (!line.startsWith("a=candidate:")) { //$NON-NLS-1$
				continue;
			}
			String[] f = line.substring(12).trim().split("\\s+"); //$NON-NLS-1$
			// Lines with fewer than eight fields, or with a transport other than UDP in any case,
			// are skipped.
			if (f.length < 8 || !f[2].equalsIgnoreCase("UDP")) { //$NON-NLS-1$
				continue;
			}
			// A non-numeric port, component or foundation throws NumberFormatException, and an
			// unknown type name makes valueOf throw IllegalArgumentException; both propagate to
			// the caller.
			InetSocketAddress address = new InetSocketAddress(f[4], Integer.parseInt(f[5]));
			InetSocketAddress related = null;
			for (int i = 8; i + 3 < f.length; i += 2) {
				if ("raddr".equals(f[i]) && "rport".equals(f[i + 2])) { //$NON-NLS-1$ //$NON-NLS-2$
					related = new InetSocketAddress(f[i + 1], Integer.parseInt(f[i + 3]));
				}
			}
			// The arguments are address, UDP, component f[1], priority f[3], foundation f[0], type
			// f[7] and the related address.
			list.add(IceFactory.getInstance().createRemoteCandidate(address, TransportType.UDP, Integer.parseInt(f[1]),
					Long.parseLong(f[3]), Integer.parseInt(f[0]), CandidateType.valueOf(f[7]), related));
		}
		return list;
	}

	// ---- state

	public void whenAudioReady(TimerTask task) {
		when(audio, task);
	}

	public void whenVideoReady(TimerTask task) {
		when(video, task);
	}

	/**
	 * A media that has not been created yet drops the task without running it.
	 */
	private void when(Media media, TimerTask task) {
		if (media == null) {
			return;
		}
		// This lock pairs with the block in mediaSessionReadyToUse, so a task is either stored
		// before ready is set and then run by the callback, or run here; it is never lost or run
		// twice. Only one task is kept, and a later call replaces an earlier one.
		synchronized (media) {
			if (!media.ready) {
				media.onReady = task;
				return;
			}
		}
		// The task runs on the caller's thread when the media is already ready, and otherwise on
		// the listener's thread; TimerTask.run is called directly, not scheduled.
		task.run();
	}

	public boolean isReadyAudio() {
		return audio != null && audio.ready;
	}

	public boolean hasVideo() {
		return video != null;
	}

	public boolean isNegotiating() {
		return negotiating;
	}

	/** The media manager takes the pairs found so far as the result. */
	public void completeIceNegotiation() {
		// Only the flag is cleared; the ICE sessions keep running.
		negotiating = false;
	}

	/** True when a selected pair differs from the default candidates offered. */
	public boolean selectedCandidatesChanged() {
		return changed;
	}

	public void resetCandidates() {
		changed = false;
	}

	public boolean isClosed() {
		return closed;
	}

	public synchronized void closeSession() {
		// closed never becomes false again, and nulling the fields makes the getters return null
		// afterwards.
		closed = true;
		negotiating = false;
		for (Media media : new Media[] { audio, video }) {
			if (media != null && media.session != null) {
				media.session.closeIceSession();
			}
		}
		audio = null;
		video = null;
	}

	// ---- addresses and sockets of the selected pairs

	public InetSocketAddress getAudioAddress() {
		return address(audio, 1);
	}

	public InetSocketAddress getAudioRTCPAddress() {
		return address(audio, 2);
	}

	public InetSocketAddress getVideoAddress() {
		return address(video, 1);
	}

	public InetSocketAddress getVideoRTCPAddress() {
		return address(video, 2);
	}

	/** The selected local candidate of the component once ready, else its default candidate. */
	private static InetSocketAddress address(Media media, int component) {
		if (media == null || media.media == null) {
			return null;
		}
		// Before the pair is selected, the default candidates are used; afterwards, the selected
		// ones.
		Map<Integer, ? extends ICandidate> candidates = media.ready ? media.media.getSelectedCandidateList() : media.media.getDefaultCandidateList();
		ICandidate c = candidates != null ? candidates.get(component) : null;
		// When the map has no entry for the component, the first local candidate with that
		// component id is used instead.
		if (c == null) {
			for (ICandidate local : media.media.getLocalCandidateList()) {
				if (local.getComponentId() == component) {
					return local.getAddress();
				}
			}
		}
		return c != null ? c.getAddress() : null;
	}

	public DatagramSocket getAudioSocket(int component) throws SocketException {
		// Returns null before the audio session exists.
		return audio != null ? audio.media.getDatagramSocket(component) : null;
	}

	public DatagramSocket getVideoSocket(int component) throws SocketException {
		return video != null ? video.media.getDatagramSocket(component) : null;
	}

	/** Sends a packet of the audio component over its selected pair. */
	public void sendAudio(int component, ByteBuffer data) {
		// Packets sent before audio is ready are dropped silently.
		if (audio != null && audio.ready) {
			audio.media.sendData(component, data);
		}
	}

	/** The number of audio packets received over the selected pair. */
	public int getAudioPacketsReceived() {
		// Counts every dataReceived callback of audio, from both components alike.
		return audio != null ? audio.received : 0;
	}

	/** One media's ICE session and the events of it. */
	private final class Media implements IceSessionListener, MediaSessionListener {
		IceSession session;
		MediaSession media;
		List<ICandidate> remoteCandidates;
		IceSupportMode remoteMode;
		/**
		 * checking is read and written only under the adapter's lock.
		 */
		boolean checking = false;
		volatile boolean ready = false;
		volatile int received = 0;
		/**
		 * onReady is guarded by this Media's monitor.
		 */
		TimerTask onReady;
		final CountDownLatch started = new CountDownLatch(1);

		public void iceSessionStarted(List<? extends MediaSession> mediaSessions, IceSession iceSession) {
			started.countDown();
		}

		public void mediaSessionReadyToUse(MediaSession mediaSession, Map<Integer, ? extends ICandidate> defaults, boolean defaultChanged) {
			TimerTask task;
			synchronized (this) {
				// ready is set and the task is taken and cleared inside one block, so the task
				// runs once, and it runs outside the lock.
				ready = true;
				task = onReady;
				onReady = null;
			}
			// changed only accumulates: once any media reports that its defaults changed, it stays
			// true until resetCandidates.
			changed |= defaultChanged;
			// negotiating stays true while another created media is not yet ready; for example,
			// with audio ready and video still checking, it is true.
			negotiating = (audio != null && !audio.ready) || (video != null && !video.ready);
			if (task != null) {
				task.run();
			}
		}

		public void mediaSessionNegotiationFailed(MediaSession mediaSession) {
			LOGGER.logp(Level.WARNING, IceSessionAdapter.class.getName(), "mediaSessionNegotiationFailed", String.valueOf(mediaSession)); //$NON-NLS-1$
			// A failure of one media clears negotiating for the whole adapter.
			negotiating = false;
		}

		public void dataReceived(MediaSession mediaSession, int componentId, ByteBuffer data) {
			received++;
		}
	}
}
