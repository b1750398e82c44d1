package com.lotus.sametime.filetransfer;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the community toolkit's file-transfer service: creates transfers of a file to
 * another user and tells its listeners of the files other users offer to this session's user.
 */
public class FileTransferService implements STCompApi {
    private final STSession _session;
    private final CommunityService _community;
    private final List<FileTransferServiceListener> _listeners = new CopyOnWriteArrayList<FileTransferServiceListener>();

    public FileTransferService(STSession session, CommunityService community) {
        _session = session;
        _community = community;
    }

    public void addFileTransferServiceListener(FileTransferServiceListener l) {
        _listeners.add(l);
    }

    public void removeFileTransferServiceListener(FileTransferServiceListener l) {
        _listeners.remove(l);
    }

    /** The file is read from in when the transfer starts. */
    public FileTransfer createFileTransfer(STUser partner, InputStream in, String name, String desc) {
        return new FileTransfer(this, partner, in, name, desc);
    }

    STSession getSession() {
        return _session;
    }

    STUser getMe() {
        return _community.isLoggedIn() ? _community.getLogin().getMyUserInstance() : null;
    }

    void offered(final FileTransfer incoming) {
        _session.post(() -> {
            for (FileTransferServiceListener l : _listeners)
                l.FileTransferInitiated(new FileTransferEvent(incoming, 0));
        });
    }
}
