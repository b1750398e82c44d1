package com.lotus.sametime.filetransfer;

import java.util.EventObject;

/** Stand-in for the community toolkit's file-transfer event: the transfer and a reason. */
public class FileTransferEvent extends EventObject {
    private final int _reason;

    FileTransferEvent(FileTransfer transfer, int reason) {
        super(transfer);
        _reason = reason;
    }

    public FileTransfer getFileTransfer() {
        return (FileTransfer) getSource();
    }

    public int getReason() {
        return _reason;
    }
}
