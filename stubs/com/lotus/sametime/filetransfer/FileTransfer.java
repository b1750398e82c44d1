package com.lotus.sametime.filetransfer;

import com.lotus.sametime.community.CommunityServer;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's file transfer: one side of a file sent between two users.
 * The sender's start() reads the file and offers it to the first session the partner is signed in
 * with; that side's accept(OutputStream) copies the bytes into the stream, or decline(reason)
 * refuses them; either side may stop(). Both sides hear each event, with progress every chunk
 * once the update interval has passed.
 */
public class FileTransfer {
    private static final int CHUNK = 4096;

    private final FileTransferService _service;
    private final STUser _partner;
    private final InputStream _in;
    private final String _name;
    private final String _desc;
    private final List<FileTransferListener> _listeners = new CopyOnWriteArrayList<FileTransferListener>();
    private byte[] _data;
    private volatile FileTransfer _peer;
    private volatile long _transferred;
    private volatile boolean _stopped;
    private int _interval;

    FileTransfer(FileTransferService service, STUser partner, InputStream in, String name, String desc) {
        _service = service;
        _partner = partner;
        _in = in;
        _name = name;
        _desc = desc;
    }

    public STUser getPartner() {
        return _partner;
    }

    public String getFileName() {
        return _name;
    }

    public String getFileDesc() {
        return _desc;
    }

    public int getFileSize() {
        return _data == null ? 0 : _data.length;
    }

    public long getNumOfByteTransferred() {
        return _transferred;
    }

    /** The least time between two progress events, in milliseconds. */
    public void setUpdateInterval(int millis) {
        _interval = millis;
    }

    public void addFileTransferListener(FileTransferListener l) {
        _listeners.add(l);
    }

    /** Offers the file; stopped with REASON_NOT_ONLINE when the partner is not signed in. */
    public void start() {
        try (InputStream in = _in) {
            _data = in.readAllBytes();
        } catch (IOException e) {
            fire(3, CommunityServer.REASON_DISCONNECTED);
            return;
        }
        List<STSession> sessions = CommunityServer.getInstance().getSessions(_partner.getId().getId());
        STUser me = _service.getMe();
        if (me == null || sessions.isEmpty()) {
            fire(3, CommunityServer.REASON_NOT_ONLINE);
            return;
        }
        FileTransferService other = (FileTransferService) sessions.get(0).getCompApi("com.lotus.sametime.filetransfer.FileTransferComp");
        FileTransfer peer = new FileTransfer(other, me, null, _name, _desc);
        peer._data = _data;
        peer._peer = this;
        _peer = peer;
        other.offered(peer);
    }

    /** On the receiving side: copies the file into out on a thread of its own. */
    public void accept(final OutputStream out) {
        Thread copy = new Thread(() -> {
            fire(0, 0);
            long last = 0;
            try {
                for (int off = 0; off < _data.length && !_stopped; off += CHUNK) {
                    int n = Math.min(CHUNK, _data.length - off);
                    out.write(_data, off, n);
                    _transferred += n;
                    _peer._transferred = _transferred;
                    if (System.currentTimeMillis() - last >= _interval) {
                        last = System.currentTimeMillis();
                        fire(4, 0);
                    }
                }
                out.flush();
            } catch (IOException e) {
                stop();
                return;
            }
            if (!_stopped)
                fire(1, 0);
        }, "file transfer " + _name);
        copy.setDaemon(true);
        copy.start();
    }

    public void decline(int reason) {
        fire(2, reason);
    }

    public void stop() {
        _stopped = true;
        if (_peer != null)
            _peer._stopped = true;
        fire(3, 0);
    }

    /** Tells this side and the other of an event: started, completed, declined, stopped or progress. */
    private void fire(int kind, int reason) {
        fire(this, kind, reason);
        if (_peer != null)
            fire(_peer, kind, reason);
    }

    private static void fire(final FileTransfer side, final int kind, int reason) {
        final FileTransferEvent e = new FileTransferEvent(side, reason);
        side._service.getSession().post(() -> {
            for (FileTransferListener l : side._listeners) {
                switch (kind) {
                case 0: l.fileTransferStarted(e); break;
                case 1: l.fileTransferCompleted(e); break;
                case 2: l.fileTransferDeclined(e); break;
                case 3: l.fileTransferStopped(e); break;
                default: l.bytesTransferredUpdate(e);
                }
            }
        });
    }
}
