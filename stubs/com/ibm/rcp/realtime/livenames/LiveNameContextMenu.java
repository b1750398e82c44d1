/* Stand-in for the client platform's live name context menu. */
package com.ibm.rcp.realtime.livenames;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;

public interface LiveNameContextMenu {

	/** Gives the control the live name menu for the persons the provider selects. */
	public IMenuManager registerContextMenu(Control control, ISelectionProvider provider);
}
