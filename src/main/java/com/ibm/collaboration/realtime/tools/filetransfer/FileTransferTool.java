package com.ibm.collaboration.realtime.tools.filetransfer;

import com.ibm.collaboration.realtime.meeting.Tool;

import java.io.OutputStream;

/**
 * The FileTransfer Tool gives users ability to transfer files to or receive files from
 * other participants. The files can be sent to all or any selected sub group of the
 * participant list. To receive files, the receiver must have registered a FileTransfer
 * listener using the addFileTransferListener method.
 *
 */
public interface FileTransferTool extends Tool
{
    /**
     * Add a new FileTranserListener. The listener will be <br/>
     * notified about an upcoming incoming file transfer
     * 
     * @param listener an object implementing FileTransferListener
     */
    public void addFileTransferListener (FileTransferListener listener);

    /**
     * Remove an existing FileTransferListener
     * 
     * @param listener an object implementing FileTransferListener
     */
    public void removeFileTransferListener (FileTransferListener listener);

    /**
     * Start transferring a file to a target.
     * 
     * @param fileName the full path name of the file to be transferred including its
     *            name
     * @param fileDesc a file's user description.
     */
    public void start (String fileName, String fileDesc);

    /**
     * Start receiving a file from a source partner. This file can be a Text file, HTML
     * page, ... or any known file types. Once the start is completed, the user's end will
     * have all information needed to start a receiving session.
     * 
     * @param out the output stream on the receiver side
     */
    public void accept (OutputStream out);

    /**
     * Decline an offer to transfer a file from a source partner.
     */
    public void decline ();

    /**
     * Decline an offer to transfer a file from a source partner for the reason passed as
     * a parameter.
     * 
     * @param reason
     */
    public void decline (int reason);

    /**
     * Prematurely stop the file transfer or file receive session.
     */
    public void stop ();

    /**
     * To get the total number of bytes of the file. This is known only after the start of
     * a file transfer on the user's end.
     * 
     * @return the number of bytes
     */
    public int getFileSize ();

    /**
     * Get the name of a file to be received.
     * 
     * @return the file's name as it was given when sent.
     * @throws IllegalStateException if the start (accept) of the operation has not been
     *             issued
     */
    public String getFileName ();

    /**
     * Get the description of a file to be received.
     * 
     * @return the file's description as it was given when sent.
     * @throws IllegalStateException if the start (accept) of the operation has not been
     *             issued
     */
    public String getFileDesc ();

    /**
     * Get the number of bytes transfered to or from partner. This value is available as
     * soon as the start of transferring occurs, and it is updated on the user's end on a
     * regular basis at the interval specified with the setUpdateInterval() method.
     * 
     * @return the number of bytes being or having been transfered
     */
    public long getNumOfByteTransferred ();

    /**
     * The interval of update notification the user's end must receive. If this method is
     * not invoked, the bytesReceived/bytesTRansfered update will be done every time a
     * block of data has been transmitted to or received from partner.
     * 
     * @param millis the update interval in milliseconds.
     */
    public void setUpdateInterval (int millis);
}
