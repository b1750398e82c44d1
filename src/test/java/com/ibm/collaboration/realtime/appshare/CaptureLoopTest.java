/*
 * Drives the Java capture path of screen sharing against an in-memory 1000x1000 image instead of
 * the screen. Each region selector must send every cell on the first pass, nothing while the image
 * is unchanged, and only the cells a change touches. A second test checks host availability when
 * the Java configuration is the only one registered.
 */
package com.ibm.collaboration.realtime.appshare;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.awt.AwtClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.awt.ImageIOCompressor;
import com.ibm.collaboration.realtime.appshare.host.awt.PixelChangeDetector;
import com.ibm.collaboration.realtime.appshare.host.grabbers.DefaultRegionGrabber;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.CompletePassRegionSelector;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.DefaultRegionFactoryImpl;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.DefaultRegionSelector;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.RasterRegionSelector;
import com.ibm.collaboration.realtime.appshare.host.regionselectors.SimpleFrameRegionSelector;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CaptureLoopTest {
	/**
	 * screen holds one int per pixel of a W-by-H image in row-major order, all 0 at the start.
	 */
	static final int W = 1000, H = 1000;
	final int[] screen = new int[W * H];

	/** The Java configuration's own parts, reading a plain image instead of the screen. */
	ClassConfiguration configuration(RegionSelector selector) throws Exception {
		// Uses the real region factory, pixel change detector and PNG compressor, and only the
		// capturer is replaced.
		ClassConfiguration c = new AwtClassConfiguration();
		c.setRegionFactory(new DefaultRegionFactoryImpl());
		c.setChangeDetector(new PixelChangeDetector());
		c.setCompressor(new ImageIOCompressor("png"));
		// Copies a w-by-h rectangle at (x, y) row by row from screen; for example, row 2 of a
		// region at (500, 166) starts at index 168 * 1000 + 500 = 168500.
		c.setCapturer((x, y, w, h) -> {
			int[] pixels = new int[w * h];
			for (int row = 0; row < h; row++)
				System.arraycopy(screen, (y + row) * W + x, pixels, row * w, w);
			return pixels;
		});
		return c;
	}

	/** Runs the grabber's image step until it stops finding changes; returns the cells sent. */
	Set<String> pass(DefaultRegionGrabber grabber) throws Exception {
		Set<String> sent = new HashSet<String>();
		// 200 calls are taken as enough for any selector to visit every cell, and calls that
		// return null or a non-image update are ignored.
		for (int i = 0; i < 200; i++) {
			Update u = grabber.getImageUpdate();
			// Cells are keyed "row,column", so a cell sent twice in one pass counts once.
			if (u != null && u.getType() == Update.IMAGE)
				sent.add(u.getRow() + "," + u.getColumn());
		}
		return sent;
	}

	@ParameterizedTest
	@ValueSource(classes = { DefaultRegionSelector.class, RasterRegionSelector.class,
			SimpleFrameRegionSelector.class, CompletePassRegionSelector.class })
	void eachSelectorWalksTheRegionsOfAChangingImage(Class<? extends RegionSelector> type) throws Exception {
		// Every selector is built with its no-argument constructor and gets the same area and
		// configuration.
		RegionSelector selector = type.getConstructor().newInstance();
		CaptureArea area = new CaptureArea();
		area.setArea(0, 0, W, H);
		// 1000x1000 px: 11 regions of at most 98000 px, laid out 2 columns x 6 rows
		assertEquals(6, area.getRows());
		assertEquals(2, area.getColumns());
		selector.init(configuration(selector), area);
		// The grabber takes regions from the selector, and each getImageUpdate call yields at most
		// one update.
		DefaultRegionGrabber grabber = new DefaultRegionGrabber();
		grabber.setRegionSelector(selector);

		assertEquals(12, pass(grabber).size(), "the first pass sends every region");
		// A second pass over the same unchanged pixels must find nothing to send.
		assertTrue(pass(grabber).isEmpty(), "an unchanged image sends nothing");

		// a change across the edge between row 2 and row 3 of the right column (rows are 166 px high)
		for (int y = 330; y < 336; y++)
			for (int x = 600; x < 1000; x++)
				screen[y * W + x] = 0xff0000;
		// With 166-px rows, y 330..335 falls in row 1 (166..331) and row 2 (332..497), and x
		// 600..999 in column 1 (500..999), so only cells 1,1 and 2,1 are sent again.
		assertEquals(Set.of("1,1", "2,1"), pass(grabber));
	}

	@Test
	void theJavaConfigurationIsPartlySupportedWithoutTheNativeLibrary() {
		// With the Java configuration as the only one registered, getBestClassConfiguration must
		// return it.
		ClassConfiguration.setAvailableConfigurations(new ClassConfiguration[] { new AwtClassConfiguration() });
		ClassConfiguration best = ClassConfiguration.getBestClassConfiguration(new Properties());
		assertNotNull(best);
		Object[] availability = ClassConfiguration.getHostAvailability(new Properties());
		assertEquals(Host.HOSTING_PARTIALLY_SUPPORTED, availability[0]);
		// on this OS no configuration is preferred: the native one is not loaded
		assertEquals(Host.REASON_OS_NOT_SUPPORTED, availability[1]);
		// There is no native library loader, yet there is a capturer and the selection service
		// lists a single monitor.
		assertNull(best.getLibLoader());
		assertNotNull(best.getCapturer());
		assertEquals(1, best.getSelectionService().getMonitorList().size());
	}
}
