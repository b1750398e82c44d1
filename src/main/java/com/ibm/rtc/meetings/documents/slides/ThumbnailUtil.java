/*
 * Maps a slides content to a thumbnails.zip path on local disk, with one folder per server, room
 * and document.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.documents.DocumentActivator;

import java.io.File;

/**
 * Where the thumbnails of slides are kept on this computer.
 */
public class ThumbnailUtil {

	/**
	 * "thumbnails/<host>_<port>/<room>/<id>/thumbnails.zip" under the documents plug-in's state
	 * folder (outside the platform, the temporary folder); its folder is made if missing.
	 */
	public static File getThumbzipFile(SlidesContent content) {
		File root = DocumentActivator.getDefault() != null ? DocumentActivator.getDefault().getStateLocation().toFile()
				: new File(System.getProperty("java.io.tmpdir"), DocumentActivator.PLUGIN_ID);
		String host = content.getAttachmentController().getSession().getHostURL().replaceFirst("^\\w+://", "");
		String room = content.getAttachmentController().getSession().getRoomName();
		File folder = new File(root, "thumbnails/" + safe(host) + "/" + safe(room) + "/" + safe(content.getId()));
		folder.mkdirs();
		return new File(folder, "thumbnails.zip");
	}

	private static String safe(String name) {
		// Every character other than letters, digits, '_', '.' and '-' becomes '_', so "a/b" gives
		// "a_b" and a name cannot add folders.
		return name.replaceAll("[^\\w.-]", "_");
	}
}
