/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.io.File;

/**
 * Opens a session on the mail database named by the setting notes.mailfile (system property, or
 * environment variable NOTES_MAILFILE). Where notes.password (NOTES_PASSWORD) is set, a session
 * opened with a password must give that one.
 */
public class NotesFactory {

	public static final int ERR_WRONG_PASSWORD = 6408;
	public static final int ERR_NO_DATABASE = 4005;

	static String setting(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name.toUpperCase().replace('.', '_'));
	}

	/** The session of the user already signed in to the mail client. */
	public static Session createSession() throws NotesException {
		String file = setting("notes.mailfile");
		if (file == null)
			throw new NotesException(ERR_NO_DATABASE, "No mail database: set notes.mailfile");
		return new Session(new File(file));
	}

	/**
	 * Server and user are ignored here, unlike the real factory, which opens the session on that
	 * server as that user.
	 */
	public static Session createSession(String server, String user, String password) throws NotesException {
		String expected = setting("notes.password");
		if (expected != null && !expected.equals(password))
			throw new NotesException(ERR_WRONG_PASSWORD, "Wrong password");
		return createSession();
	}
}
