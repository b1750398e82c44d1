/*
 * Carries share messages directly between host and viewers over TCP. init either connects once, on
 * the viewer side, or opens a server socket whose daemon accept thread wraps each new socket in a
 * Peer. Every Peer runs its own daemon reader thread, which unframes messages and hands them to
 * all listeners. sendData writes the same frame to each peer under a per-peer lock, so frames from
 * different threads never interleave. destroy stops the accept loop and closes every socket, which
 * ends the reader threads through their I/O errors.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.collaboration.realtime.appshare.spi.TransportListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The direct (peer to peer) link of a share over TCP: the host listens on its sharing port and
 * sends each message to every viewer connected; a viewer connects to the host. Messages go as
 * length-prefixed frames; data is delivered with the sender's socket address as its id.
 */
public class PeerToPeerTransport implements Transport {
	private static final Logger logger = Logger.getLogger(PeerToPeerTransport.class.getName());

	/** disconnected(reason) when the other side closed the link */
	public static final int REASON_CLOSED = 0;

	private final String host;
	private final int port;
	/**
	 * Copy-on-write lists let the reader and accept threads iterate while peers come and go,
	 * without locking; each change copies the list.
	 */
	private final List<TransportListener> listeners = new CopyOnWriteArrayList<TransportListener>();
	private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();
	private ServerSocket server;
	/**
	 * Volatile, so the accept and reader threads see destroy at once and treat the socket errors
	 * that follow as a normal stop.
	 */
	private volatile boolean destroyed;

	/** The host side, listening on the port. */
	public PeerToPeerTransport(int port) {
		this(null, port);
	}

	/** The viewer side, connecting to the host at host:port. */
	public PeerToPeerTransport(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void addTransportListener(TransportListener listener) {
		listeners.add(listener);
	}

	public void init() throws IOException {
		if (host != null) {
			// The viewer makes a single connection and starts its reader; a failure to connect
			// propagates out of init.
			connect(new Peer(new Socket(host, port)));
			return;
		}
		server = new ServerSocket(port);
		Thread accept = new Thread("AS P2P accept " + port) {
			public void run() {
				try {
					// accept blocks; when destroy closes the server socket, accept throws and this
					// loop ends.
					while (!destroyed)
						connect(new Peer(server.accept()));
				} catch (IOException e) {
					if (!destroyed)
						logger.log(Level.INFO, "accept stopped", e);
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	private void connect(Peer peer) throws IOException {
		peers.add(peer);
		Thread reader = new Thread(peer, "AS P2P " + peer.id);
		reader.setDaemon(true);
		reader.start();
	}

	public void sendData(byte[] data) throws IOException {
		// A viewer with no link to its host fails with an exception; a host with no viewers sends
		// to nobody and returns.
		if (host != null && peers.isEmpty())
			throw new IOException("not connected");
		for (Peer peer : peers) {
			try {
				peer.send(data);
			} catch (IOException e) {
				// A failed peer is dropped. The host carries on with the rest, while a viewer,
				// whose only peer is the host, rethrows.
				peer.close();
				if (host != null)
					throw e;
			}
		}
	}

	public void destroy() {
		destroyed = true;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Peer peer : peers)
			peer.close();
	}

	private class Peer implements Runnable {
		private final Socket socket;
		private final DataOutputStream out;
		private final String id;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
			this.id = socket.getRemoteSocketAddress().toString();
		}

		/**
		 * Synchronized per peer, so two senders cannot interleave the length and body of their
		 * frames.
		 */
		synchronized void send(byte[] data) throws IOException {
			// A frame is a 4-byte big-endian length followed by the bytes; a 3-byte message goes
			// out as 00 00 00 03 and then the three bytes.
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		void close() {
			// Removing the peer first keeps sendData from trying it again; a second close is
			// harmless, because removal and Socket.close both tolerate repeats.
			peers.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int length = in.readInt();
					// A negative length means the stream is broken, so the link is dropped.
					if (length < 0)
						throw new IOException("bad frame length " + length);
					byte[] data = in.readNBytes(length); // grows as the bytes arrive
					// Fewer bytes than announced means the stream ended in the middle of a frame.
					if (data.length < length)
						throw new EOFException();
					for (TransportListener l : listeners) {
						try {
							l.deliverData(data, id);
						} catch (MessageFormatException e) {
							logger.log(Level.INFO, "dropped data from " + id, e);
						}
					}
				}
			} catch (IOException e) {
				// Any read error, including the other side closing, removes this peer.
				close();
				// the host goes on with its other viewers; a viewer has lost its host
				if (host != null && !destroyed)
					for (TransportListener l : listeners)
						l.disconnected(REASON_CLOSED);
			}
		}
	}
}
