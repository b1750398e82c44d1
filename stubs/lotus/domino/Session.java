/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.io.File;
import java.util.Date;

public class Session {

	private final File mailFile;

	Session(File mailFile) {
		this.mailFile = mailFile;
	}

	/**
	 * The server is ignored here; the real call names the server whose directory is opened.
	 */
	public DbDirectory getDbDirectory(String server) {
		return new DbDirectory(mailFile);
	}

	public DateTime createDateTime(Date date) {
		return new DateTime(date);
	}

	public DateRange createDateRange(Date start, Date end) {
		return new DateRange(new DateTime(start), new DateTime(end));
	}

	public void recycle() throws NotesException {
	}
}
