/*
 * Stream copying, an XML input-source factory and recursive folder emptying. The File and URL copy
 * overloads open both ends in try-with-resources and hand them to the stream copy, which flushes
 * but leaves closing to its caller.
 */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Copies streams, files and URLs, and empties folders.
 */
public class FileUtils {

	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}

	public static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copy(in, out);
		}
	}

	public static void copy(URL from, File to) throws IOException {
		try (InputStream in = from.openStream(); OutputStream out = new FileOutputStream(to)) {
			copy(in, out);
		}
	}

	/**
	 * An XML input source over the stream; with detectEncoding the parser takes the encoding from
	 * the document, else UTF-8 is used.
	 */
	public static InputSource getInputSource(InputStream in, boolean detectEncoding) {
		InputSource source = new InputSource(in);
		if (!detectEncoding) {
			source.setEncoding("UTF-8");
		}
		return source;
	}

	/** Deletes the folder's content, the folder itself stays. */
	public static void cleanFolder(File folder) {
		File[] files = folder.listFiles();
		// listFiles returns null for a missing folder or a plain file, so such input does nothing.
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					cleanFolder(f);
				}
				// Subfolders are emptied first because File.delete removes only empty directories;
				// failed deletes are ignored.
				f.delete();
			}
		}
	}
}
