/*
 * Callback a thumbnail strip uses to pass on the page its user picked.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.documents.slides.Page;

/**
 * Told which page a thumbnail strip's user picked.
 */
public interface ThumbnailSelectionListener {

	public void pageSelected(Page page);
}
