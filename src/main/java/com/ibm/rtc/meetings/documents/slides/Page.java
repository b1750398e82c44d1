/*
 * Immutable pair of a page number and its CacheImage; dispose passes on to the image.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;

/**
 * One page of slides, numbered from 1, and its image.
 */
public class Page {

	private final int pageNumber;
	private final CacheImage pageImage;

	public Page(int pageNumber, CacheImage pageImage) {
		this.pageNumber = pageNumber;
		this.pageImage = pageImage;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public CacheImage getPageImage() {
		return pageImage;
	}

	/**
	 * The page's image is disposed with it, so the page's image must not be used afterwards.
	 */
	public void dispose() {
		pageImage.dispose();
	}
}
