/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

/** The in-memory database needs no per-thread runtime, so both calls do nothing. */
public class NotesThread {

	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
