/*
 * Hosts an ExtAlertMeWhenPref inside a dialog: the pref supplies the title and builds the controls
 * in the dialog area, and OK stores its values before the dialog closes.
 */
package com.ibm.collaboration.realtime.persistentchat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The "Alert me when" dialog: the chat room alert settings; OK saves them.
 */
public class DlgAlertMeWhen extends Dialog {

	private final ExtAlertMeWhenPref pref = new ExtAlertMeWhenPref();

	public DlgAlertMeWhen(Shell parent) {
		super(parent);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(pref.getLabel());
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		pref.createContents(area);
		return area;
	}

	protected void okPressed() {
		// The values are saved and the plug-in preferences written before super.okPressed closes
		// the dialog.
		pref.saveValues();
		ExtPersistentChatPlugin.getDefault().savePluginPreferences();
		super.okPressed();
	}
}
