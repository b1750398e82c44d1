/*
 * Runs SymphonyUNOTools end to end with a real office. It converts a flat ODF presentation from
 * the test resources once to a PDF and once to JPEG pages in a folder. It then checks the output
 * files' leading bytes and that the office keeps no document open.
 */
package com.ibm.workplace.converter;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a presentation with Debian's LibreOffice, started by the documents plug-in's start
 * script (installed in the home folder as the client does) on 127.0.0.1:8101.
 */
class SymphonyUNOToolsTest {

	@TempDir
	static Path home;

	/**
	 * Destroys every process this JVM started, which includes the office launched through the
	 * start script, so none outlives the test run.
	 */
	@AfterAll
	static void stopOffice() {
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
	}

	@Test
	void convertsADocumentToPdfAndToJpegPages() throws Exception {
		// Skips the test, rather than failing it, on machines without LibreOffice.
		assumeTrue(new File("/usr/bin/soffice").canExecute(), "LibreOffice not installed");
		Files.copy(Paths.get("src/main/plugins/com.ibm.rtc.meetings.documents/linstart.sh"), home.resolve("linstart.sh"));
		System.setProperty("user.home", home.toString());
		Path deck = home.resolve("deck.fodp");
		Files.copy(getClass().getResourceAsStream("deck.fodp"), deck);

		SymphonyUNOTools tools = new SymphonyUNOTools();
		File pdf = home.resolve("deck.pdf").toFile();
		tools.convertODF(deck.toUri().toString(), pdf.toURI().toString(), "PDF");
		// ISO-8859-1 maps each byte to one char, so the check sees the file's first four bytes,
		// and every PDF starts with "%PDF".
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		// The office's desktop must hold no open component after a conversion, so each conversion
		// has closed the document it loaded.
		assertFalse(UnoRuntime.queryInterface(XDesktop.class, tools.getComponentLoader()).getComponents().createEnumeration().hasMoreElements());

		File pages = Files.createDirectory(home.resolve("pages")).toFile();
		// The trailing slash is stripped, so the target names the pages folder itself.
		tools.convertODF(deck.toUri().toString(), pages.toURI().toString().replaceAll("/$", ""), "jpeg");
		byte[] first = Files.readAllBytes(new File(pages, "page.jpeg").toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, first[0]);
		assertEquals((byte) 0xD8, first[1]);
		assertTrue(new File(pages, "page0001.jpg").length() > 0);
		// No file may appear in the folder other than the two checked above.
		assertEquals(2, pages.list().length);
	}
}
