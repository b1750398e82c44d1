/*
 * Parses an os-release file as Java properties into a distribution enum and a major.minor version
 * number. getInstance reads /etc/os-release once and keeps the result, and an unreadable file
 * gives OTHER and 0.
 */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The Linux distribution this client runs on, from /etc/os-release.
 */
public class LinuxInfo {

    public enum Distribution { UBUNTU, DEBIAN, FEDORA, REDHAT, SUSE, OTHER }

    private static LinuxInfo instance;

    private final Distribution distribution;
    private final double version;

    LinuxInfo(File osRelease) {
        Properties p = new Properties();
        try {
            p.load(new java.io.StringReader(new String(Files.readAllBytes(osRelease.toPath()))));
        } catch (IOException e) {
            // unknown distribution
        }
        // Quotes are stripped and the letters upper-cased, so ID="rhel" becomes RHEL.
        String id = p.getProperty("ID", "").replace("\"", "").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
        Distribution d = Distribution.OTHER;
        for (Distribution each : Distribution.values()) {
            // A prefix match, so an ID like "FEDORA-ASAHI" still counts as FEDORA, while "RHEL"
            // matches no constant and is handled below.
            if (id.startsWith(each.name())) {
                d = each;
            }
        }
        if (id.equals("RHEL")) { //$NON-NLS-1$
            d = Distribution.REDHAT;
        }
        distribution = d;
        String v = p.getProperty("VERSION_ID", "0").replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
        double parsed = 0;
        try {
            String[] parts = v.split("\\."); //$NON-NLS-1$
            // Only the first two parts count: "20.04.3" gives 20.04, "9" gives 9.0, and a
            // non-numeric value leaves 0.
            parsed = Double.parseDouble(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            // stays 0
        }
        version = parsed;
    }

    public static synchronized LinuxInfo getInstance() {
        if (instance == null) {
            instance = new LinuxInfo(new File("/etc/os-release")); //$NON-NLS-1$
        }
        return instance;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    /** Major.minor, e.g. 8.04 for Ubuntu 8.04. */
    public double getVersion() {
        return version;
    }
}
