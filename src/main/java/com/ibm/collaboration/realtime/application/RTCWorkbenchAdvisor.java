/*
 * Configures the single workbench window and ties the client's startup and shutdown to it.
 * createWorkbenchWindowAdvisor gives each window its title, hides the perspective bar and fills a
 * File menu through the nested action bar advisor. postStartup runs once the window exists, so the
 * tray can attach to its shell; the event handler and the initialize command start next, and
 * sign-in runs in a background job so the UI thread is not blocked. preShutdown signs communities
 * out and waits for them, bounded by a timeout, before it lets the workbench close.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.application.strings.LogMessages;
import com.ibm.collaboration.realtime.application.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.StandardMessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The workbench advisor of the client: one window whose File menu holds the workbench
 * preferences and exit. After startup it sets up the tray, the event handler and the
 * preference filters, posts the initialize command and signs in to the default community.
 * Before the workbench closes it signs its communities out.
 */
public class RTCWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final Logger logger = Logger.getLogger(RTCWorkbenchAdvisor.class.getPackage().getName());

	public String getInitialWindowPerspectiveId() {
		return RTCPerspective.ID;
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBars) {
				return new RTCActionBarAdvisor(actionBars);
			}

			public void preWindowOpen() {
				getWindowConfigurer().setTitle(Messages.ibmLotusSametimeConnect);
				getWindowConfigurer().setShowPerspectiveBar(false);
			}
		};
	}

	public void postStartup() {
		// pages that a host product provides when the client runs inside it
		if (!RTCAppUtils.isStandalone()) {
			RTCAppUtils.filterPreferencePages();
		}
		IWorkbenchWindow window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
		// The tray manager registers itself statically, so this advisor keeps no reference to it;
		// a null shell is passed when no window is active.
		new RTCMenuManager(window != null ? window.getShell() : null);
		new RTCEventHandler().init();
		if (logger.isLoggable(Level.INFO)) {
			logger.info(LogMessages.RTCApplication_58);
		}
		MessageProcessor.getInstance().postMessageEvent(new MessageEvent(StandardMessageEventConstants.InitializeCommand));
		// Sign-in runs as a background Job so it does not hold up the UI thread that called
		// postStartup; the job always reports OK, whatever the sign-in does.
		new Job(LogMessages.RTCApplication_59) {
			protected IStatus run(IProgressMonitor monitor) {
				CommunityUtil.loginDefaultCommunity();
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** Signs out every signed-in community and waits (10 s at most) until their logout handlers have run. */
	public boolean preShutdown() {
		// Only communities signed in right now are counted, so the latch's count matches the
		// logout events expected; with none signed in the count is zero and await returns at once.
		List<CommunityInternal> signedIn = new ArrayList<CommunityInternal>();
		for (Object community : CommunityUtil.getAllCommunities()) {
			if (((CommunityInternal) community).isLoggedIn()) {
				signedIn.add((CommunityInternal) community);
			}
		}
		final CountDownLatch loggedOut = new CountDownLatch(signedIn.size());
		// One listener serves every community; each login event of type 2 takes one off the count.
		CommunityListenerAdapter listener = new CommunityListenerAdapter() {
			public void handleCommunityLoginEvent(CommunityLoginEvent event) {
				if (event.getType() == 2) {
					loggedOut.countDown();
				}
			}
		};
		for (CommunityInternal community : signedIn) {
			// The listener is added before logout is called, so an event fired during logout is
			// not missed.
			community.addListener(listener);
			community.logout();
		}
		try {
			// Waits up to 10 seconds; the result is ignored, so shutdown goes on even if some
			// communities never report back.
			loggedOut.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		for (CommunityInternal community : signedIn) {
			// Listeners are removed whether or not every logout arrived, so a late event no longer
			// reaches the latch.
			community.removeListener(listener);
		}
		// Always returns true, so the workbench goes on closing.
		return true;
	}

	private static class RTCActionBarAdvisor extends ActionBarAdvisor {

		private IWorkbenchWindow window;

		RTCActionBarAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
			window = configurer.getWindowConfigurer().getWindow();
		}

		protected void fillMenuBar(IMenuManager menuBar) {
			// The menu id "file" is the path under which contributions can add to this menu.
			MenuManager file = new MenuManager(Messages.fileMenu, "file");
			file.add(register(ActionFactory.PREFERENCES.create(window)));
			file.add(register(ActionFactory.QUIT.create(window)));
			menuBar.add(file);
			// The additions marker after File lets plug-ins put their own menus on the bar.
			menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		}

		/**
		 * Registering hands the action to the advisor, which disposes it with the window and binds
		 * its key shortcut; returning it lets registration happen inline with add.
		 */
		private org.eclipse.jface.action.IAction register(ActionFactory.IWorkbenchAction action) {
			super.register(action);
			return action;
		}
	}
}
