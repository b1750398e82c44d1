/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.util.Date;

public class DateTime {

	private final Date date;

	DateTime(Date date) {
		this.date = date;
	}

	public Date toJavaDate() {
		return date;
	}

	/** This time less the other one, in seconds. */
	public int timeDifference(DateTime other) {
		return (int) ((date.getTime() - other.date.getTime()) / 1000);
	}

	public String toString() {
		return date.toString();
	}
}
