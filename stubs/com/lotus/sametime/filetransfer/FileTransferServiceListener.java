package com.lotus.sametime.filetransfer;

/** Stand-in for the community toolkit's file-transfer service listener: told of files offered to this user. */
public interface FileTransferServiceListener {
    void FileTransferInitiated(FileTransferEvent event);
}
