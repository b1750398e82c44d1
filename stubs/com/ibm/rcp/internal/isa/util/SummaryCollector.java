/*
 * Stand-in for the platform's support tool (not served by any registry): when the workbench is
 * about to shut down (while the plug-ins' windows are still open), or else when the platform stops,
 * it writes every section registered at the extension point com.ibm.rcp.isa.componentSummary
 * into summary.txt in its state location.
 */
package com.ibm.rcp.internal.isa.util;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.ibm.rcp.platform.IShutdownListener;
import com.ibm.rcp.platform.PersonalityPlatform;

public class SummaryCollector extends Plugin implements IShutdownListener {
	private volatile boolean _written;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		PersonalityPlatform.addShutdownListener(this);
	}

	public boolean handleShutdown() {
		try {
			write();
		} catch (Exception e) {
			getLog().error("summary not written", e);
		}
		return true;
	}

	public void stop(BundleContext context) throws Exception {
		if (!_written) {
			write();
		}
		super.stop(context);
	}

	private void write() throws Exception {
		File file = getStateLocation().append("summary.txt").toFile();
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.ibm.rcp.isa.componentSummary")) {
				try {
					ISAComponentSummary summary = (ISAComponentSummary) element.createExecutableExtension("class");
					out.println("*** " + summary.getTitle());
					summary.write(out);
				} catch (Exception e) {
					out.println("*** " + element.getAttribute("class") + " failed: " + e);
				}
				out.println();
			}
		}
		_written = true;
	}
}
