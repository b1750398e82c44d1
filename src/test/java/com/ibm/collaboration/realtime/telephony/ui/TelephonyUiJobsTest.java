/*
 * Starts an embedded OSGi framework with its storage and instance area in a temporary directory,
 * then starts the core runtime, platform and preference activators on the system bundle context
 * and creates the TelephonyUIPlugin. TelephonyUiCallJobsTest reuses start for its own setup.
 * ClassPathBundles maps every class-path class to the system bundle while the framework runs. The
 * one test stores and reads telephony UI preferences through that setup.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;


import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The telephony UI plug-in in an OSGi framework with the platform's preferences and instance location. */
public class TelephonyUiJobsTest {

	/**
	 * Volatile because the helper may read it from any thread; it is null before start and again
	 * once stop begins.
	 */
	private static volatile Framework framework;
	private static BundleContext system;

	/** Classes of the class path belong to the framework's system bundle. */
	public static class ClassPathBundles implements FrameworkUtilHelper {
		public Optional<Bundle> getBundle(Class<?> type) {
			return framework == null ? Optional.empty() : Optional.of(system.getBundle());
		}
	}

	@BeforeAll
	public static void start(@TempDir Path dir) throws Exception {
		// Boot delegation of everything and the application class loader as bundle parent let
		// bundles resolve classes from the test class path.
		Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				dir.resolve("fw").toString(), "osgi.instance.area", dir.resolve("ws").toUri().toString(), Constants.FRAMEWORK_BOOTDELEGATION, "*",
				Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP));
		fw.start();
		system = fw.getBundleContext();
		// Written after system, so a helper that sees a non-null framework also sees the context
		// through the volatile write.
		framework = fw;
		// The runtime, platform and preference services are started in this order, before the
		// plug-in is created.
		new org.eclipse.core.internal.runtime.Activator().start(system);
		InternalPlatform.getDefault().start(system);
		new org.eclipse.core.internal.preferences.Activator().start(system);
		new TelephonyUIPlugin();
	}

	@AfterAll
	static void stop() throws Exception {
		Framework fw = framework;
		// Cleared before stopping so the helper stops handing out the system bundle during
		// shutdown.
		framework = null;
		fw.stop();
		fw.waitForStop(5000);
	}

	@Test
	void preferencesAreSetAndReadThroughThePlugin() {
		assertTrue(Preferences.isIncomingCallSoundEnabled());
		Preferences.setIncomingCallSoundEnabled(false);
		assertFalse(Preferences.isIncomingCallSoundEnabled());
		Preferences.setClientID("c1", "user7");
		assertEquals("user7", Preferences.getClientID("c1"));
		// An id that was never stored reads back as an empty string.
		assertEquals("", Preferences.getClientID("c2"));
	}
}
