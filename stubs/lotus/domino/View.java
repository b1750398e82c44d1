/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/** The calendar view: documents by their start times. */
public class View {

	private final List<Document> documents;

	View(List<Document> documents) {
		this.documents = documents;
	}

	/** With a DateRange key, the documents that have a start time within the range. */
	public DocumentCollection getAllDocumentsByKey(Object key) throws NotesException {
		// Any key other than a DateRange finds nothing here; a real view matches the key against
		// its sorted column.
		List<Document> found = new ArrayList<Document>();
		for (Document doc : documents) {
			for (Object start : doc.getItemValue("StartDateTime")) {
				if (key instanceof DateRange && start instanceof DateTime
						&& ((DateTime) start).timeDifference(((DateRange) key).getStartDateTime()) >= 0
						&& ((DateTime) start).timeDifference(((DateRange) key).getEndDateTime()) <= 0) {
					found.add(doc);
					break;
				}
			}
		}
		return new DocumentCollection(found);
	}
}
