/*
 * Each callback gets the toolkit AttributeEvent for one server attribute that changed or was
 * removed.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.lotus.sametime.awareness.AttributeEvent;

/**
 * Receives the attribute events of the signed-in server, passed on by ServerWatcher.
 */
public interface STServerListener {

	public void attrChanged(AttributeEvent e);

	public void attrRemoved(AttributeEvent e);
}
