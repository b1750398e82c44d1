/*
 * Shows a modeless window of live video statistics for one call and keeps it current until the
 * call is no longer a connected video call. A statistics listener registered with
 * GIPSChannelCallback receives the rate figures, stores them in the dialog's fields and schedules
 * a UI job. On the UI thread, that job either pulls loss, jitter, RTT, packet and codec figures
 * from the current video channel and repaints the labels, or closes the dialog. A call listener
 * schedules the same job on call-ending events. Listeners are added once the labels exist and are
 * removed in close; the button bar can copy the name and value texts as tab-separated lines.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSChannelCallback;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCallStatistics;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodec;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoException;
import com.ibm.collaboration.realtime.multimedia.video.gips.VideoCallStatistics;
import com.ibm.collaboration.realtime.multimedia.video.gips.VideoCallStatisticsListener;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.icu.text.MessageFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

/**
 * The call performance statistics dialog.
 */
public class PerformanceStatusDialog extends Dialog {
    private static final String CNAME = PerformanceStatusDialog.class.getName();
    private static final Logger _logger = Logger.getLogger(CNAME);

    /**
     * The one job instance serves as both the statistics listener registered with
     * GIPSChannelCallback and the UIJob that applies updates; the call listener schedules this
     * same instance.
     */
    private final UpdateVideoStatusUIJob _updateVideoStatusUIJob = new UpdateVideoStatusUIJob(null);
    /**
     * Schedules the update job on call-ending events, so the job sees the changed call state and
     * closes the dialog.
     */
    private final CallIsValidListener _callIsValidListener = new CallIsValidListener();

    /**
     * Latest statistics values. The statistics callback and updateCallStatistics write them, and
     * refreshUI reads them; bitrates are divided by 1024 only when shown.
     */
    private int _statsIncomingBitrate = 0;
    private int _statsIncomingFramerate = 0;
    private int _statsOutgoingBitrate = 0;
    private int _statsOutgoingFramerate = 0;
    private int _statsFractionLost = 0;
    private long _statsCumulativeLost = 0;
    private long _statsJitter = 0;
    private int _statsRTT = 0;
    private int _statsPacketsSent = 0;
    private int _statsPacketsReceived = 0;
    /**
     * Codec and resolution stay null until a send codec with a MIME type is found; until then
     * refreshUI leaves their labels at the waiting text.
     */
    private String _statsCodec = null;
    private Point _statsResolution = null;

    private Label _labelInFrameRate;
    private Label _labelOutFrameRate;
    private Label _labelInBitRate;
    private Label _labelOutBitRate;
    private Label _labelPacketsSent;
    private Label _labelPacketsReceived;
    private Label _labelRTT;
    private Label _labelJitter;
    private Label _labelFractionLost;
    private Label _labelCumulativeLost;
    private Label _labelCodec;
    private Label _labelResolution;
    private Call _call;
    /**
     * Holds name and value labels in alternating order, two per createLabeledValue call.
     * copyStatisticsToClipboard relies on this when it reads them in pairs.
     */
    private List<Label> _copyToClipboardLabels = new ArrayList<Label>();

    /**
     * Custom button id for the copy button, handled in buttonPressed.
     */
    private static final int COPY_STATS_TO_CLIPBOARD_ID = 1000;

    /**
     * update video status
     * 
     */
    private class UpdateVideoStatusUIJob extends UIJob implements VideoCallStatisticsListener {

        public UpdateVideoStatusUIJob(String name) {
            super(UpdateVideoStatusUIJob.class.getSimpleName());
        }

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            // The job can still be scheduled after the dialog closes, so a disposed shell makes it
            // do nothing.
            if (!isDisposed()) {

                // Once the call is no longer connected or no longer a video call, the dialog
                // closes itself instead of refreshing.
                if (_call.isConnected() && _call.isVideoCall()){

                    // A paused call is treated as having no stream, which makes
                    // updateCallStatistics zero the rate fields.
                    boolean inComingStream = !_call.isPaused();
                    updateCallStatistics(inComingStream);
                    refreshUI();

                } else {
                    close();
                }
            }

            return Status.OK_STATUS;
        }

        /**
         * Stores only the four rate figures; the remaining figures are fetched when the job runs.
         * A zero bitrate forces its framerate to zero, so a direction reporting 0 bits/s and 15
         * frames/s shows 0 frames/s. Scheduling is skipped once the dialog is disposed.
         */
        public void updatedVideoCallStatistics(VideoCallStatistics call_stats) {
            _statsIncomingBitrate = call_stats.getIncomingBitrate();
            _statsIncomingFramerate = call_stats.getIncomingFramerate();
            _statsOutgoingBitrate = call_stats.getOutgoingBitrate();
            _statsOutgoingFramerate = call_stats.getOutgoingFramerate();
            if (call_stats.getIncomingBitrate() == 0) _statsIncomingFramerate = 0;
            if (call_stats.getOutgoingBitrate() == 0) _statsOutgoingFramerate = 0;
            if (!isDisposed()) {
                schedule();
            }
        }
    }

    /**
     * Call valid listener.
     */
    private class CallIsValidListener implements CallListener {

        public void processCallEvent(CallEvent callEvent) throws TelephonyServiceException {
            // Only these three event type strings trigger the job; the job itself then checks
            // whether the call is still a connected video call.
            if (callEvent.getEventType().equals("callTerminated") ||
                callEvent.getEventType().equals("callEndVideo") ||
                callEvent.getEventType().equals("participantDisconnected")) {
                _updateVideoStatusUIJob.schedule();
            }
        }

    }

    /**
     * Create a new instance of PerformanceStatusDialog.
     * 
     * @param parent
     *            The parent window.
     * @param call
     *            The call whose statistics are shown.
     */
    public PerformanceStatusDialog(Shell parent, Call call) {
        super(parent);
        // Modeless with a minimize button. setBlockOnOpen(false) makes open() return at once, so
        // the caller is not held while statistics arrive.
        setShellStyle(SWT.DIALOG_TRIM | SWT.MIN | SWT.MODELESS);
        setBlockOnOpen(false);

        _call = call;
    }

    protected int getShellStyle() {
        return super.getShellStyle();
    }

    /**
     * Adds a name label and a value label to the two-column grid, so each call fills one row.
     * Value labels start empty, or with the waiting text when long_value is true; codec and
     * resolution use that mode because refreshUI writes them only once they are known.
     */
    private Label createLabeledValue(Composite composite, String field_name, boolean long_value) {
        Label label = new Label(composite, SWT.LEFT);
        label.setText(field_name);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label value = new Label(composite, SWT.LEFT);
        if (long_value) {
            value.setText(Messages.video_stats_waiting);
        }
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        // Value labels get a fixed preferred width of 120 pixels instead of sizing to their
        // initial, often empty, text.
        gd.widthHint = 120;
        value.setLayoutData(gd);

        _copyToClipboardLabels.add(label);
        _copyToClipboardLabels.add(value);

        return value;
    }

    protected Control createContents(Composite parent) {
        // super.createContents builds the dialog area and the button bar first; the statistics
        // grid is then added into that existing dialog area.
        super.createContents(parent);
        Composite dialogArea = (Composite) getDialogArea();
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginBottom = 0;
        layout.marginLeft = 0;
        dialogArea.setLayout(layout);
        GridData dialogAreaLayoutData = new GridData();
        dialogAreaLayoutData.grabExcessHorizontalSpace = true;
        dialogAreaLayoutData.grabExcessVerticalSpace = true;
        dialogArea.setLayoutData(dialogAreaLayoutData);

        Composite controlsComposite = new Composite(dialogArea, SWT.NONE);
        // Two equal-width columns: name, then value.
        controlsComposite.setLayout(new GridLayout(2, true));
        GridData controlGridData = new GridData();
        controlGridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_CENTER;
        controlsComposite.setLayoutData(controlGridData);

        _labelOutFrameRate = createLabeledValue(controlsComposite, Messages.video_stats_labelOutFrameRate, false);
        _labelOutBitRate = createLabeledValue(controlsComposite, Messages.video_stats_labelOutBitRate, false);
        _labelPacketsSent = createLabeledValue(controlsComposite, Messages.video_stats_labelPacketsSent, false);

        _labelInFrameRate = createLabeledValue(controlsComposite, Messages.video_stats_labelInFrameRate, false);
        _labelInBitRate = createLabeledValue(controlsComposite, Messages.video_stats_labelInBitRate, false);
        _labelPacketsReceived = createLabeledValue(controlsComposite, Messages.video_stats_labelPacketsReceived, false);

        _labelJitter = createLabeledValue(controlsComposite, Messages.video_stats_labelJitter, false);
        _labelFractionLost = createLabeledValue(controlsComposite, Messages.video_stats_labelFractionLost, false);
        _labelCumulativeLost = createLabeledValue(controlsComposite, Messages.video_stats_labelCumulativeLost, false);
        _labelRTT = createLabeledValue(controlsComposite, Messages.video_stats_labelRTT, false);

        _labelCodec = createLabeledValue(controlsComposite, Messages.video_stats_labelCodec, true);
        _labelResolution = createLabeledValue(controlsComposite, Messages.video_stats_labelResolution, true);

        // fill in the initial values
        refreshUI();

        // Listeners are added only after every label exists, because the job they schedule calls
        // refreshUI, which writes to all the labels.
        addListeners();

        return parent;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
        createButton(parent, COPY_STATS_TO_CLIPBOARD_ID, Messages.copy_video_stats_to_clipboard, false);
    }

    protected void buttonPressed(int buttonId) {
        // The copy button leaves the dialog open, while Close goes through close() so the
        // listeners are removed.
        if (buttonId == COPY_STATS_TO_CLIPBOARD_ID) {
            copyStatisticsToClipboard();
        } else if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.video_stats_title);
        newShell.setMinimumSize(300, 300);
    }

    public boolean close() {
        // Removes both listeners before the shell is disposed, so later statistics or call events
        // no longer schedule the job for this dialog.
        removeListeners();

        return super.close();
    }

    public boolean isDisposed() {
        // Returns true both before the shell is created and after it is disposed, so a dialog that
        // was never opened counts as disposed.
        Shell shell = getShell();
        if (shell != null && !shell.isDisposed())
            return false;
        else
            return true;
    }

    private void refreshUI() {
        // The labels are disposed with the shell, so this guard keeps a late job run from touching
        // them.
        if (isDisposed())
            return;

        {

            _labelInFrameRate.setText(MessageFormat.format(Messages.video_stats_frames_per_second_format,
                    new Object[] { Integer.toString(_statsIncomingFramerate) }));
            // Bitrate is divided by 1024 for display, so 262144 shows as 256 in the kbit/s format;
            // integer division truncates, so 1000 shows as 0.
            _labelInBitRate.setText(MessageFormat.format(Messages.video_stats_kbits_per_second_format,
                    new Object[] { Integer.toString(_statsIncomingBitrate / 1024) }));
            _labelOutFrameRate.setText(MessageFormat.format(Messages.video_stats_frames_per_second_format,
                    new Object[] { Integer.toString(_statsOutgoingFramerate) }));
            _labelOutBitRate.setText(MessageFormat.format(Messages.video_stats_kbits_per_second_format,
                    new Object[] { Integer.toString(_statsOutgoingBitrate / 1024) }));
            _labelFractionLost.setText(MessageFormat.format(Messages.video_stats_percentage_format,
                    new Object[] { Integer.toString(_statsFractionLost) }));
            _labelCumulativeLost.setText(Long.toString(_statsCumulativeLost));
            _labelJitter.setText(MessageFormat.format(Messages.video_stats_milliseconds_format,
                    new Object[] { Long.toString(_statsJitter) }));
            _labelRTT.setText(MessageFormat.format(Messages.video_stats_milliseconds_format,
                    new Object[] { Integer.toString(_statsRTT) }));

            _labelPacketsSent.setText(Integer.toString(_statsPacketsSent));
            _labelPacketsReceived.setText(Integer.toString(_statsPacketsReceived));

            // Codec and resolution are written only once known, so the earlier text stays until
            // then.
            if (_statsCodec != null)
                _labelCodec.setText(_statsCodec);
            if (_statsResolution != null)
                _labelResolution.setText(MessageFormat.format(Messages.video_stats_resolution_format, new Object[] {
                        _statsResolution.x, _statsResolution.y }));

            ((Composite) getDialogArea()).layout();
        }
    }

    private void copyStatisticsToClipboard() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Iterator<Label> it = _copyToClipboardLabels.iterator();

        // Walks the list two labels at a time and writes each pair as name, tab, value on its own
        // line. This needs an even count, which createLabeledValue guarantees.
        while (it.hasNext()) {
            pw.print(it.next().getText());
            pw.print('\t');
            pw.println(it.next().getText());
        }

        // The text goes on the system clipboard as plain text, and the Clipboard is disposed right
        // after; the same text is also logged at INFO.
        Clipboard cb = new Clipboard(Display.getCurrent());
        TextTransfer textTransfer = TextTransfer.getInstance();
        cb.setContents(new Object[] { sw.toString() }, new Transfer[] { textTransfer });
        cb.dispose();

        if (_logger.isLoggable(Level.INFO))
            _logger.info(sw.toString());
    }

    private void addListeners() {
        // Registers the update job as the statistics listener. If adding the call listener fails,
        // the error is logged and the dialog stays open.
        GIPSChannelCallback.getInstance().addVideoCallStatisticsListner(_updateVideoStatusUIJob);
        try {
            _call.addListener(_callIsValidListener);
        } catch (TelephonyServiceException se) {
            _logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
        }
    }

    private void removeListeners() {
        GIPSChannelCallback.getInstance().removeVideoCallStatisticsListener(_updateVideoStatusUIJob);
        try {
            _call.removeListener(_callIsValidListener);
        } catch (TelephonyServiceException se) {
            _logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
        }
    }

    /**
     * With no stream, zeroes the rates, RTT and jitter but keeps the packet counters, loss
     * figures, codec and resolution from the last update.
     */
    private void updateCallStatistics(boolean incomingStream) {
        // if no video stream, set all framerate and bitrate zero except packet stats
        if (!incomingStream) {
            _statsOutgoingFramerate = 0;
            _statsOutgoingBitrate = 0;
            _statsIncomingFramerate = 0;
            _statsIncomingBitrate = 0;
            _statsRTT = 0;
            _statsJitter = 0;

        } else {

            try {
                // When there is no video channel, nothing changes and the previous values remain.
                // The jitter division below truncates, so 900 becomes 9 ms and 89 becomes 0.
                GIPSVideoChannel channel_info = GIPSChannelCallback.getInstance().getVideoChannel();
                if (channel_info != null) {
                    GIPSVideoCallStatistics stats = channel_info.getVideoCallStatistics();
                    // Fraction lost is capped at 100, so a reported 130 shows as 100 percent.
                    _statsFractionLost = Math.min(stats.getFractionLost(), 100);
                    _statsCumulativeLost = stats.getCumulativeLost();
                    // jitter is in RTP clock units (90 per millisecond), convert to milliseconds
                    _statsJitter = stats.getJitter() / 90L;

                    _statsRTT = stats.getRTT();
                    _statsPacketsSent = stats.getPacketsSent();
                    _statsPacketsReceived = stats.getPacketsReceived();

                    GIPSVideoCodec codec = channel_info.getSendCodec();
                    // Codec and resolution change only when a send codec with a MIME type exists;
                    // otherwise the previous values are kept.
                    if (codec != null && codec.getRtpPayloadMime() != null) {
                        _statsCodec = codec.getRtpPayloadMime();
                        _statsResolution = new Point(codec.getWidth(), codec.getHeight());
                    }
                }
            } catch (GIPSVideoException t) {
                // A channel failure is logged and leaves every field as it was; the job still
                // repaints with those values.
                _logger.log(Level.SEVERE, t.getLocalizedMessage(), t);
            }
        }
    }
}
