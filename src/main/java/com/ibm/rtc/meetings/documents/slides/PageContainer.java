/*
 * Thread-safe list of pages ordered by number, with the page shown and a presented flag; every
 * method locks the container. addPage keeps the order by inserting in place, lookups scan the
 * list, and dispose empties the list after disposing each page.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of slides in page order, and the one shown. Page numbers start at 1; 0 means no
 * page is shown.
 */
public class PageContainer {

	private final List<Page> pages = new ArrayList<Page>();
	private Page activePage;
	private boolean active;

	/** Adds the page in its place; a page of the same number is replaced. */
	public synchronized void addPage(Page page) {
		int i = 0;
		// Finds the first place whose number is not below the new one, e.g. numbers 1,3,4 and a
		// new 2 give index 1.
		while (i < pages.size() && pages.get(i).getPageNumber() < page.getPageNumber()) {
			i++;
		}
		// An equal number there is replaced, so numbers stay unique. The replaced page is not
		// disposed.
		if (i < pages.size() && pages.get(i).getPageNumber() == page.getPageNumber()) {
			pages.set(i, page);
		} else {
			pages.add(i, page);
		}
	}

	public synchronized int getPageCount() {
		return pages.size();
	}

	/** The page of that number, or null. */
	public synchronized Page getPage(int pageNumber) {
		for (Page page : pages) {
			if (page.getPageNumber() == pageNumber) {
				return page;
			}
		}
		return null;
	}

	public synchronized List<Page> getPageList() {
		// Returns a copy, so callers may iterate while pages are added.
		return new ArrayList<Page>(pages);
	}

	public synchronized void setActivePage(int pageNumber) {
		// An unknown number clears the shown page, so getActivePageNumber then gives 0.
		activePage = getPage(pageNumber);
	}

	public synchronized void setActivePage(Page page) {
		activePage = page;
	}

	public synchronized Page getActivePage() {
		return activePage;
	}

	public synchronized int getActivePageNumber() {
		return activePage == null ? 0 : activePage.getPageNumber();
	}

	public synchronized CacheImage getActivePageImage() {
		return activePage == null ? null : activePage.getPageImage();
	}

	/** The slides are presented or not; when they are first shown, page 1 is. */
	public synchronized void setActive(boolean active) {
		this.active = active;
		// The first page in number order is chosen only when no page is shown yet. Setting active
		// to false keeps the shown page.
		if (active && activePage == null && !pages.isEmpty()) {
			activePage = pages.get(0);
		}
	}

	public synchronized boolean isActive() {
		return active;
	}

	public synchronized void dispose() {
		for (Page page : pages) {
			page.dispose();
		}
		pages.clear();
		// Afterwards the container is empty and nothing is shown; the active flag keeps its value.
		activePage = null;
	}
}
