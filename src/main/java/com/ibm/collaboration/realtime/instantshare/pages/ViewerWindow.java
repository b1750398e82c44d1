/*
 * Opens a viewer's window on a share. A shell holds a scrolling composite with a SharingCanvas,
 * and the canvas is wired both ways to a new Viewer85 that pushes screen data into it. The viewer
 * lives exactly as long as the shell, because the shell's dispose listener destroys it.
 */
package com.ibm.collaboration.realtime.instantshare.pages;

import com.ibm.collaboration.realtime.appshare.AppshareFactory;
import com.ibm.collaboration.realtime.appshare85tk.Viewer85;
import com.ibm.collaboration.realtime.instantshare.strings.Messages;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A viewer's window on a share: the SharingCanvas fed by a viewer connected to the host.
 */
public class ViewerWindow {
	private final Shell shell;
	private final SharingCanvas canvas;
	private final Viewer85 viewer;

	/** meeting is the share's meeting, hostAddress the host's "host:port". */
	public ViewerWindow(Display display, Object meeting, String hostAddress) throws IOException {
		shell = new Shell(display);
		shell.setText(Messages.viewerwindow_title);
		shell.setLayout(new FillLayout());
		Composite scroller = new Composite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		scroller.setLayout(new FillLayout());
		canvas = new SharingCanvas(scroller);
		// The cast throws ClassCastException if the factory yields a viewer of another type.
		viewer = (Viewer85) AppshareFactory.createViewer();
		viewer.addViewerDataListener(canvas);
		canvas.setViewer(viewer);
		// Registered before init, so every way the shell is disposed, including the failure path
		// below, destroys the viewer.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				viewer.destroy();
			}
		});
		shell.setSize(820, 560);
		shell.open();
		// The shell is already open when the viewer connects. On IOException the shell is
		// disposed, which also destroys the viewer, and the exception goes on to the caller, so no
		// half-built window remains.
		try {
			viewer.init(new Object[] { meeting, hostAddress });
		} catch (IOException e) {
			shell.dispose();
			throw e;
		}
	}

	public Shell getShell() {
		return shell;
	}

	public SharingCanvas getCanvas() {
		return canvas;
	}
}
