/*
 * Builds a check-box panel for one window kind's alert settings and moves the values between the
 * controls, the protected fields and the ui plug-in's preference store. createContents loads the
 * stored window settings, creates the controls and shows the fields. saveValues reads the controls
 * back when they exist and writes all four keys, and resetDefaults restores the two window
 * settings from the store's defaults. Subclasses supply the key prefix, label and page, and set
 * the two sound fields themselves. The show flags must be set before createContents, because they
 * only decide which buttons get created.
 */
package com.ibm.collaboration.realtime.alertmanager;

import com.ibm.collaboration.realtime.ui.UiPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The alert settings of one kind of window (play a sound and which, bring the window to front,
 * flash it), kept in the ui plug-in's preferences under "<alert settings key>.<setting>".
 */
public abstract class NotifyWindowPreference {

	protected boolean playSoundValue;
	protected String soundFileValue = "";
	protected boolean bringWindowFrontValue;
	protected boolean flashWindowValue;

	private boolean showBringWindowFront = true;
	private boolean showFlashWindow = true;
	/**
	 * These are null until createContents runs, and bringWindowFront and flashWindow stay null
	 * when their show flag was false; the show and save paths test for that.
	 */
	private Button playSound, bringWindowFront, flashWindow;
	private Text soundFile;

	public abstract String getLabel();

	public abstract PreferencePage getPrefPage();

	public abstract void setPrefPage(PreferencePage page);

	public abstract boolean isVisible();

	protected abstract String getAlertSettingsKey();

	public void setShowBringWindowFront(boolean show) {
		showBringWindowFront = show;
	}

	public void setShowFlashWindow(boolean show) {
		showFlashWindow = show;
	}

	private static Preferences store() {
		return UiPlugin.getDefault().getPluginPreferences();
	}

	/** Takes the saved window settings; the sound settings are the subclass's to set. */
	protected void initializeValues() {
		String key = getAlertSettingsKey();
		// With key "chat" this reads chat.bringToFront and chat.flash, and gets the store's
		// default when a key is unset.
		bringWindowFrontValue = store().getBoolean(key + ".bringToFront");
		flashWindowValue = store().getBoolean(key + ".flash");
	}

	/** Builds the controls inside the parent and shows the current values. */
	public Control createContents(Composite parent) {
		initializeValues();
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		createNotificationControls(composite);
		showValues();
		return composite;
	}

	protected void createNotificationControls(Composite parent) {
		playSound = new Button(parent, SWT.CHECK);
		playSound.setText("Play a sound");
		soundFile = new Text(parent, SWT.BORDER);
		soundFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (showBringWindowFront) {
			bringWindowFront = new Button(parent, SWT.CHECK);
			bringWindowFront.setText("Bring the window to the front");
		}
		if (showFlashWindow) {
			flashWindow = new Button(parent, SWT.CHECK);
			flashWindow.setText("Flash the window");
		}
	}

	private void showValues() {
		// Testing playSound covers a panel that was never built or is already disposed; soundFile
		// is created with it and needs no separate test.
		if (playSound != null && !playSound.isDisposed()) {
			playSound.setSelection(playSoundValue);
			soundFile.setText(soundFileValue == null ? "" : soundFileValue);
			if (bringWindowFront != null) {
				bringWindowFront.setSelection(bringWindowFrontValue);
			}
			if (flashWindow != null) {
				flashWindow.setSelection(flashWindowValue);
			}
		}
	}

	/** Takes the values from the controls, if shown, and saves them under the alert settings key. */
	public void saveValues() {
		// Without live controls the fields are saved as they stand, so a save after the page is
		// disposed still writes the last values.
		if (playSound != null && !playSound.isDisposed()) {
			playSoundValue = playSound.getSelection();
			soundFileValue = soundFile.getText();
			// A hidden option is saved as false, not as the value that was loaded for it.
			bringWindowFrontValue = bringWindowFront != null && bringWindowFront.getSelection();
			flashWindowValue = flashWindow != null && flashWindow.getSelection();
		}
		String key = getAlertSettingsKey();
		store().setValue(key + ".playSound", playSoundValue);
		store().setValue(key + ".soundFile", soundFileValue == null ? "" : soundFileValue);
		store().setValue(key + ".bringToFront", bringWindowFrontValue);
		store().setValue(key + ".flash", flashWindowValue);
	}

	/** Resets the window settings and shows them with the sound values the subclass reset. */
	public boolean resetDefaults() {
		bringWindowFrontValue = store().getDefaultBoolean(getAlertSettingsKey() + ".bringToFront");
		flashWindowValue = store().getDefaultBoolean(getAlertSettingsKey() + ".flash");
		// Only the two window settings change here; the sound fields show whatever the subclass
		// put in them before calling this.
		showValues();
		return true;
	}
}
