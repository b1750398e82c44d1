/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.io.File;

public class DbDirectory {

	private final File mailFile;

	DbDirectory(File mailFile) {
		this.mailFile = mailFile;
	}

	public Database openMailDatabase() throws NotesException {
		return new Database(mailFile);
	}
}
