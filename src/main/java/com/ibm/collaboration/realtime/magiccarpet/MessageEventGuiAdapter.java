/*
 * MessageProcessor calls handleMessageEvent on its dispatcher thread. The adapter forwards each
 * event to guiHandleMessageEvent, normally queued on an SWT display so subclasses may touch
 * widgets, and registers its codes with the MessageProcessor singleton.
 */
package com.ibm.collaboration.realtime.magiccarpet;

import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A listener whose events are handled on the SWT UI thread. Subclasses register their codes in
 * registerEvents, which init calls once the subclass is fully built.
 */
public abstract class MessageEventGuiAdapter extends MessageEventAdapter {

	/**
	 * The display of the thread that created this adapter, if any.
	 */
	private final Display display = Display.getCurrent();

	/**
	 * Registers the events of this adapter.
	 */
	public void init() {
		registerEvents();
	}

	/**
	 * The base class has no events of its own.
	 */
	protected void registerEvents() {
	}

	protected void registerEventListener(MessageEventCode code) {
		MessageProcessor.getInstance().registerEventListener(code, this);
	}

	/**
	 * Hands the event to guiHandleMessageEvent on the UI thread, or on the calling thread when
	 * there is no display.
	 */
	public boolean handleMessageEvent(final MessageEvent event) {
		Display d = display;
		if (d == null && PlatformUI.isWorkbenchRunning()) {
			d = PlatformUI.getWorkbench().getDisplay();
		}
		// With no display, or a disposed one, the handler runs directly on the dispatcher thread,
		// so subclasses cannot assume the UI thread there.
		if (d == null || d.isDisposed()) {
			guiHandleMessageEvent(event);
		} else {
			// asyncExec queues the call and returns at once, so the dispatcher moves on before the
			// handler runs, and exceptions the handler throws never reach MessageProcessor.
			d.asyncExec(new Runnable() {
				public void run() {
					guiHandleMessageEvent(event);
				}
			});
		}
		// Always true, even though the handler may not have run yet.
		return true;
	}

	public abstract void guiHandleMessageEvent(MessageEvent event);
}
