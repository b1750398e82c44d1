/*
 * Keeps the session's contents in step with the room's "docMap". update() turns each added entry
 * into a SlidesContent whose pages get SlidesCacheImage images, and asks the content of a removed
 * entry to leave. Page images are fetched by posting commands to the command dispatcher, so the
 * calling thread never calls getImage itself. preloadImages covers the active page and the next
 * one, and preloadAllImages covers every page. requestPageChange sets the active page, preloads,
 * and then notifies the session's center.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.appkit.image.SlidesCacheImage;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.UpdateAdapter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files shared in a meeting room: each entry of the room's "docMap" ({id, name, url, pages})
 * becomes slides content of the session, and leaves it when the entry is removed. Page images are
 * loaded on the command dispatcher.
 */
public class AttachmentController extends UpdateAdapter {

	public static final String DOC_MAP = "docMap";

	private static final Logger logger = Logger.getLogger(AttachmentController.class.getName());

	private final Session session;
	private final CommandDispatcher commandDispatcher;

	public AttachmentController(Session session, CommandDispatcher commandDispatcher) {
		super(session.getRoomName(), session.getRtcController());
		this.session = session;
		this.commandDispatcher = commandDispatcher;
	}

	public Session getSession() {
		return session;
	}

	public CommandDispatcher getCommandDispatcher() {
		return commandDispatcher;
	}

	/**
	 * Only operations on DOC_MAP are read, in the update's order. An add whose key already has
	 * content leaves that content as is, so a repeated add of the same id neither replaces nor
	 * duplicates it.
	 */
	public void update(Update update) {
		for (Iterator it = update.getOperationsForContainer(DOC_MAP).iterator(); it.hasNext();) {
			OperationMemento op = (OperationMemento) it.next();
			Content old = session.getContentController().getContent(op.getKey());
			// A remove with no content for its key is ignored. Otherwise the content is asked to
			// leave through removeRequest rather than being dropped here.
			if ("remove".equals(op.getOperationName())) {
				if (old != null) {
					old.removeRequest();
				}
			} else if (old == null) {
				// A value that is not a JSON object, or a field of the wrong type, throws into the
				// catch below, so one bad entry is logged and the rest of the update still
				// applies.
				try {
					JSONObject doc = JSONObject.parse(op.getValue());
					SlidesContent content = new SlidesContent();
					content.init(op.getKey(), session.getHostURL() + doc.get("url"), (String) doc.get("name"), this);
					Number pages = (Number) doc.get("pages");
					// Pages are numbered from 1 up to "pages". A missing count adds none, and 3
					// adds pages 1, 2 and 3, each image tied to this content and its number.
					for (int i = 1; pages != null && i <= pages.intValue(); i++) {
						content.addPage(new Page(i, new SlidesCacheImage(content, i)));
					}
					// Thumbnails are offered only when at least one page was added.
					content.setThumbnailsAvailable(content.getPageCount() > 0);
					session.getContentController().addContent(content);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Bad document entry " + op.getKey(), e);
				}
			}
		}
	}

	public void preloadAllImages(SlidesContent content) {
		for (Iterator it = content.getPageList().iterator(); it.hasNext();) {
			load((Page) it.next());
		}
	}

	/** Loads the active page's image and the next one's. */
	public void preloadImages(SlidesContent content) {
		int active = content.getActivePageNumber();
		// At most two pages are loaded, stopping at the last page. With 5 pages and page 5 shown,
		// only 5 loads; with no page shown the number is 0, so pages 0 and 1 are tried, and a null
		// page is skipped by load.
		for (int n = active; n <= active + 1 && n <= content.getPageCount(); n++) {
			load(content.getPage(n));
		}
	}

	/**
	 * The image returned by getImage is discarded here. A null page posts nothing.
	 */
	private void load(final Page page) {
		if (page != null) {
			commandDispatcher.postCommand(new AbstractCommand() {
				public void process() {
					page.getPageImage().getImage();
				}
			});
		}
	}

	/** Shows another page of the content; the room hears of it as "ContentUpdated". */
	public void requestPageChange(SlidesContent content, int pageNumber) {
		// A page number the content does not have changes nothing and sends no notice.
		if (content.getPage(pageNumber) != null) {
			content.setActivePage(pageNumber);
			preloadImages(content);
			session.getNotificationCenter().notify(this, "ContentUpdated", content);
		}
	}
}
