/*
 * A content item standing for the saving of another item's file; it copies that item's name and
 * url and has the type "Download". export fetches a url through the session's HttpClientManager
 * and streams a 200 answer into the destination file. It then asks to leave the contents and posts
 * its outcome.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A file of a content item being saved: it stays in the room's contents while it downloads, then
 * tells the session's center "DownloadComplete" or "DownloadFailed" with itself as data.
 */
public class Download extends Content {

	private static final Logger logger = Logger.getLogger(Download.class.getName());

	private final Content content;
	private final Session session;
	private File destination;

	public Download(String id, Content content, Session session) {
		init(id, content.getName(), content.getUrl());
		setType("Download");
		this.content = content;
		this.session = session;
	}

	public Content getContent() {
		return content;
	}

	public File getDestination() {
		return destination;
	}

	/** Gets the url with the session's server client and writes the answer to the file. */
	public void export(File destination, String url) {
		this.destination = destination;
		// A one-element array lets the callback record success, because a lambda can only capture
		// effectively final locals.
		final boolean[] saved = new boolean[1];
		GetMethod get = new GetMethod(url);
		session.getHttpClientManager().execMethod(get, (status, method) -> {
			// Any status other than 200 writes no file and leaves saved false, so the notice is
			// DownloadFailed.
			if (status != HttpStatus.SC_OK) {
				return;
			}
			// Both streams close whether or not the copy succeeds. If the copy fails, the partly
			// written file is deleted and saved stays false.
			try (InputStream in = method.getResponseBodyAsStream(); OutputStream out = new FileOutputStream(destination)) {
				in.transferTo(out);
				saved[0] = true;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Download of " + url + " failed", e);
				destination.delete();
			}
		});
		// The item leaves the contents before the notice is sent, for success and failure alike.
		removeRequest();
		session.getNotificationCenter().notify(this, saved[0] ? "DownloadComplete" : "DownloadFailed", this);
	}
}
