/*
 * Runs ManifestMgr.checkProvisioningManifest on two install manifests in a temporary folder. The
 * manifest naming the old domain object must end up naming the new one. The manifest already
 * naming the new one must stay byte for byte the same.
 */
package com.ibm.collaboration.realtime.update.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An install manifest naming the old domain object is rewritten; others stay as they are. */
class ManifestMgrTest {

    @Test
    void onlyTheOldDomainObjectIsRenamed(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("old/install.xml");
        Files.createDirectories(old.getParent());
        // The old name sits on the second line, so after the rewrite that line must hold the new
        // name.
        Files.writeString(old, "<install>\n<domainobject name=\"com.ibm.collaboration.realtime.installmanifest\"/>\n</install>\n");
        Path good = dir.resolve("install.xml");
        // The CRLF line ending and the missing final newline make any rewrite of this file visible
        // in the whole-text comparison below.
        String goodText = "<install>\r\n<domainobject name=\"com.ibm.rcp.installmanifest\"/></install>";
        Files.writeString(good, goodText);

        new ManifestMgr().checkProvisioningManifest(old.toFile());
        new ManifestMgr().checkProvisioningManifest(good.toFile());

        assertEquals("<domainobject name=\"com.ibm.rcp.installmanifest\"/>", Files.readAllLines(old).get(1));
        assertEquals(goodText, Files.readString(good));
    }
}
