/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

public class DateRange {

	private final DateTime start;
	private final DateTime end;

	DateRange(DateTime start, DateTime end) {
		this.start = start;
		this.end = end;
	}

	public DateTime getStartDateTime() {
		return start;
	}

	public DateTime getEndDateTime() {
		return end;
	}

	/**
	 * Empty here; the real recycle frees native backing.
	 */
	public void recycle() throws NotesException {
	}
}
