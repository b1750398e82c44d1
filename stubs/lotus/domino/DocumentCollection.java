/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.util.List;

public class DocumentCollection {

	private final List<Document> documents;
	private int next;

	DocumentCollection(List<Document> documents) {
		this.documents = documents;
	}

	public int getCount() {
		return documents.size();
	}

	public Document getFirstDocument() {
		next = 0;
		return getNextDocument();
	}

	public Document getNextDocument() {
		return next < documents.size() ? documents.get(next++) : null;
	}

	/**
	 * Empty here; the real recycle frees native backing.
	 */
	public void recycle() throws NotesException {
	}
}
