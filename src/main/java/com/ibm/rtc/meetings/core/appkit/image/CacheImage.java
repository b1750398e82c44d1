/*
 * Loads each image through getFile and getThumbnailFile, which subclasses can override to compute
 * the locations. A load that finds no file leaves the field null, so the next call tries again.
 * clearThumbnailImage frees only the thumbnail, which is reloaded on the next request, while
 * dispose frees both. All access is synchronized on the instance.
 */
package com.ibm.rtc.meetings.core.appkit.image;

import java.io.File;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * An image kept in a local file, and its thumbnail in another, each loaded when first asked for
 * and kept until cleared.
 */
public class CacheImage {

	private final File file;
	private final File thumbnailFile;
	private Image image;
	private Image thumbnail;

	public CacheImage(File file, File thumbnailFile) {
		this.file = file;
		this.thumbnailFile = thumbnailFile;
	}

	protected File getFile() {
		return file;
	}

	protected File getThumbnailFile() {
		return thumbnailFile;
	}

	/** The image (an SWT Image), or null while its file is not there. */
	public synchronized Object getImage() {
		// While the file is missing, every call tries the load again.
		if (image == null) {
			image = load(getFile());
		}
		return image;
	}

	/** The thumbnail (an SWT Image), or null while its file is not there. */
	public synchronized Object getImageThumbnail() {
		if (thumbnail == null) {
			thumbnail = load(getThumbnailFile());
		}
		return thumbnail;
	}

	public synchronized void clearThumbnailImage() {
		if (thumbnail != null) {
			// SWT images hold system resources until disposed; after this, the next
			// getImageThumbnail reads the file again.
			thumbnail.dispose();
			thumbnail = null;
		}
	}

	public synchronized void dispose() {
		clearThumbnailImage();
		if (image != null) {
			image.dispose();
			image = null;
		}
	}

	private static Image load(File file) {
		// The image is created on the default display; a file that exists but is not a readable
		// image makes the SWT constructor throw.
		return file != null && file.isFile() ? new Image(Display.getDefault(), file.getPath()) : null;
	}
}
