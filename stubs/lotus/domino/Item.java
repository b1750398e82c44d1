/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.util.Vector;

public class Item {

	final Vector<Object> values;

	Item(Vector<Object> values) {
		this.values = values;
	}

	/** The values as text, several separated by ";". */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (Object value : values)
			sb.append(sb.length() > 0 ? ";" : "").append(value);
		return sb.toString();
	}
}
