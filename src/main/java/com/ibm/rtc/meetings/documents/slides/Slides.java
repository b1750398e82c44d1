/*
 * The operations a slides view needs from a document: page lookup by number, the shown page and
 * its image, page change requests, and a cancelled flag for its conversion.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;

/**
 * A document shown page by page in a meeting room.
 */
public interface Slides {

	public int getPageCount();

	public Page getPage(int pageNumber);

	public int getActivePageNumber();

	public void requestPageChange(int pageNumber);

	public CacheImage getActivePageImage();

	public void setConversionCancelled(boolean cancelled);

	public boolean isConversionCancelled();
}
