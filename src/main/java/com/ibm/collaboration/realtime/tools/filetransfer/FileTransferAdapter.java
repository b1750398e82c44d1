/*
 * Gives FileTransferListener callbacks that do nothing but trace, so a subclass overrides only the
 * events it needs. Each of the five callbacks follows the same pattern. It checks whether FINER
 * logging is enabled and, only if so, logs a method-entry record carrying the event as its one
 * parameter. No callback keeps state or changes the transfer.
 */
package com.ibm.collaboration.realtime.tools.filetransfer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The FileTransferAdapter can be used as a default realization for the FileTransferListener
 * interface
 * 
 *
 */
public class FileTransferAdapter implements FileTransferListener
{

    /**
     * Named after this class, so subclasses still trace under this adapter's logger.
     */
    private static final Logger _logger =
        Logger.getLogger(FileTransferAdapter.class.getName());

    /**
     * No state to set up; the constructor exists so subclasses and callers can build an instance
     * directly.
     */
    public FileTransferAdapter ()
    {
        // empty
    }

    /*
     * @see com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener#
     *          fileTransferStarted(com.ibm.collaboration.realtime.tools.filetransfer.
     *          FileTransferEvent)
     */
    public void fileTransferStarted (FileTransferEvent fileTransferEvent)
    {
        // Logger.entering logs at FINER, so this check skips building the parameter array when
        // that level is off.
        if (_logger.isLoggable(Level.FINER))
        {
            Object objectStart[] = new Object[1];
            objectStart[0] = fileTransferEvent;
            // Writes an entry record naming this class and method, with the event as its
            // parameter; the method name is a literal and must match if the callback is renamed.
            _logger.entering(FileTransferAdapter.class.getName(), "fileTransferStarted",
                objectStart);
        }
    }

    /*
     * @see com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener#
     *          fileTransferCompleted(com.ibm.collaboration.realtime.tools.filetransfer.
     *          FileTransferEvent)
     */
    public void fileTransferCompleted (FileTransferEvent fileTransferEvent)
    {
        // Same guard as the start callback; a completed transfer is traced only when FINER is
        // enabled.
        if (_logger.isLoggable(Level.FINER))
        {
            Object objectComp[] = new Object[1];
            objectComp[0] = fileTransferEvent;
            // The entry record is labelled with the completion callback name and carries the event
            // unchanged.
            _logger.entering(FileTransferAdapter.class.getName(), "fileTransferCompleted",
                objectComp);
        }
    }

    /*
     * @see com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener#
     *          fileTransferDeclined(com.ibm.collaboration.realtime.tools.filetransfer.
     *          FileTransferEvent)
     */
    public void fileTransferDeclined (FileTransferEvent fileTransferEvent)
    {
        // A declined transfer is only traced; a subclass must override this to act on the decline
        // or read its reason.
        if (_logger.isLoggable(Level.FINER))
        {
            Object objectDecl[] = new Object[1];
            objectDecl[0] = fileTransferEvent;
            _logger.entering(FileTransferAdapter.class.getName(), "fileTransferDeclined",
                objectDecl);
        }
    }

    /*
     * @see com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener#
     *          fileTransferStopped(com.ibm.collaboration.realtime.tools.filetransfer.
     *          FileTransferEvent)
     */
    public void fileTransferStopped (FileTransferEvent fileTransferEvent)
    {
        // A stopped transfer is only traced; the event's reason is not examined here.
        if (_logger.isLoggable(Level.FINER))
        {
            Object objectStopped[] = new Object[1];
            objectStopped[0] = fileTransferEvent;
            _logger.entering(FileTransferAdapter.class.getName(), "fileTransferStopped",
                objectStopped);
        }

    }

    /*
     * @see com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener#
     *          bytesTransferredUpdate(com.ibm.collaboration.realtime.tools.filetransfer.
     *          FileTransferEvent)
     */
    public void bytesTransferredUpdate (FileTransferEvent fileTransferEvent)
    {
        // This may fire once for every block or update interval, so the level check keeps the
        // default adapter from allocating on each byte update when tracing is off.
        if (_logger.isLoggable(Level.FINER))
        {
            Object objectBytes[] = new Object[1];
            objectBytes[0] = fileTransferEvent;
            // Logs only the event object; the byte count itself is not read here.
            _logger.entering(FileTransferAdapter.class.getName(), "bytesTransferredUpdate",
                objectBytes);
        }
    }
}
