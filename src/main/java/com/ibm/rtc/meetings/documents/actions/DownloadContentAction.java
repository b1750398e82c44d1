/*
 * Offers an action that saves the current attachment to a file the user picks, and shows it only
 * when a server policy and a session permission allow. run opens a save dialog filled with the
 * attachment's file name, or its name when that is null, then schedules an ExportContentJob for
 * the chosen path. isVisible first calls refresh, which reads the policy once, the first time the
 * policy cache reports policies for the session's host and user.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.documents.slides.ui.ExportContentJob;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractContentAction;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class DownloadContentAction extends AbstractContentAction {

	/**
	 * Stays false until refresh has read the policy, so the action is hidden before policies are
	 * available.
	 */
	boolean isPolicyEnabled = false;
	private boolean isPolicyChecked = false;
	
	public DownloadContentAction() {
		setText(Messages.actions_download_label);
	}

	public void run() {
		FileDialog chooser = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
		chooser.setOverwrite(true);
		AttachmentContent content = (AttachmentContent)getContent();
		
		if(content.getFileName() != null) {
			chooser.setFileName(content.getFileName());
		} else {
			chooser.setFileName(content.getName());
		}
		String destinationPath = chooser.open();
		if (destinationPath != null) {
			// A path with no dot gets a png extension, so report becomes report.png, while
			// report.pdf is kept as is.
			if (destinationPath.lastIndexOf(".") == -1) {	
				destinationPath = destinationPath + "." + "png";
			}
			ExportContentJob job = new ExportContentJob(getContent(), new File(destinationPath));
			job.schedule();
		}
	}

	public void initialize(Session session, Content content)
	{
		super.initialize(session, content);
		refresh();
	}

	public void refresh()
	{
		if (!isPolicyChecked && PolicyCache.getPolicyCache().isPolicyAvailable(session.getHostURL(),session.getUserName())) {	
			isPolicyChecked = true;
			Policy p = PolicyCache.getPolicyCache().getPolicyById(session.getHostURL(), session.getUserName(), "ms.12");
			// Only an explicit "false" value disables the action; a missing policy or any other
			// value enables it.
			if (p != null && p.getValue().equals("false")) {
				isPolicyEnabled = false;
			} else {
				isPolicyEnabled = true;
			}
		}
	}

	public boolean isVisible() {
		refresh();
		boolean ret = false;
		if (!isPolicyEnabled)
			return ret;
		PermissionsController pc = (PermissionsController) getSession().getController("permissionsController");
		if (pc != null) {
			ret = pc.isPermissionAvailable("download"); 
		}
		return ret;
	}

	public boolean isBaseAction() {
		return true;
	}
}
