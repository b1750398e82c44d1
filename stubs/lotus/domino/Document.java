/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a document from "name: value" data lines, splitting values on "|" and turning dates,
 * including relative ones such as "-1d 9:30", into DateTime. In lotus.domino, Document is an
 * interface whose items come from a Notes database, not from text.
 */
public class Document {

	private static final Pattern RELATIVE = Pattern.compile("([+-]?\\d+)d (\\d{1,2}):(\\d{2})");

	private final String noteId;
	/** Item names are not case-sensitive. */
	private final Map<String, Item> items = new TreeMap<String, Item>(String.CASE_INSENSITIVE_ORDER);

	Document(String noteId) {
		this.noteId = noteId;
	}

	void add(String name, String value) {
		if (name.equalsIgnoreCase("Attachment")) {
			String[] file = value.split("\\s*\\|\\s*", 2);
			body().embedded.add(new EmbeddedObject(file[0], file.length > 1 ? file[1].replace("\\n", "\n") : ""));
			return;
		}
		Vector<Object> values = new Vector<Object>();
		for (String v : value.split("\\s*\\|\\s*"))
			values.add(parse(v.replace("\\n", "\n")));
		if (name.equalsIgnoreCase("Body"))
			body().values.addAll(values);
		else
			items.put(name, new Item(values));
	}

	private RichTextItem body() {
		Item body = items.get("Body");
		if (!(body instanceof RichTextItem)) {
			body = new RichTextItem(new Vector<Object>());
			items.put("Body", body);
		}
		return (RichTextItem) body;
	}

	/** A date value as DateTime, any other as text. */
	private static Object parse(String value) {
		Matcher m = RELATIVE.matcher(value);
		if (m.matches()) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, Integer.parseInt(m.group(1)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return new DateTime(c.getTime());
		}
		try {
			if (value.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}"))
				return new DateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value));
		} catch (ParseException e) {
			// kept as text
		}
		return value;
	}

	/** The item's values; empty when the document has no such item. */
	public Vector getItemValue(String name) throws NotesException {
		Item item = items.get(name);
		return item == null ? new Vector<Object>() : new Vector<Object>(item.values);
	}

	public String getItemValueString(String name) throws NotesException {
		Vector v = getItemValue(name);
		return !v.isEmpty() && v.firstElement() instanceof String ? (String) v.firstElement() : "";
	}

	public Item getFirstItem(String name) throws NotesException {
		return items.get(name);
	}

	public String getNoteID() throws NotesException {
		return noteId;
	}
}
