/*
 * The stream copy moves all remaining bytes and flushes, but leaves both streams open for the
 * caller. The file copy opens, copies and closes both files, overwriting the target.
 */
package com.ibm.collaboration.realtime.installhandler.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams and files for the install handlers, which run in their feature's class loader.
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
}
