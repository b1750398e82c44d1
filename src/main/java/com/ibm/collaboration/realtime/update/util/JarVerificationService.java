/*
 * Answers Eclipse Update's jar verification prompts without showing any dialog, mapping each
 * verification code to a fixed choice.
 */
package com.ibm.collaboration.realtime.update.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.IVerificationResult;

/**
 *
 * A service to handle RCP plugin validation during update
 *
 */
@SuppressWarnings("restriction")
public class JarVerificationService implements IVerificationListener {
	// The current shell at the time of construction
	private Shell shell;
	private static final int lastVerifyCode = -1;
	/**
	 * Maps a feature-and-entry key to that entry's last-modified time, as recorded by see.
	 */
	private final Map/*<String,Long>*/processed = new HashMap();

	public JarVerificationService() {this(null);}
	public JarVerificationService(Shell shell) {
		this.shell = shell;
		// Without a given shell, the active shell of the default display is fetched on the UI
		// thread via syncExec, and it stays null if no shell is active.
		if (this.shell==null) {
			final Display disp = Display.getDefault();
			if (disp==null) this.shell=new Shell(new Display()); else
			disp.syncExec(new Runnable(){public void run(){JarVerificationService.this.shell=disp.getActiveShell();}});
		}
	}

	/*
	 * Returns the verification code without opening a wizard.
	 */
	private int openWizard(IVerificationResult result) {
		return choiceFor(result);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.update.core.IVerificationListener#prompt(org.eclipse.update.core.IVerificationResult)
	 */
	public int prompt(IVerificationResult result) {
		return choiceFor(result);
	}

	/**
	 * Corrupted entries and cancelled verification abort, an unknown error reports an error, and
	 * every other code installs with permanent trust.
	 */
	private static int choiceFor(IVerificationResult result) {
		switch (result.getVerificationCode()) {
		case IVerificationResult.TYPE_ENTRY_CORRUPTED:
		case IVerificationResult.VERIFICATION_CANCELLED:
			return CHOICE_ABORT;
		case IVerificationResult.UNKNOWN_ERROR:
			return CHOICE_ERROR;
		default:
			return CHOICE_INSTALL_TRUST_ALWAYS;
		}
	}

	//Detect a repetitive verification attempt
	private boolean see(IVerificationResult result) {
		// An entry of the same feature seen again with an unchanged last-modified time returns
		// true; a new time is stored and false is returned.
		String k =result.getFeature().getVersionedIdentifier().toString()+"/"+result.getContentReference().getIdentifier();
		Long v = new Long(result.getContentReference().getLastModified());
		if (v.equals(processed.get(k))) return true;
		processed.put(k,v);
		return false;
	}

}
