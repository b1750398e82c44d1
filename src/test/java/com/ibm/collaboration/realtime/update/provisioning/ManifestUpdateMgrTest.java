/*
 * Lays out an install tree, a workspace config and an update site on disk, then runs
 * ManifestUpdateMgr inside a temporary OSGi framework. The site's manifest list names a zip
 * package with its MD5 and a new install manifest. Processing downloads the package, checks the
 * sum, extracts it under java.io.tmpdir and merges the manifest into deploy/install.xml. The old
 * manifest is kept under the previous version number. The launcher's manifest version changes, and
 * the site override, the extracted folder followed by the site URL, goes into
 * rcpinstall.properties.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** An install-manifest update from a site: package downloaded, MD5 checked, unzipped, manifest merged. */
class ManifestUpdateMgrTest {

    @Test
    void newUpdateIsDownloadedCheckedUnzippedAndMerged(@TempDir Path dir) throws Exception {
        // getParent turns rcp/deploy into rcp, so both directories exist and rcp is the install
        // area.
        Path rcp = Files.createDirectories(dir.resolve("rcp/deploy")).getParent(), site = Files.createDirectories(dir.resolve("site"));
        Path config = Files.createDirectories(dir.resolve("ws/.config")), tmp = Files.createDirectories(dir.resolve("tmp"));
        // Redirects the temporary directory so the package is extracted into tmp/pkg, which is
        // checked below.
        System.setProperty("java.io.tmpdir", tmp.toString());
        Files.writeString(rcp.resolve("deploy/install.xml"), "<install><installfeature id=\"a\" version=\"1\"/></install>");
        // Version 7 is the number the backup of the old manifest is named after, install.7.xml.
        Files.writeString(rcp.resolve("rcplauncher.properties"), "provisioning.manifest.version=7\n");
        Files.writeString(config.resolve("rcpinstall.properties"), "-Dx=1\n");
        Path pkg = site.resolve("pkg.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg.toFile()))) {
            zip.putNextEntry(new ZipEntry("site.xml"));
            zip.write("<site/>".getBytes());
        }
        // BigInteger with signum 1 keeps the digest positive, and %032x pads it with leading zeros
        // to 32 hex digits, so a digest starting with a zero byte still gives a full-length sum.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pkg))));
        // The os attribute is the running system's lowercased os.name, so the entry applies to
        // this machine.
        Files.writeString(site.resolve("manifest-updates.xml"), "<manifest-updates><manifest-update id=\"u1\" manifest=\"install-u1.xml\" os=\""
                + System.getProperty("os.name").toLowerCase() + "\" updateSiteUrl=\"file:/other/\"><updateSitePkg url=\"" + pkg.toUri()
                + "\" checkSum=\"" + md5 + "\" extract=\"true\"/></manifest-update></manifest-updates>");
        Files.writeString(site.resolve("install-u1.xml"), "<install><installfeature id=\"a\" version=\"2\"/><installfeature id=\"b\" version=\"1\"/></install>");

        // The install area points at rcp and the instance area at ws, where the .config directory
        // was prepared.
        Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
                dir.resolve("fw").toString(), "osgi.install.area", rcp.toUri().toString(), "osgi.instance.area", dir.resolve("ws").toUri().toString()));
        fw.start();
        try {
            InternalPlatform.getDefault().start(fw.getBundleContext());
            // The platform is started first so that the install and instance locations can be
            // resolved.
            assertTrue(ManifestUpdateMgr.getInstance().processManifestUpdateUrls(new URL[] { site.resolve("manifest-updates.xml").toUri().toURL() }));
        } finally {
            fw.stop();
            fw.waitForStop(5000);
        }
        String merged = Files.readString(rcp.resolve("deploy/install.xml"));
        // Feature a moves to version 2 and feature b is added from the new manifest.
        assertTrue(merged.contains("id=\"a\" version=\"2\"") && merged.contains("id=\"b\""), merged);
        assertTrue(Files.readString(rcp.resolve("deploy/install.7.xml")).contains("version=\"1\""));
        assertTrue(Files.exists(tmp.resolve("pkg/site.xml")));
        Properties launcher = new Properties(), install = new Properties();
        launcher.load(new FileInputStream(rcp.resolve("rcplauncher.properties").toFile()));
        install.load(new FileInputStream(config.resolve("rcpinstall.properties").toFile()));
        assertNotEquals("7", launcher.getProperty("provisioning.manifest.version"));
        // The expected override joins the extracted folder's URL and the entry's updateSiteUrl
        // with a vertical bar.
        assertEquals(tmp.resolve("pkg").toFile().toURL() + "|file:/other/", install.getProperty("-DprovUpdateSiteListOverride"));
        assertEquals(16, ((ManifestUpdate) ManifestUpdateMgr.getInstance().getMergedUpdate()).getStatus());
    }
}
