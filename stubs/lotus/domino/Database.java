/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The mail database, read from a plain text file: one document per block of lines, blocks
 * separated by blank lines, "#" starts a comment line. Each line is "Item: value", several values
 * separated by " | ", "\n" for a line break. Dates are "2024-05-02 14:30" or, counted from today,
 * "+1d 09:00". "Attachment: name | content" attaches a file to the document's Body. The
 * database's last change is the file's. An appointment without an "APPTUNID" item (its unique id)
 * is left out of the calendar.
 */
public class Database {

	private final File file;
	private final List<Document> documents = new ArrayList<Document>();

	Database(File file) throws NotesException {
		this.file = file;
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new NotesException(NotesFactory.ERR_NO_DATABASE, "Cannot open the mail database " + file);
		}
		Document doc = null;
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (line.trim().isEmpty()) {
				doc = null;
			} else if (!line.startsWith("#") && colon > 0) {
				if (doc == null) {
					doc = new Document(Integer.toHexString(0x8F6 + 4 * documents.size()).toUpperCase());
					documents.add(doc);
				}
				doc.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Always true in this stub, whereas the real Database.isOpen reports whether the database has
	 * been opened.
	 */
	public boolean isOpen() {
		return true;
	}

	/** To the second, as the mail client keeps it. */
	public DateTime getLastModified() {
		return new DateTime(new Date(file.lastModified() / 1000 * 1000));
	}

	public View getView(String name) {
		return "($Calendar)".equals(name) ? new View(documents) : null;
	}

	public Document getDocumentByID(String noteId) throws NotesException {
		for (Document doc : documents) {
			if (doc.getNoteID().equalsIgnoreCase(noteId))
				return doc;
		}
		throw new NotesException(4091, "Invalid note id " + noteId);
	}

	/**
	 * Does nothing here; the real recycle frees the object's native backing.
	 */
	public void recycle() throws NotesException {
	}
}
