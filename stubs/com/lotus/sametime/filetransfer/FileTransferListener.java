package com.lotus.sametime.filetransfer;

/** Stand-in for the community toolkit's listener of one file transfer. */
public interface FileTransferListener {
    void fileTransferStarted(FileTransferEvent event);

    void fileTransferCompleted(FileTransferEvent event);

    void fileTransferDeclined(FileTransferEvent event);

    void fileTransferStopped(FileTransferEvent event);

    void bytesTransferredUpdate(FileTransferEvent event);
}
