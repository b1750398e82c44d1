/*
 * Builds the sound alerts panel: two check boxes, one for alerts in general and one for telephone
 * calls, then one grid row per call event, each made by the inner Alert class. Each Alert binds
 * its widgets to a getter and setter pair of Preferences through method references. It reads the
 * stored values when it is built and writes them back only from applySettings. applySettings
 * checks every typed path first and stores nothing if one names a missing file. setDefaultPrefs
 * only changes what is shown, and cancel stops any clip that is playing.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The sound alerts panel of the sound alerts page: whether alerts sound at all (for calls and
 * for telephone calls), and per call event whether it sounds and which sound file it plays, with
 * a button to choose the file and one to hear it. The values are stored only by applySettings.
 */
public class SoundAlerts {

	/** One call event: its switch (null when it has none), its file and its default sound. */
	private class Alert {
		/**
		 * Null for events without their own switch; setEnabled is then null too, and the row shows
		 * a plain label instead of a check box.
		 */
		final BooleanSupplier isEnabled;
		final Consumer<Boolean> setEnabled;
		final Supplier<String> getPath;
		final Consumer<String> setPath;
		final String defaultSound;
		/**
		 * Set only when isEnabled is not null, and every use of it checks isEnabled first.
		 */
		Button check;
		Text path;

		/**
		 * Adds exactly four widgets to _panel, which has a four-column grid, so each Alert fills
		 * one row: label or check box, path field, browse button and play button. Alert is an
		 * inner class that uses _panel, so the outer constructor must create _panel before adding
		 * any Alert.
		 */
		Alert(String label, BooleanSupplier isEnabled, Consumer<Boolean> setEnabled, Supplier<String> getPath,
				Consumer<String> setPath, String defaultSound) {
			this.isEnabled = isEnabled;
			this.setEnabled = setEnabled;
			this.getPath = getPath;
			this.setPath = setPath;
			this.defaultSound = defaultSound;
			if (isEnabled == null) {
				new Label(_panel, SWT.NONE).setText(label);
			} else {
				check = new Button(_panel, SWT.CHECK);
				check.setText(label);
			}
			path = new Text(_panel, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 220;
			path.setLayoutData(data);
			Button browse = new Button(_panel, SWT.PUSH);
			browse.setText(Messages.sound_browse);
			browse.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(_panel.getShell(), SWT.OPEN);
					dialog.setFilterExtensions(new String[] { "*.wav" }); //$NON-NLS-1$
					// Opens the dialog at the path currently typed. A cancelled dialog returns
					// null and leaves the field unchanged.
					dialog.setFileName(path.getText());
					String chosen = dialog.open();
					if (chosen != null) {
						path.setText(chosen);
					}
				}
			});
			Button play = new Button(_panel, SWT.PUSH);
			play.setText(Messages.sound_play);
			play.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Plays only a file that Preferences.isFileValid accepts, so an empty or wrong
					// path does nothing.
					if (Preferences.isFileValid(path.getText())) {
						TelephonyUIPlugin.getDefault().getAudioManager().play(path.getText(), false);
					}
				}
			});
			// Loads the stored values at once, so a freshly built row reflects the current
			// preferences.
			show();
		}

		void show() {
			if (isEnabled != null) {
				check.setSelection(isEnabled.getAsBoolean());
			}
			path.setText(getPath.get());
		}

		void showDefault() {
			if (isEnabled != null) {
				check.setSelection(true);
			}
			// Builds sounds/<defaultSound>.wav inside the plug-in using the platform's separator;
			// for example, hangup gives sounds/hangup.wav. A null result shows an empty field.
			String file = OSUtils.getFilePath(TelephonyUIPlugin.getDefault(), "sounds" + File.separator + defaultSound + ".wav"); //$NON-NLS-1$ //$NON-NLS-2$
			path.setText(file == null ? "" : file); //$NON-NLS-1$
		}

		void store() {
			if (isEnabled != null) {
				setEnabled.accept(check.getSelection());
			}
			// Stores the path trimmed, so surrounding spaces never reach the preferences; an empty
			// field stores an empty string.
			setPath.accept(path.getText().trim());
		}
	}

	private final SoundAlertsPreferencePage _page;
	private final Composite _panel;
	private final Button _enableAlerts;
	private final Button _enableTelephoneAlerts;
	/**
	 * The order in which alerts are added sets the row order on screen and the order in which
	 * applySettings checks and stores them.
	 */
	private final List<Alert> _alerts = new ArrayList<Alert>();

	public SoundAlerts(Composite parent, CallManager callManager, SoundAlertsPreferencePage page) throws TelephonyServiceException {
		_page = page;
		_enableAlerts = new Button(parent, SWT.CHECK);
		_enableAlerts.setText(Messages.sound_alerts_enable);
		_enableTelephoneAlerts = new Button(parent, SWT.CHECK);
		_enableTelephoneAlerts.setText(Messages.sound_alerts_enable_telephone);
		_panel = new Composite(parent, SWT.NONE);
		_panel.setLayout(new GridLayout(4, false));
		_panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		_alerts.add(new Alert(Messages.sound_incoming_call, Preferences::isIncomingCallSoundEnabled,
				Preferences::setIncomingCallSoundEnabled, Preferences::getSoundCalleeRing, Preferences::setSoundCalleeRing, "calleering")); //$NON-NLS-1$
		_alerts.add(new Alert(Messages.sound_calling, Preferences::isCallingSoundEnabled,
				Preferences::setCallingSoundEnabled, Preferences::getSoundCallerRing, Preferences::setSoundCallerRing, "callerring")); //$NON-NLS-1$
		_alerts.add(new Alert(Messages.sound_hang_up, Preferences::isHangUpSoundEnabled,
				Preferences::setHangUpSoundEnabled, Preferences::getSoundHangUp, Preferences::setSoundHangUp, "hangup")); //$NON-NLS-1$
		_alerts.add(new Alert(Messages.sound_pause, Preferences::isPauseResumeSoundEnabled,
				Preferences::setPauseResumeSoundEnabled, Preferences::getSoundPause, Preferences::setSoundPause, "hold")); //$NON-NLS-1$
		// Resume, busy and alert have no switch of their own, so they pass null for both switch
		// functions. Resume uses the same hold default sound as pause.
		_alerts.add(new Alert(Messages.sound_resume, null, null, Preferences::getSoundResume, Preferences::setSoundResume, "hold")); //$NON-NLS-1$
		_alerts.add(new Alert(Messages.sound_busy, null, null, Preferences::getSoundBusy, Preferences::setSoundBusy, "busy")); //$NON-NLS-1$
		_alerts.add(new Alert(Messages.sound_alert, null, null, Preferences::getSoundAlert, Preferences::setSoundAlert, "alert3")); //$NON-NLS-1$

		_enableAlerts.setSelection(Preferences.isEnableSoundAlerts());
		_enableTelephoneAlerts.setSelection(Preferences.isEnableTelephoneSoundAlerts());
	}

	/** Stores the shown values; false (and the page shows why) when a sound file does not exist. */
	public boolean applySettings() throws TelephonyServiceException {
		// Validates every row before storing anything, so one bad path leaves all preferences
		// untouched. The first bad row in list order is the one reported.
		for (Alert alert : _alerts) {
			String path = alert.path.getText().trim();
			// An empty or blank path is accepted without a file check; for example, three spaces
			// trim to length 0 and pass.
			if (path.length() > 0 && !Preferences.isFileValid(path)) {
				_page.setErrorMessage(NLS.bind(Messages.sound_file_invalid, path));
				return false;
			}
		}
		// Clears any message that an earlier failed apply left on the page.
		_page.setErrorMessage(null);
		Preferences.setEnableSoundAlerts(_enableAlerts.getSelection());
		Preferences.setEnableTelephoneSoundAlerts(_enableTelephoneAlerts.getSelection());
		for (Alert alert : _alerts) {
			alert.store();
		}
		return true;
	}

	/** Stops the sounds being heard; nothing was stored. */
	public void cancel() {
		TelephonyUIPlugin.getDefault().getAudioManager().closeAllClips();
	}

	/** Shows the default values (every alert on, the plug-in's sounds); stored on apply. */
	public void setDefaultPrefs() {
		_enableAlerts.setSelection(true);
		_enableTelephoneAlerts.setSelection(true);
		for (Alert alert : _alerts) {
			alert.showDefault();
		}
	}
}
