/*
 * Lists /proc, reads each process's maps file in lower case, and looks for each given library name
 * preceded by a slash. It throws on the first match, so the install stops until that process is
 * closed. Processes it cannot read are skipped, and a failure to list /proc is treated as nothing
 * to check.
 */
package com.ibm.collaboration.realtime.installhandler.oi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeature;

/**
 * Stand-in for the native (Windows) process check: it looks for running processes that have one
 * of the office-integration libraries loaded. Here it reads the memory maps of the processes in
 * /proc; where there is no /proc (no Linux) it checks nothing and lets the install go on.
 */
class ProcessCheckerNative {

	/**
	 * @throws CoreException naming the first library found loaded in a running process
	 */
	void CheckRunningProcesses(IFeature feature, boolean interactive, String[] libs) throws CoreException {
		Path proc = Paths.get("/proc");
		if (!Files.isDirectory(proc)) {
			return;
		}
		try (Stream<Path> pids = Files.list(proc)) {
			// Only entries whose names are all digits are processes; entries such as self or
			// cpuinfo are skipped.
			for (Path pid : (Iterable<Path>) pids.filter(p -> p.getFileName().toString().matches("\\d+"))::iterator) {
				String maps;
				try {
					maps = Files.readString(pid.resolve("maps")).toLowerCase();
				} catch (IOException | SecurityException e) {
					// A process that has ended or cannot be read is skipped instead of failing the
					// whole check.
					continue;
				}
				for (String lib : libs) {
					String name = lib.trim().toLowerCase();
					// The match ignores case and looks for "/name", so "a.so" matches a mapped
					// path such as /usr/lib/a.so. Blank names are ignored.
					if (name.length() > 0 && maps.contains("/" + name)) {
						// The status is tagged with the feature's id, and its message names the
						// library and the process id.
						throw new CoreException(new Status(IStatus.ERROR, feature.getVersionedIdentifier().getIdentifier(),
								"Close the programs using " + lib.trim() + " (process " + pid.getFileName() + ") and try again."));
					}
				}
			}
		} catch (IOException e) {
			// no process list: nothing to check
		}
	}
}
