/*
 * Builds two manifest updates, writes them into memory with ManifestUpdatesWriter and parses the
 * bytes back with ManifestUpdatesParser. The check is that every field survives the round trip:
 * text that needs XML escaping, the match rule, the combined status flags, and the optional site
 * package, both when present and when absent.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The local cache of manifest updates (manifest-updates.xml) reads back what was written. */
class ManifestUpdatesTest {

    @Test
    void cacheKeepsEveryUpdateWithItsRuleStatusAndPackage() throws Exception {
        ManifestUpdate a = new ManifestUpdate();
        a.setId("u1");
        // The ampersand must be escaped by the writer and unescaped by the parser for the name to
        // read back unchanged.
        a.setName("First & only");
        a.setManifest("install-u1.xml");
        a.setCoreBundleVersion("8.0.0");
        a.setMatchRule("greaterOrEqual");
        // Two flags are ORed into one status, and the assertion below expects the combined value
        // to read back as 18.
        a.setStatus(ManifestUpdate.STATUS_MERGE_NEEDED | ManifestUpdate.STATUS_SITE_DELETION_NEEDED);
        UpdateSitePkg pkg = new UpdateSitePkg();
        pkg.setUrl("file:/tmp/site.zip");
        pkg.setCheckSum("abc");
        a.setUpdateSitePkg(pkg);
        ManifestUpdate b = new ManifestUpdate();
        b.setId("u2");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ManifestUpdatesWriter().writeManifestUpdates(List.of(a, b), 2, out);
        ManifestUpdatesParser parser = new ManifestUpdatesParser();
        parser.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));

        List<?> read = parser.getManifestUpdates();
        // Passing the written XML as the failure message shows what the parser was given when the
        // count is wrong.
        assertEquals(2, read.size(), out.toString());
        ManifestUpdate r = (ManifestUpdate) read.get(0);
        assertEquals("First & only", r.getName());
        assertEquals("greaterOrEqual", r.getMatchRule());
        assertEquals(18, r.getStatus());
        assertEquals("file:/tmp/site.zip", r.getUpdateSitePkg().getUrl().toExternalForm());
        // The second update never got a package, so it must read back as null rather than as an
        // empty package.
        assertTrue(((ManifestUpdate) read.get(1)).getUpdateSitePkg() == null);
    }
}
