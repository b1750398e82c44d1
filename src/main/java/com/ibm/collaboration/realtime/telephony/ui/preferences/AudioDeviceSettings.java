/*
 * Builds an SWT panel where the user picks microphone, speaker and ringing devices, and on Linux
 * with ALSA also turns PulseAudio on or off; the choices are written to the device controller and
 * to Preferences. The constructor gets the controller from the call manager and reads the device
 * tags first, then builds every widget in createContents. applySettings, handleClose and
 * setDefaultPrefs all work on those stored widgets, so they can only be called after construction.
 * The device name arrays, the tag list and the PulseAudio selection snapshot are shared between
 * building the panel and applying the settings later.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.ui.util.EclipseRestartUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.ui.widgets.HyperlinkLabel;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PulseAudioDeviceInfo;
import com.ibm.icu.util.StringTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Keeps the controller and widget references from construction so the later apply, close and
 * default calls can read the current selections.
 */
public class AudioDeviceSettings {

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(AudioDeviceSettings.class.getPackage().getName());
    /**
     * Passed as the source class name in the logp calls.
     */
    private static final String CNAME = AudioDeviceSettings.class.getName();

    /**
     * Device controller used for listing, selecting and testing devices; it stays null if the
     * lookup in the constructor throws.
     */
    private AudioVideoDeviceController plugin;
    /**
     * Root grid composite; createLink and the restart button listener use it after createContents
     * returns.
     */
    private Composite comp; // this is needed for the hyperlink to work
    private Combo deviceInCombo;
    private Combo deviceOutCombo;
    /**
     * Created only when allowConfiguration is false, so applySettings and setDefaultPrefs check it
     * for null.
     */
    private Combo deviceRingCombo;
    /**
     * Created only in the same allowConfiguration-false branch as the ring combo.
     */
    private Button micBoostCheckBox;
    /**
     * Created only on Linux when ALSA is available; a null value stands for "no PulseAudio choice
     * on this page".
     */
    private Button pulseAudioCheckBox = null;
    private Button pulseAudioRestartButton = null;
    /**
     * Feature state read when the panel was built; applySettings writes the PulseAudio features
     * only when the checkbox differs from it.
     */
    private boolean pulseAudioOriginalSelection = false;
    /**
     * Exists only when pulseSupported was true during createContents.
     */
    private Label pulseAudioStatus = null;
    
    /**
     * Device list entry that marks PulseAudio. It is also the ring device id stored when the
     * default entry is chosen under PulseAudio.
     */
    private static final String PULSE_DEVICE_NAME = "pulse";
    private static final int  SLEEP_MS_AFTER_RESTART_PULSE = 3000; // 3 seconds

    /**
     * Positions in the device arrays of the saved preferences; each falls back to 0 when nothing
     * matches.
     */
    protected int indexAudioIn;
    protected int indexAudioOut;
    protected int indexAudioRing;
    /**
     * One-entry fallback lists, kept when the controller returns null or throws.
     */
    private String[] audioIn = new String[] { Messages.default_device };
    private String[] audioOut = new String[] { Messages.default_device };

    /**
     * Starts from the platform check; createContents may also set it to true from the controller's
     * "usePulseAudio" feature.
     */
    boolean pulseSupported = OSUtils.platformSupportsPulseAudio();
    // false don't show pulse restart button
    boolean enablePulseAudioRestart = Preferences.getEnablePulseAudioRestartButton();

    /**
     * Trimmed tokens of the comma-separated "deviceIds" preference; while it is empty no
     * support-link listeners are added.
     */
    private final ArrayList<String> tags = new ArrayList<String>();
    private Hyperlink _link;

    /**
	 * Obtains the AudioVideoDeviceController from the call manager and builds the panel.
	 */
	public AudioDeviceSettings(Composite parent, CallManager callManager, boolean allowConfiguration) {
        // Any TelephonyServiceException is only logged and leaves plugin null; a callManager that
        // does not implement CallManagerInternal throws ClassCastException, which is not caught
        // here.
        try {
            CallManagerInternal clientInternal = ((CallManagerInternal) callManager);
            plugin = clientInternal.getAudioVideoDeviceController();
        } catch (TelephonyServiceException tse) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE,
                        LogMessages.cannot_get_audioDeviceController, tse);
            }
        }
        // Tags must be read before the widgets are built, because createSelectionListeners returns
        // early when the tag list is empty.
        setDeviceTags();
        createContents(parent, allowConfiguration);
	}

	/**
	 * Create contents of the preference page.
	 * 
	 * @wbp.parser.entryPoint
     */
    protected Control createContents(Composite parent, boolean allowConfiguration) {

        // When the platform reports no PulseAudio support, the controller's feature flag can still
        // enable it; a failure is only logged and leaves pulseSupported false.
        if (!pulseSupported) {
            try {
                pulseSupported = plugin.isFeatureEnabled("usePulseAudio");
            } catch (Exception e) {
                logger.logp(Level.WARNING, CNAME, "createContents", e.getMessage(), e); 
            }
        }

        try {
            // Each list replaces its fallback only when it is non-null. If the microphone call
            // throws after the speaker call succeeded, audioOut holds real devices while audioIn
            // keeps the default entry.
            List<String> myAudioOut = plugin.getAvailableSpeakerDevices();
            if (null != myAudioOut) {
                audioOut = myAudioOut.toArray(new String[myAudioOut.size()]);
            }
            List<String> myAudioIn = plugin.getAvailableMicrophoneDevices();
            if (null != myAudioIn) {
                audioIn = myAudioIn.toArray(new String[myAudioIn.size()]);
            }
        } catch (TelephonyServiceException cue) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogMessages.cannot_create_layout);
            }
        }

        // build this panel
        final int GRID_COLUMNS = 3;

        // Three columns per row: caption, combo, then a support link or placeholder.
        comp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = GRID_COLUMNS;
        comp.setLayout(gl);
        GridData gdcomp = new GridData();
        gdcomp.grabExcessHorizontalSpace = true;
        gdcomp.grabExcessVerticalSpace = true;
        gdcomp.horizontalAlignment = SWT.FILL;
        gdcomp.verticalAlignment = SWT.FILL;
        comp.setLayoutData(gdcomp);

        // The PulseAudio row and the status row appear only on Linux with ALSA; elsewhere
        // pulseAudioCheckBox stays null.
        if (OSUtils.isLinux() && TelephonyUIPlugin.getDefault().isAlsaAvailable() ) {

            boolean pulseAudioRunning = false;
            pulseAudioRunning = TelephonyUIPlugin.getDefault().isPulseAudioRunning();
            // Used as a flag that becomes 1 only when "pulse" is in both lists. For example,
            // microphones [default, pulse] with speakers [default, hw0] give 1 after the first
            // loop, then 0 after the speaker scan.
            int isPulseAudioDeviceConfigured = 0;

            if (pulseSupported) {
                // check mic and speech
                if(audioIn != null) {
                    // The loop condition stops at the first match.
                    for(int i = 0; isPulseAudioDeviceConfigured == 0 && i < audioIn.length; i++) {
                        if(audioIn[i].equals(PULSE_DEVICE_NAME))
                            isPulseAudioDeviceConfigured = 1;
                    }
                }                    
                // The flag is reset before the speaker scan, so a match in the microphone list
                // alone does not count. When the microphone list has no match, the speaker list is
                // never scanned.
                if(isPulseAudioDeviceConfigured != 0 && (audioOut != null)) {
                    isPulseAudioDeviceConfigured = 0;
                    for(int i = 0; isPulseAudioDeviceConfigured  == 0 && i < audioOut.length; i++) {
                        if(audioOut[i].equals(PULSE_DEVICE_NAME))
                            isPulseAudioDeviceConfigured = 1;
                    }
                }
            }

            // create the checkbox and label
            pulseAudioCheckBox = new Button(comp, SWT.CHECK);
            // Spans two columns so the restart button or the empty placeholder label fills the
            // third.
            GridData data =  new GridData();
            data.horizontalSpan = 2;
            pulseAudioCheckBox.setLayoutData(data);
            pulseAudioCheckBox.setText(Messages.use_pulseaudio);
            // Shown but disabled when PulseAudio is not supported.
            pulseAudioCheckBox.setEnabled(pulseSupported);
            try {
                // The checkbox mirrors the controller feature, and that state becomes the snapshot
                // used by applySettings.
                pulseAudioCheckBox.setSelection(plugin.isFeatureEnabled("usePulseAudio"));
                pulseAudioOriginalSelection = pulseAudioCheckBox.getSelection();
                if(pulseAudioRestartButton != null) // if already created
                    pulseAudioRestartButton.setEnabled(pulseAudioOriginalSelection);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CNAME, "createContents", e.getMessage(), e); 
            }

            // Toggling the checkbox changes the UI only; nothing is written until applySettings
            // runs.
            pulseAudioCheckBox.addSelectionListener(new SelectionListener() {

                public void widgetDefaultSelected(SelectionEvent event) {
                    // don't use
                }

                public void widgetSelected(SelectionEvent event) {
                    // if restart button was created
                    if(pulseAudioRestartButton != null)
                        pulseAudioRestartButton.setEnabled(pulseAudioCheckBox.getSelection());
                    // enable the settings boxes only for ALSA
                    boolean enable_alsa = ! pulseAudioCheckBox.getSelection();
                    // While PulseAudio is selected, the ALSA input and output combos cannot be
                    // changed.
                    deviceInCombo.setEnabled(enable_alsa);
                    deviceOutCombo.setEnabled(enable_alsa);
                }
            });


            // create the button to restart pulse audio
            if(enablePulseAudioRestart && pulseSupported){
                // Created only when both the restart preference and PulseAudio support allow it;
                // it takes the third grid column.
                pulseAudioRestartButton = new Button(comp, SWT.PUSH);
                pulseAudioRestartButton.setText(Messages.restartPulse);
                pulseAudioRestartButton.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent arg0) {
                        // default
                    }

                    // Runs the restart on the UI thread, then waits SLEEP_MS_AFTER_RESTART_PULSE
                    // (3000 ms) before asking whether the program is running. pulseAudioStatus
                    // exists here because this button shares the pulseSupported condition with the
                    // status label.
                    @Override
                    public void widgetSelected(SelectionEvent arg0) {
                        // restart the program
                        restartPulseAudio();
                        // don't know for sure when restart pulse will be completed
                        // give it some time, then check the status
                        try {
                            Thread.sleep(SLEEP_MS_AFTER_RESTART_PULSE);
                        } catch (Exception e){
                        }

                        if (TelephonyUIPlugin.getDefault().isPulseAudioRunning())
                            pulseAudioStatus.setText(Messages.program_running);
                        else {
                            pulseAudioStatus.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_RED));
                            pulseAudioStatus.setText(Messages.program_not_running);
                        }
                    }
                });
            } else {
                // Empty label that fills the third cell so the following rows stay aligned.
                new Label(comp, SWT.NONE);
            }

            if (pulseSupported) { 
                // Status row: a caption in the first column, and the status label spanning the
                // other two.
                final Label pulseAudioStatusText = new Label(comp, SWT.NONE);
                GridData gd = new GridData();
                gd.horizontalAlignment = SWT.BEGINNING;
                pulseAudioStatusText.setLayoutData(gd);
                pulseAudioStatusText.setText(Messages.pulseaudio_status);
                // Pulse Audio status
                pulseAudioStatus = new Label(comp, SWT.NONE);
                GridData wsGD = new GridData();
                wsGD.grabExcessHorizontalSpace = true;
                wsGD.horizontalAlignment = SWT.FILL;
                wsGD.horizontalSpan = 2;
                pulseAudioStatus.setLayoutData(wsGD);

                // A missing "pulse" device takes priority over the running state, so that message
                // shows even while the program runs.
                if(isPulseAudioDeviceConfigured == 0) {
                    pulseAudioStatus.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_RED));
                    pulseAudioStatus.setText(Messages.alsa_pulse_not_configured);
                } else if (pulseAudioRunning)
                    pulseAudioStatus.setText(Messages.program_running);
                else {
                    pulseAudioStatus.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_RED));
                    pulseAudioStatus.setText(Messages.program_not_running);
                }
            }


            GridData gd = new GridData();
            gd.horizontalAlignment = SWT.BEGINNING;
        }

        // Microphone row: caption, combo, support link.
        final Label audioInLabel = new Label(comp, SWT.NONE);
        audioInLabel.setText(Messages.audio_in);
        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.BEGINNING;
        audioInLabel.setLayoutData(gd);

        deviceInCombo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER
                | SWT.READ_ONLY);
        GridData combogd = new GridData();
        combogd.grabExcessHorizontalSpace = true;
        combogd.horizontalAlignment = SWT.FILL;
        deviceInCombo.setLayoutData(combogd);

        // Matches the saved device by trimmed text, and the first match wins; for example, a saved
        // " USB Mic" selects the entry "USB Mic ". Index 0 stays selected when nothing is saved or
        // nothing matches.
        indexAudioIn = 0;
        if (Preferences.getDeviceIn() != null) {
            for (int ii = 0; ii < audioIn.length; ii++) {
                if (audioIn[ii].trim().equals(Preferences.getDeviceIn().trim())) {
                    indexAudioIn = ii;
                    break;
                }
            }
        }

        // Link cell for this row; createSelectionListeners shows it only when the selection
        // contains a known device tag.
        HyperlinkLabel link = new HyperlinkLabel(comp, SWT.NONE);
        final GridData gridlink = new GridData();
        gridlink.grabExcessHorizontalSpace = true;
        gridlink.horizontalAlignment = SWT.FILL;
        link.setLayoutData(gridlink);

        // Adds the tag listener before the items are set. SWT's programmatic select does not
        // notify selection listeners, so the link reacts only to later user choices.
        createSelectionListeners(comp, deviceInCombo, link);

        // Logs each device name between /S/ and /E/ markers so that leading or trailing spaces can
        // be seen.
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer audioInLogValue = new StringBuffer("AudioDeviceSettings/audioIn[]=#START#");
            for (int i = 0; i < audioIn.length; i++) {
                  audioInLogValue.append("\n/S/").append(audioIn[i]).append("/E/");
            }
            audioInLogValue.append("\nAudioDeviceSettings/audioIn[]=#END#");
            logger.fine(audioInLogValue.toString());
        }
        deviceInCombo.setItems(audioIn);
        deviceInCombo.select(indexAudioIn);
        // Editability is decided per preference key by the plugin.
        deviceInCombo.setEnabled(TelephonyUIPlugin.getDefault().isEditable("deviceIn"));

        // make sure that we should allow the updates
        if (allowConfiguration == true) { 
            //deviceIn Callback when the combo is selected and save the preference
            deviceInCombo.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(@SuppressWarnings("unused") SelectionEvent arg0) {
    				try {
    					plugin.stopAudioTest();
                        plugin.setMicrophoneDevice(deviceInCombo.getText());
                    } catch (TelephonyServiceException tse) {
                        tse.printStackTrace();
                    }
                    // The preference is saved even when the controller call threw.
                    Preferences.setDeviceIn(deviceInCombo.getText());
                }
            });
        }

        // display audio out header

        final Label audioOutLabel = new Label(comp, SWT.NONE);
        audioOutLabel.setText(Messages.audio_out);
        GridData gd_1 = new GridData();
        gd_1.horizontalAlignment = SWT.BEGINNING;
        audioOutLabel.setLayoutData(gd_1);

        // Speaker row, built the same way as the microphone row.
        deviceOutCombo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER
                | SWT.READ_ONLY);
        GridData gridData_1 = new GridData();
        gridData_1.grabExcessHorizontalSpace = true;
        gridData_1.horizontalAlignment = SWT.FILL;
        deviceOutCombo.setLayoutData(gridData_1);

        // Same trimmed first-match lookup as the microphone, against the speaker list.
        indexAudioOut = 0;
        if (Preferences.getDeviceOut() != null) {
            for (int ii = 0; ii < audioOut.length; ii++) {
                if (audioOut[ii].trim().equals(Preferences.getDeviceOut().trim())) {
                    indexAudioOut = ii;
                    break;
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer audioOutLogValue = new StringBuffer("AudioDeviceSettings/audioOut[]=#START#");
            for (int i = 0; i < audioOut.length; i++) {
                  audioOutLogValue.append("\n/S/").append(audioOut[i]).append("/E/");
            }
            audioOutLogValue.append("\nAudioDeviceSettings/audioOut[]=#END#");
            logger.fine(audioOutLogValue.toString());
        }

        HyperlinkLabel link_1 = new HyperlinkLabel(comp, SWT.NONE);
        final GridData gridLink_1 = new GridData();
        gridLink_1.grabExcessHorizontalSpace = true;
        gridLink_1.horizontalAlignment = SWT.FILL;
        link_1.setLayoutData(gridLink_1);

        createSelectionListeners(comp, deviceOutCombo, link_1);

        // Items are set after the listeners, as for the microphone combo.
        deviceOutCombo.setItems(audioOut);
        deviceOutCombo.select(indexAudioOut);
        deviceOutCombo.setEnabled(TelephonyUIPlugin.getDefault().isEditable("deviceOut"));

        if (allowConfiguration == true) { 

            //deviceOut Callback when the combo is selected and save the preference
            deviceOutCombo.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(@SuppressWarnings("unused") SelectionEvent arg0) {
                    try {
                        plugin.stopAudioTest();
                        plugin.setSpeakerDevice(deviceOutCombo.getText());
                    } catch (TelephonyServiceException tse) {
                        tse.printStackTrace();
                    }
                    Preferences.setDeviceOut(deviceOutCombo.getText());
                }
            });
        }

        // The ring row and the microphone boost option exist only in non-configurable mode, where
        // changes wait for applySettings.
        if (allowConfiguration == false) {
            final Label ringingLabel = new Label(comp, SWT.NONE);
            ringingLabel.setText(Messages.ringing);
            GridData ringDeviceGd = new GridData();
            ringDeviceGd.horizontalAlignment = SWT.BEGINNING;
            ringDeviceGd.verticalAlignment = GridData.CENTER;
            ringingLabel.setLayoutData(ringDeviceGd);

            deviceRingCombo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER
                    | SWT.READ_ONLY);
            GridData comboRingGd = new GridData();
            comboRingGd.grabExcessHorizontalSpace = true;
            comboRingGd.horizontalAlignment = SWT.FILL;
            deviceRingCombo.setLayoutData(comboRingGd);

            indexAudioRing = 0;
            // check if pulse is being used then use sinks instead of what's in deviceOut
            if (OSUtils.isLinux() && pulseAudioCheckBox != null && pulseAudioCheckBox.getSelection()) {
                String[] pulseRandAudioOut = (String[]) null;
                List<PulseAudioDeviceInfo> sinks =  PulseAudioDeviceInfo.getSinks();
                if(sinks != null && sinks.size() > 0) {
                    // Slot 0 is reserved for the default entry and sinks fill slots 1 to n; for
                    // example, two sinks give [default, sinkA, sinkB].
                    pulseRandAudioOut = new String[sinks.size()+1];
                    int i = 1;
                    for(PulseAudioDeviceInfo deviceInfo : sinks)
                        pulseRandAudioOut[i++] = deviceInfo.getDisplayName();
                } else 
                    pulseRandAudioOut = new String[1];
                // The default entry is set in both branches, including when no sinks are found.
                pulseRandAudioOut[0] = Messages.default_device;
                deviceRingCombo.setItems(pulseRandAudioOut);
                // now select the saved ring device
                String deviceRing = Preferences.getDeviceRing();
                // A saved "pulse" maps to entry 0, because applySettings stores "pulse" when the
                // default entry is chosen under PulseAudio.
                if(deviceRing != null){
                    if(!deviceRing.equals(PULSE_DEVICE_NAME)){
                        // The search starts at 1 to skip the default entry, and it stays at 0 when
                        // no sink display name matches.
                        for (int ii = 1; ii < pulseRandAudioOut.length; ii++) {
                            if (pulseRandAudioOut[ii].trim().equals(Preferences.getDeviceRing().trim())) {
                                indexAudioRing = ii;
                                break;
                            }
                        }
                    } else // the pulse device is shown as the default entry
                        indexAudioRing = 0; 
                }
            } else {
                // Without PulseAudio the ringer is chosen from the same speaker list as audio out.
                if (Preferences.getDeviceRing() != null) {
                    for (int jj = 0; jj < audioOut.length; jj++) {
                        if (audioOut[jj].trim().equals(Preferences.getDeviceRing().trim())) {
                            indexAudioRing = jj;
                            break;
                        }
                    }
                }
                deviceRingCombo.setItems(audioOut);
            }

            HyperlinkLabel linkRing = new HyperlinkLabel(comp, SWT.NONE);
            final GridData gridLinkRing = new GridData();
            gridLinkRing.grabExcessHorizontalSpace = true;
            gridLinkRing.horizontalAlignment = SWT.FILL;
            linkRing.setLayoutData(gridLinkRing);

            createSelectionListeners(comp, deviceRingCombo, linkRing);

            // Selected after the items are set, so an index found in the sink list or speaker list
            // is valid for the combo.
            deviceRingCombo.select(indexAudioRing);
            deviceRingCombo.setEnabled(TelephonyUIPlugin.getDefault().isEditable("deviceRing"));

            // with pulse audio in use the input and output devices are not selectable
            if (OSUtils.isLinux() && pulseAudioCheckBox != null && pulseAudioCheckBox.getSelection()) {
                deviceInCombo.setEnabled(false);
                deviceOutCombo.setEnabled(false);
            }

            // Spans all three columns; FormLayout lets the label be placed independently of the
            // narrow checkbox.
            final Composite micBoostComposite = new Composite(comp, SWT.NONE);
            GridData micBoostCompgd = new GridData();
            micBoostCompgd.horizontalAlignment = SWT.BEGINNING;
            micBoostCompgd.horizontalSpan = 3;

            micBoostComposite.setLayoutData(micBoostCompgd);
            FormLayout formLayout = new FormLayout();
            micBoostComposite.setLayout(formLayout);

            // The checkbox is given a width of 16, so the separate label at labelMargin supplies
            // the visible text next to the box.
            micBoostCheckBox = new Button(micBoostComposite, SWT.CHECK);

            // construct and set the checkbox text
            StringBuilder sb = new StringBuilder();
            sb.append(Messages.disable_microphone_boost);
            sb.append(" ");
            sb.append(Messages.microphone_boost_note);
            String checkboxText = sb.toString();
            micBoostCheckBox.setText(checkboxText);
            micBoostCheckBox.setSelection(Preferences.isMicBoostDisabled());
            micBoostCheckBox.setEnabled(TelephonyUIPlugin.getDefault().isEditable("mic_boost_disabled"));

            final Label micBoostLabel = new Label(micBoostComposite, SWT.NONE);
            micBoostLabel.setText(Messages.disable_microphone_boost);
            micBoostLabel.setEnabled(TelephonyUIPlugin.getDefault().isEditable("mic_boost_disabled"));

            // We need to move the label's z-order for the listeners below.
            micBoostLabel.moveAbove(micBoostCheckBox);
            // Left offset of the label, in pixels, so it clears the 16-pixel checkbox; it is 20 in
            // high contrast mode.
            int labelMargin = 16;

            if (SwtUtils.usingHighContrast()) {
                // wider margin in high contrast mode
                labelMargin = 20;
            }

            FormData formData = new FormData();
            formData.width = 16;
            micBoostCheckBox.setLayoutData(formData);
            formData = new FormData();
            formData.left = new FormAttachment(0, labelMargin);
            formData.top = new FormAttachment(0,2); // so the focus rectangle is visible
            micBoostLabel.setLayoutData(formData);

            // Redraws on each focus change so the paint listener adds or removes the focus
            // rectangle around the label.
            micBoostCheckBox.addFocusListener(new FocusListener() {

                public void focusGained(@SuppressWarnings("unused") FocusEvent arg0) {
                    micBoostLabel.redraw();
                }

                public void focusLost(@SuppressWarnings("unused") FocusEvent arg0) {
                    micBoostLabel.redraw();
                }
            });
            // hack to modify paintControl event for checkbox label to allow drawing of focus 
            micBoostLabel.addPaintListener(new PaintListener() {

                public void paintControl(PaintEvent e) {
                    //	If the disable microphone boost check box currently has
                    //	input focus, redraw the label with an indication of focus
                    if (micBoostCheckBox.isFocusControl()) {
                        // The focus rectangle covers the label's whole current size.
                        e.gc.drawFocus(0, 0, micBoostLabel.getSize().x, micBoostLabel.getSize().y);
                    }
                }
            });

            micBoostLabel.addMouseListener(new MouseAdapter() {

                // Setting the selection from code does not notify checkbox selection listeners;
                // the value is only read later in applySettings.
                public void mouseDown(@SuppressWarnings("unused") MouseEvent arg0) {
                    //	When the disable microphone boost label is clicked, give the check box focus
                    //	and toggle the check box state
                    micBoostCheckBox.setFocus();
                    micBoostCheckBox.setSelection(!micBoostCheckBox.getSelection());
                }
            });

            // Note below the option, spanning all three columns.
            Label disableMicBoostNote = new Label(comp, SWT.WRAP);
            disableMicBoostNote.setText(Messages.microphone_boost_note);
            GridData noteGridData = new GridData();
            noteGridData.horizontalSpan = 3;
            disableMicBoostNote.setLayoutData(noteGridData);
        }

        // Off Linux, when either combo shows the operating system's default device entry, a link
        // to the system sound settings is added. The combo text is its selected item.
        if (!OSUtils.isLinux() && (deviceInCombo.getText().equals(Messages.windows_default_audio_device)
                || deviceOutCombo.getText().equals(Messages.windows_default_audio_device))) {
            createLink();
        }
        return comp;
    }

    /**
     * Apply the settings specified by the current state of the panel.
     *
     * @throws TelephonyServiceException 
     */
    public void applySettings() throws TelephonyServiceException {

        // Stops any audio test before devices or features change. Exceptions from here and from
        // setFeature reach the caller, not the catch below.
        plugin.stopAudioTest();

        // should we change the status of pulse audio?
        if(pulseAudioCheckBox != null && pulseAudioCheckBox.getSelection() != pulseAudioOriginalSelection) {
            boolean enable = pulseAudioCheckBox.getSelection();
            plugin.setFeature("oss", Boolean.toString(false)); // make sure oss is disabled
            plugin.setFeature("usePulseAudio", Boolean.toString(enable));
        }

        try {
            // False when the page has no PulseAudio checkbox.
            boolean isPulse = pulseAudioCheckBox != null && pulseAudioCheckBox.getSelection();
            if (deviceOutCombo != null) {
                // the ringing device chosen, or the saved one where the page has no ring list
                final String value = deviceRingCombo != null ? deviceRingCombo.getText() : Preferences.getDeviceRing();
                // Under PulseAudio only the ring device is passed, with null input and output. A
                // null value or the default entry becomes "pulse", which createContents later
                // shows as entry 0.
                if (isPulse){
                    String deviceId = null;
                    if(value == null || value.equals(Messages.default_device))
                        deviceId = PULSE_DEVICE_NAME; // set default pulse access device
                    else
                        deviceId = value;

                    // we'll save this under the pulse audio device for now
                    Preferences.setDeviceRing(deviceId);
                    TelephonyUIPlugin.getDefault().setAudioDevice(null, null, deviceId);
                } else { 
                    // Without PulseAudio all three devices are applied. The ring value may be the
                    // saved preference when the page has no ring combo.
                    TelephonyUIPlugin.getDefault().setAudioDevice(deviceInCombo.getText(), deviceOutCombo.getText(), value);                    
                    Preferences.setDeviceIn(deviceInCombo.getText());
                    Preferences.setDeviceOut(deviceOutCombo.getText());  
                    if (deviceRingCombo != null)
                        Preferences.setDeviceRing(deviceRingCombo.getText());
                }
            }

            // make sure this is valid
            if (micBoostCheckBox != null && !isPulse) {
                plugin.setMicrophoneBoostEnabled(!micBoostCheckBox.getSelection());
                Preferences.setDisableMicBoost(micBoostCheckBox.getSelection());
            }
        } catch (TelephonyServiceException cue) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogMessages.cannot_set_audio_device, cue);
            }
        }

        // Prompts for a restart when the controller reports that one is required.
        if (plugin.isFeatureEnabled("restartRequired")) {
            EclipseRestartUtil.displaySyncRestartUIPrompt();
        }

    }

    /**
     * Reset the panel and the backing store to initial value. E.g. this method
     * will be called when a user presses the restore default button.
     */
    public void setDefaultPrefs() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(LogMessages.SoundDevices_0);
        }
        // Resets only the widgets to their first entries; controller and preferences change only
        // when settings are applied or the panel closes.
        deviceInCombo.select(0);
        deviceOutCombo.select(0);
        if (deviceRingCombo != null)
            deviceRingCombo.select(0);
        if (micBoostCheckBox != null)
            micBoostCheckBox.setSelection(false);
        // Checking the box from code does not notify its listener, so the combo and restart button
        // enabled states are left as they were.
        if(OSUtils.isLinux() && TelephonyUIPlugin.getDefault().isAlsaAvailable() && pulseAudioCheckBox != null)
            pulseAudioCheckBox.setSelection(true); // default to pulse audio on Linux
     }

	public void init(IWorkbench workbench) {
	}

	/**
     * restart pulse audio
     */
    private void restartPulseAudio( ) {
        // Delegates to the plugin; the caller polls the running state afterwards.
        TelephonyUIPlugin.getDefault().restartPulseAudio();
    }
	
	/**
	 * Splits the "deviceIds" preference on commas and trims each token; for example, "abc, def"
	 * gives tags "abc" and "def".
	 */
	private void setDeviceTags() {

		// Read the tags and store them.
		StringTokenizer tok = new StringTokenizer(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getString("deviceIds"), ",");

		if (tok == null) {
			return;
		}
		while (tok.hasMoreTokens()) {
			tags.add(tok.nextToken().trim());
		}
	}
	
	/**** If the selected device contains one of the device tags from the "deviceIds"
	 * preference, show a link to the support page for that particular device ****/
    private void createSelectionListeners(final Composite parent,
            final Combo combo, final HyperlinkLabel link) {
        // Without tags, a link or a combo, no listener is added and the link cell stays as the
        // caller laid it out.
        if (tags.isEmpty() || link == null || combo == null) {
            return;
        }
        final GridData linkGD = new GridData();
        linkGD.horizontalAlignment = SWT.FILL;
        linkGD.grabExcessHorizontalSpace = true;
        link.setLayoutData(linkGD);

        combo.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(@SuppressWarnings("unused") SelectionEvent arg0) {               
            }

            // The first tag contained anywhere in the selected text wins. For example, tag "X1"
            // and selection "Headset X1 Pro" read the key deviceIdSupportLinkX1.
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent arg0) {
                boolean bFound = false;
                int ii = 0;
                while (ii < tags.size()) {
                    if (combo.getText().contains(tags.get(ii))) {
                        bFound = true;
                        break;
                    }
                    ii++;
                }
                if (bFound) {
                    String localUrl = TelephonyUIPlugin.getDefault()
                            .getPreferenceStore()
                            .getString(
                                    "deviceIdSupportLink"
                                            + tags.get(ii));

                    if (localUrl == null) {
                        return;
                    }

                    // Link text comes from a per-tag key, and the generic support text is used
                    // when that key is blank.
                    String linkText = TelephonyUIPlugin.getDefault()
                            .getPreferenceStore()
                            .getString("deviceIdSupportLinkText" + tags.get(ii));
                    if (linkText == null || linkText.length() == 0) {
                        linkText = Messages.support_link_text;
                    }

                    link.setTextAndUrl(linkText, localUrl);
                    link.setVisible(true);
                } else {
                    // A selection with no tag hides the link.
                    link.setVisible(false);
                }
            }
        });
    }
	
    /**
     * Adds a blue underlined link across all three columns at the end of the grid; it is called
     * only from createContents.
     */
    private void createLink()
    {
        final GridData linkGD = new GridData();
        linkGD.horizontalSpan = 3;
        linkGD.horizontalAlignment = SWT.BEGINNING;

        _link = new Hyperlink(comp, SWT.NONE);
        _link.setText(Messages.operating_system_devices_link);
        _link.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE)); 
        _link.setUnderlined(true);
        _link.setLayoutData(linkGD);
        
        _link.addHyperlinkListener(
            new IHyperlinkListener()
            {
                // Opens the system sound settings with a shell command on Windows or macOS; on
                // other platforms it does nothing. Failures are only printed.
                public void linkActivated(@SuppressWarnings("unused") HyperlinkEvent e)
                {
                    if (OSUtils.isWin32())
                    {
                        try
                        {
                            Runtime.getRuntime().exec("control mmsys.cpl sounds");
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                    }
                    
                    if (OSUtils.isMac())
                    {   
                        try
                        {
                            Runtime.getRuntime().exec("open /system/library/preferencepanes/sound.prefpane");
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                    }
                }

                public void linkEntered(@SuppressWarnings("unused") HyperlinkEvent e){           
                }

                public void linkExited(@SuppressWarnings("unused") HyperlinkEvent e) {
                   
                }
            }
            );
    }
    
 
	@SuppressWarnings("unused") // applies the selected devices when the panel is closed
    public void handleClose(){
		try {
    		plugin.stopAudioTest();
            plugin.setMicrophoneDevice(deviceInCombo.getText());
           plugin.stopAudioTest();
            plugin.setSpeakerDevice(deviceOutCombo.getText());
        } catch (TelephonyServiceException tse) {
            tse.printStackTrace();
        }
        // store the selected devices
        Preferences.setDeviceIn(deviceInCombo.getText());
        Preferences.setDeviceOut(deviceOutCombo.getText());
	}
    
}
