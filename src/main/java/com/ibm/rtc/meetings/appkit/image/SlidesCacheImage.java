/*
 * The base class is given null files and both getters are overridden, so each location is worked
 * out from the slides content when CacheImage first loads it.
 */
package com.ibm.rtc.meetings.appkit.image;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.slides.ThumbnailUtil;

import java.io.File;

/**
 * The image of one page of slides: "<page>.png" in the content's local page folder, and its
 * thumbnail "<page>.png" beside the content's downloaded thumbnail zip.
 */
public class SlidesCacheImage extends CacheImage {

	private final SlidesContent content;
	private final int pageNumber;

	public SlidesCacheImage(SlidesContent content, int pageNumber) {
		super(null, null);
		this.content = content;
		this.pageNumber = pageNumber;
	}

	protected File getFile() {
		File folder = content.getLocalPageImagePath();
		// A null folder gives a null file, which CacheImage turns into no image, and the load is
		// tried again on the next request.
		return folder == null ? null : new File(folder, pageNumber + ".png");
	}

	protected File getThumbnailFile() {
		// For page 3 this is "3.png" in the folder that holds the thumbnail zip.
		return new File(ThumbnailUtil.getThumbzipFile(content).getParentFile(), pageNumber + ".png");
	}
}
