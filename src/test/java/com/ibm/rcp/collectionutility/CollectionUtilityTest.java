/*
 * Runs the collection tool in its own JVM, because the program ends in System.exit. It runs once
 * with a property list whose values use ${workspace.location} and ${env.CU_NAME}, and once with a
 * list file that does not exist. The first run checks the tool's output, its exit code and the
 * entries of the install zip it writes. The second checks only the exit code.
 */
package com.ibm.rcp.collectionutility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the collection tool as its README command does: a program that ends in System.exit. */
class CollectionUtilityTest {

	@TempDir
	Path dir;

	/**
	 * Starts the JVM from java.home with the directory of the compiled CollectionUtility class as
	 * its classpath, and uses the temp dir as both workspace and temp dir. The caller reads the
	 * merged output only after exit, so a run that outlasts 60 seconds fails the test.
	 */
	private Process run(String name, String fileList) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String classes = new File(CollectionUtility.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", classes, CollectionUtility.class.getName(),
				"-productName", name, "-action", "install", "-workspace", dir.toString(),
				"-tempDir", dir.toString(), "-fileListLocation", fileList, "-v");
		// ${env.CU_NAME} in the list must resolve to "picked", which makes the first entry point
		// at picked.txt.
		pb.environment().put("CU_NAME", "picked");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p;
	}

	@Test
	void expandsTheListIntoAZipAndReportsMissingFiles() throws Exception {
		Files.writeString(dir.resolve("picked.txt"), "env");
		Files.createDirectories(dir.resolve("logs"));
		Files.writeString(dir.resolve("logs/a.log"), "log");
		Path list = dir.resolve("list.properties");
		// Three entries: a file found through both variables, a directory whose files are all
		// expected, and an absolute path that is never created. Backslashes become slashes so
		// Windows paths stay valid inside the properties text.
		Files.writeString(list, "env.file=${workspace.location}/${env.CU_NAME}.txt\n"
				+ "dir.logs=${workspace.location}/logs\n"
				+ "gone=" + dir.resolve("missing.txt").toString().replace('\\', '/') + "\n");
		// The nanoTime suffix gives the zip a name that only this run's output can match in the
		// shared history folder.
		String name = "cutest" + System.nanoTime();
		Process p = run(name, list.toString());
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("Skipping missing file: " + dir.resolve("missing.txt")), out);

		// The install zip is written to deploy/installHistory next to the class directory, not in
		// the temp dir.
		File history = new File(new File(CollectionUtility.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "deploy/installHistory");
		File[] zips = history.listFiles((d, n) -> n.startsWith(name + "_install_"));
		assertEquals(1, zips.length);
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(zips[0])) {
			Collections.list(zip.entries()).forEach(e -> entries.add(e.getName()));
		}
		zips[0].delete();
		// Entries are stored under "colutil" plus the absolute path with slashes, e.g. /tmp/j1
		// gives colutil/tmp/j1/picked.txt.
		String base = "colutil" + dir.toString().replace('\\', '/');
		assertTrue(entries.contains(base + "/picked.txt"), entries.toString());
		assertTrue(entries.contains(base + "/logs/a.log"), entries.toString());
		assertTrue(entries.contains("info.txt"));
		assertFalse(entries.toString().contains("missing.txt"));
	}

	@Test
	void aMissingFileListEndsWithItsExitCode() throws Exception {
		Process p = run("cutest", dir.resolve("nothere.properties").toString());
		// A list that cannot be read ends the process with this constant, not with 0.
		assertEquals(CollectionUtility.RC_FAILURE_FILELIST, p.exitValue());
	}
}
