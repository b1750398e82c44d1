package com.ibm.rcp.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the rich client platform's shutdown notification: the listeners are told when the
 * workbench is about to shut down (once it runs; plug-ins register before that).
 */
public class PersonalityPlatform {
	private static final List<IShutdownListener> _listeners = new CopyOnWriteArrayList<IShutdownListener>();
	private static boolean _hooked;

	public static synchronized void addShutdownListener(IShutdownListener listener) {
		_listeners.add(listener);
		if (!_hooked) {
			_hooked = true;
			Thread t = new Thread(PersonalityPlatform::hookWorkbench, "PersonalityPlatform shutdown hook"); //$NON-NLS-1$
			t.setDaemon(true);
			t.start();
		}
	}
	public static void removeShutdownListener(IShutdownListener listener) {
		_listeners.remove(listener);
	}
	/** Tells the listeners; true unless one of them objects. */
	public static boolean fireShutdown() {
		boolean ok = true;
		for (IShutdownListener l : _listeners) {
			ok &= l.handleShutdown();
		}
		return ok;
	}
	private static void hookWorkbench() {
		try {
			for (int i = 0; i < 1200 && !PlatformUI.isWorkbenchRunning(); i++) {
				Thread.sleep(250);
			}
			if (PlatformUI.isWorkbenchRunning()) {
				PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
					public boolean preShutdown(IWorkbench workbench, boolean forced) {
						return fireShutdown() || forced;
					}
					public void postShutdown(IWorkbench workbench) {
					}
				});
			}
		} catch (Throwable t) {
			// no workbench in this process
		}
	}
}
