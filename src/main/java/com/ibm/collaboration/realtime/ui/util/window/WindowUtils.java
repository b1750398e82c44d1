/*
 * Wraps one shell for attention and stacking requests, and instances come from createInstance.
 * notifyUser has no effect, and both on-top methods ignore false and only raise the shell in the
 * z-order with moveAbove(null). Restoring a minimized shell just clears its minimized state.
 */
package com.ibm.collaboration.realtime.ui.util.window;

import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the native window utilities (task bar flashing, on top without activating): SWT
 * offers no flashing and no on-top switch after a shell is made, so the notice does nothing and
 * raising is SWT's own moveAbove, which does not activate the shell.
 */
public class WindowUtils {

	private final Shell _shell;

	protected WindowUtils(Shell shell) {
		_shell = shell;
	}

	public static WindowUtils createInstance(Shell shell) {
		return new WindowUtils(shell);
	}

	/** Starts or stops drawing the user's attention to the window. */
	public void notifyUser(boolean notify) {
	}

	/** Keeps the window above the others, as far as this platform lets it. */
	public void setOnTop(boolean onTop) {
		// Disposal is checked first because SWT throws when a disposed widget is used.
		if (onTop && !_shell.isDisposed()) {
			_shell.moveAbove(null);
		}
	}

	/** Raises the window (true) without taking the focus from the active one. */
	public void setOnTopWOActivating(boolean onTop) {
		if (onTop && !_shell.isDisposed()) {
			_shell.moveAbove(null);
		}
	}

	/** Restores a minimized window without activating it. */
	public void restoreWhenMinimizedWOActivating() {
		if (!_shell.isDisposed() && _shell.getMinimized()) {
			_shell.setMinimized(false);
		}
	}
}
