package com.ibm.collaboration.realtime.tools.filetransfer;

/**
 * The FileTransferListener interface enables user's end to receive notifications about
 * FileTransferEvents. A file transfer object can receive a FileTransferEvent when: - the
 * user begins receiving a file - the user finishes transferring a file to the partner -
 * the user declines (refuses to accept) an incoming file transfer - the file reception
 * or sending operation was aborted for any reason by the remote participant
 * 
 *
 */
public interface FileTransferListener
{
    /**
     * This method is called when the user starts transferring data to the target partner.
     * 
     * @param fileTransferEvent
     */
    public void fileTransferStarted (FileTransferEvent fileTransferEvent);

    /**
     * This method is called when a file transfer succeeded. The user does not know whether
     * the file transfered to the partner has been accepted and opened by the partner or
     * not.
     * 
     * @param fileTransferEvent
     */
    public void fileTransferCompleted (FileTransferEvent fileTransferEvent);

    /**
     * This method is called when a file transfer is declined. The user tried to send a
     * file, but the partner declined to receive it.
     * 
     * @param fileTransferEvent
     */
    public void fileTransferDeclined (FileTransferEvent fileTransferEvent);

    /**
     * This method is called when a file transfer is being stopped.
     * 
     * @param fileTransferEvent
     */
    public void fileTransferStopped (FileTransferEvent fileTransferEvent);

    /**
     * This method is called when at least one byte has been transfered to or from the
     * target partner.
     * 
     * @param fileTransferEvent
     */
    public void bytesTransferredUpdate (FileTransferEvent fileTransferEvent);
}
