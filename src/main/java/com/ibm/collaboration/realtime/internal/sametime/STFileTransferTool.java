/*
 * Wraps one toolkit FileTransfer as a meeting collaboration tool and re-publishes its events to
 * the tool's own listeners. init binds the tool to its meeting and meeting service. Then either
 * setFileTransfer attaches a transfer created elsewhere, or start creates an outgoing transfer
 * from a local file to the meeting partner. Control methods and getters delegate straight to the
 * wrapped transfer, so they need one of those two paths to have run first. Each toolkit callback
 * becomes a new tool-level FileTransferEvent sent to a snapshot of a copy-on-write listener
 * Vector.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.meeting.CollaborationTool;
import com.ibm.collaboration.realtime.meeting.MediaInfo;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.MeetingService;
import com.ibm.collaboration.realtime.tools.filetransfer.FileTransferTool;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.filetransfer.FileTransfer;
import com.lotus.sametime.filetransfer.FileTransferEvent;
import com.lotus.sametime.filetransfer.FileTransferListener;
import com.lotus.sametime.filetransfer.FileTransferService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STFileTransferTool extends CollaborationTool implements FileTransferTool, FileTransferListener {
    private FileTransferService _fileTransferService;
    private MeetingService _meetingService;
    private STMeeting _meeting;
    protected FileTransfer _fileTransfer;
    /**
     * Created in init with capacity 1. add and remove never change a Vector that has been handed
     * out; they swap in a modified copy.
     */
    protected Vector _fileTransferListeners;

    private static final Logger _logger = Logger.getLogger(STFileTransferTool.class.getName());


    /**
     * Must run before start or any event callback, because it sets _meeting and creates the
     * listener Vector that the proxies clone. The casts require the meeting to be an STMeeting.
     */
    protected void init(MediaInfo mediaInfo, Meeting meet) {
        super.init(mediaInfo, meet);
        _meetingService = (MeetingService)meet.getSession().getMeetingService();
        _meeting = (STMeeting)meet;

        _fileTransferListeners = new Vector(1);
    }    

    /**
     * Registers this tool at once, so every event from an externally created transfer reaches this
     * tool's listeners.
     */
    protected void setFileTransfer(FileTransfer fileTransfer) {
       _fileTransfer = fileTransfer;
       _fileTransfer.addFileTransferListener(this);
    }
    

    /* FileTransferTool interface
     */

    public void start (String name, String desc) {
       _logger.entering(STFileTransferTool.class.getName(), "start");
       // A new outgoing transfer is built here to the partner, read from name as a path; only the
       // last path element is sent as the file name, e.g. "/tmp/a.txt" is offered as "a.txt".
       if (_fileTransferService == null) {
           STUser stUser = STRtcSession.createSTUser(_meeting.getPartner());
           File f = new File(name);
           // Records the absolute path and whether it exists, which helps explain the
           // FileNotFoundException caught below.
           _logger.logp(Level.FINEST, STFileTransferTool.class.getName(), "start", 
                          f.getAbsolutePath() + ", " + f.exists());
           try {
	       _fileTransfer = ((STMeetingService)_meetingService).getFileTransferService().createFileTransfer(
                                                             stUser, new FileInputStream(name),  
                                                             f.getName(), desc);
           }
           catch (FileNotFoundException fne) {
	      _logger.logp(Level.SEVERE, STFileTransferTool.class.getName(), "start", "", fne);
	      return;
           }
       }
       // The listener is attached before start so the started event is not missed.
       _fileTransfer.addFileTransferListener(this);
       _fileTransfer.start();
    }

    public void accept(OutputStream os) {
       _fileTransfer.accept(os);
    }

    public void decline() {
       // Passes a fixed reason code to the one-argument form.
       decline(134219270);
    }

    public void decline(int i) {
       _fileTransfer.decline(i);
    }

    public void stop() {
       _fileTransfer.stop();
    }

    public int getFileSize() {
       int f = 0;
       // The value is read live from the wrapped transfer each time; nothing is cached in the
       // tool.
       return _fileTransfer.getFileSize();
    }

    public String getFileName() {
       String f = "";
       return _fileTransfer.getFileName();
    }

    public String getFileDesc() {
       String d = "";
       return _fileTransfer.getFileDesc();
    }

    public long getNumOfByteTransferred() {
       long b = 0;
       return _fileTransfer.getNumOfByteTransferred();
    }

    public void setUpdateInterval(int i) {
       _fileTransfer.setUpdateInterval(i);
    }


    /* FileTransferListener interface
     * All events proxied to listeners of this tool.
     */

    public void bytesTransferredUpdate(FileTransferEvent fte) {
       // Iterates a clone, so a listener that adds or removes listeners during delivery does not
       // change this pass. No reason is forwarded here; listeners read progress through
       // getNumOfByteTransferred.
       Vector listeners = (Vector)_fileTransferListeners.clone();
       Enumeration e = listeners.elements();
       while (e.hasMoreElements()) {
         com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener l =
            (com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener)e.nextElement();
         l.bytesTransferredUpdate(
            new com.ibm.collaboration.realtime.tools.filetransfer.FileTransferEvent(this, this));
       }
    }

    public void fileTransferStopped(FileTransferEvent fte) {
       Vector listeners = (Vector)_fileTransferListeners.clone();
       Enumeration e = listeners.elements();
       while (e.hasMoreElements()) {
         com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener l =
            (com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener)e.nextElement();
         // Each listener gets its own new event with this tool as source, carrying the toolkit
         // event's reason.
         l.fileTransferStopped(
            new com.ibm.collaboration.realtime.tools.filetransfer.FileTransferEvent(this, this, fte.getReason()));
       }
    }

    public void fileTransferCompleted(FileTransferEvent fte) {
       _logger.entering(STFileTransferTool.class.getName(), "fileTransferCompleted");
       Vector listeners = (Vector)_fileTransferListeners.clone();
       Enumeration e = listeners.elements();
       while (e.hasMoreElements()) {
         com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener l =
            (com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener)e.nextElement();
         l.fileTransferCompleted(
            new com.ibm.collaboration.realtime.tools.filetransfer.FileTransferEvent(this, this, fte.getReason()));
       }
    }

    public void fileTransferDeclined(FileTransferEvent fte) {
       Vector listeners = (Vector)_fileTransferListeners.clone();
       Enumeration e = listeners.elements();
       while (e.hasMoreElements()) {
         com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener l =
            (com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener)e.nextElement();
         l.fileTransferDeclined(
            new com.ibm.collaboration.realtime.tools.filetransfer.FileTransferEvent(this, this, fte.getReason()));
       }
    }

    public void fileTransferStarted(FileTransferEvent fte) {
       _logger.entering(STFileTransferTool.class.getName(), "fileTransferStarted");
       // The partner is added as a meeting participant before listeners run, so they already see
       // the partner in the meeting.
       _meeting.addParticipant(_meeting.getPartner());
       Vector listeners = (Vector)_fileTransferListeners.clone();
       Enumeration e = listeners.elements();
       while (e.hasMoreElements()) {
         com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener l =
            (com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener)e.nextElement();
         l.fileTransferStarted(new com.ibm.collaboration.realtime.tools.filetransfer.FileTransferEvent(this, this));
       }
    }

    /**
     * Synchronized copy-on-write: a delivery loop holding the old Vector keeps a stable view.
     * Vector.add does not check for duplicates, so a listener registered twice is called twice;
     * remove drops only the first occurrence.
     */
    public synchronized void addFileTransferListener(com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener ftl) {
       Vector v = (Vector)_fileTransferListeners.clone();
       v.add(ftl);
       _fileTransferListeners = v;
    }

    public synchronized void removeFileTransferListener(com.ibm.collaboration.realtime.tools.filetransfer.FileTransferListener ftl) {
       Vector v = (Vector)_fileTransferListeners.clone();
       v.remove(ftl);
       _fileTransferListeners = v;
    }

}
