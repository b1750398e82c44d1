/*
 * Gives the layout that the workbench window opens with, under ID, which the workbench advisor
 * names as the initial perspective; its only change is to hide the editor area.
 */
package com.ibm.collaboration.realtime.application;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The client window's one perspective: a page without an editor area, where the plug-ins' action
 * sets show.
 */
public class RTCPerspective implements IPerspectiveFactory {

	public static final String ID = "com.ibm.collaboration.realtime.application.perspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
