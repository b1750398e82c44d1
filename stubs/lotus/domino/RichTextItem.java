/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.util.Vector;

public class RichTextItem extends Item {

	final Vector<EmbeddedObject> embedded = new Vector<EmbeddedObject>();

	RichTextItem(Vector<Object> values) {
		super(values);
	}

	public String getUnformattedText() {
		return getText();
	}

	public EmbeddedObject getEmbeddedObject(String name) {
		for (EmbeddedObject eo : embedded) {
			if (eo.getName().equals(name))
				return eo;
		}
		return null;
	}

	public Vector getEmbeddedObjects() {
		return new Vector<EmbeddedObject>(embedded);
	}
}
