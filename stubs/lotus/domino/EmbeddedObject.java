/* Stand-in for the mail client's Java API (lotus.domino): an in-memory mail database read from a plain data file, see Database. */
package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A file attached to a rich-text item. */
public class EmbeddedObject {

	public static final int EMBED_ATTACHMENT = 1;

	private final String name;
	private final byte[] content;

	EmbeddedObject(String name, String content) {
		this.name = name;
		this.content = content.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Always an attachment here; the real getType can also report an object or an object link.
	 */
	public int getType() {
		return EMBED_ATTACHMENT;
	}

	public String getName() {
		return name;
	}

	public int getFileSize() {
		return content.length;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
