/*
 * Wraps workbench queries and keeps a registry of preference page ids to hide.
 * filterPreferencePage records an id and removes the page from the preference manager at once if
 * the workbench runs. Otherwise earlyStartup removes the pending pages later, on the UI thread.
 * Each removed node is kept with its parent, so unfilterPreferencePage can put it back where it
 * was.
 */
package com.ibm.collaboration.realtime.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The client's view of the workbench it runs in. Preference pages can be filtered before the
 * workbench runs (plug-ins do it when they start); such filters take effect at the workbench's
 * early startup, which the ui plug-in declares.
 */
public class WorkbenchAdapter implements IStartup {

	/** Application id of the client's own application (see the application plug-in). */
	private static final String APPLICATION_ID = "com.ibm.collaboration.realtime.application.RTCApplication";

	private static WorkbenchAdapter instance = new WorkbenchAdapter();

	/** Filtered page id to the removed node, or to null while the page is not removed yet. */
	private final Map<String, IPreferenceNode[]> filtered = new HashMap<String, IPreferenceNode[]>();

	public static WorkbenchAdapter getInstance() {
		return instance;
	}

	public static boolean isRunning() {
		return PlatformUI.isWorkbenchRunning();
	}

	/**
	 * True when the client runs as its own application rather than inside another one's workbench.
	 */
	public static boolean isStandalone() {
		// Compares against the launched application id in the eclipse.application system property.
		return APPLICATION_ID.equals(System.getProperty("eclipse.application"));
	}

	/**
	 * Opens the workbench preferences on the given page; the data is handed to the page.
	 */
	public static void showPreferences(String pageId, Object data) {
		// Must run on the UI thread, as SWT requires for getActiveShell and for the dialog. A null
		// id list shows all pages.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(),
				pageId, null, data);
		dialog.open();
	}

	public static void showPreferences(String pageId) {
		showPreferences(pageId, null);
	}

	public synchronized void filterPreferencePage(String id) {
		// Keeps an existing entry, so an already removed node is not overwritten with null and
		// lost for unfiltering.
		if (!filtered.containsKey(id)) {
			filtered.put(id, null);
		}
		if (isRunning()) {
			removeFilteredPages();
		}
	}

	public synchronized void unfilterPreferencePage(String id) {
		IPreferenceNode[] removed = filtered.remove(id);
		if (removed != null) {
			// A null parent means the page sat at the root, so it goes back through the manager.
			if (removed[0] == null) {
				PlatformUI.getWorkbench().getPreferenceManager().addToRoot(removed[1]);
			} else {
				removed[0].add(removed[1]);
			}
		}
	}

	public synchronized boolean isPreferencePageFiltered(String id) {
		return filtered.containsKey(id);
	}

	/**
	 * Run on an instance the workbench makes itself, so it works on the shared one.
	 */
	public void earlyStartup() {
		// The workbench calls earlyStartup off the UI thread, so the preference tree is changed
		// from a task posted to the display.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				getInstance().removeFilteredPages();
			}
		});
	}

	private synchronized void removeFilteredPages() {
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		for (Iterator<Map.Entry<String, IPreferenceNode[]>> it = filtered.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, IPreferenceNode[]> entry = it.next();
			// Only pending entries are looked up. A page that is not found stays null and is tried
			// again on the next call.
			if (entry.getValue() == null) {
				IPreferenceNode[] found = find(null, manager.getRootSubNodes(), entry.getKey());
				if (found != null) {
					if (found[0] == null) {
						manager.remove(found[1]);
					} else {
						found[0].remove(found[1]);
					}
					entry.setValue(found);
				}
			}
		}
	}

	/** Returns {parent (null at the root), node} for the page id, searching depth-first. */
	private static IPreferenceNode[] find(IPreferenceNode parent, IPreferenceNode[] nodes, String id) {
		for (int i = 0; i < nodes.length; i++) {
			// Checks each node before its subtree, and a whole subtree before the next sibling. So
			// an id under the first node is found before the same id on a later sibling.
			if (nodes[i].getId().equals(id)) {
				return new IPreferenceNode[] { parent, nodes[i] };
			}
			IPreferenceNode[] found = find(nodes[i], nodes[i].getSubNodes(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
