/*
 * Eclipse job, named after the content, that saves the content to a chosen file by calling its
 * export on a background thread.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.content.Content;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Saves a content item to a file in the background.
 */
public class ExportContentJob extends Job {

	private final Content content;
	private final File destination;

	public ExportContentJob(Content content, File destination) {
		super(content.getName());
		this.content = content;
		this.destination = destination;
	}

	protected IStatus run(IProgressMonitor monitor) {
		// The job returns OK whatever export does, so its status says nothing about whether the
		// file was written.
		content.export(destination, null);
		return Status.OK_STATUS;
	}
}
