package com.ibm.collaboration.realtime.tools.filetransfer;

import java.util.EventObject;

/**
 * The FileTransferEvent represents an event to indicate that something has happened on
 * the user's end file transfer:
 *   - beginning of the file transfer or reception 
 *   - completion of the file transfer or reception
 *   - decline (refusal to accept) an incoming file transfer
 *   - premature termination of the file transfer or reception for the reason passed as a parameter
 *
 */
public class FileTransferEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
    private FileTransferTool m_fileTransferTool;
    private int m_reason;

    /**
     * With this constructor the tool stays null and the reason stays 0.
     */
    public FileTransferEvent (Object source)
    {
        super(source);
    }

    public FileTransferEvent (Object source, FileTransferTool fileTransferTool)
    {
        this(source);
        m_fileTransferTool = fileTransferTool;
    }

    /**
     * Constructors chain so the source is handed to EventObject once. When no reason is given, it
     * defaults to 0.
     */
    public FileTransferEvent (Object source, FileTransferTool fileTransferTool, int reason)
    {
        this(source, fileTransferTool);
        m_reason = reason;
    }

    public int getReason ()
    {
        return m_reason;
    }

    /**
     * Returns null if the event was built with the source-only constructor.
     */
    public FileTransferTool getFileTransferTool ()
    {
        return m_fileTransferTool;
    }

}
