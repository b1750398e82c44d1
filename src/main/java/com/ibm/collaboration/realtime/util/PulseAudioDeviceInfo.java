/*
 * Runs pactl to list the PulseAudio sinks and turns each tab-separated output line into a device
 * named by its second column. A command that cannot start or be read gives an empty or partial
 * list.
 */
package com.ibm.collaboration.realtime.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One output device (sink) of the PulseAudio sound server, as `pactl list short sinks` lists it.
 */
public class PulseAudioDeviceInfo {

    private final String name;

    public PulseAudioDeviceInfo(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    /** @return the server's sinks, empty when no server answers */
    public static List<PulseAudioDeviceInfo> getSinks() {
        List<PulseAudioDeviceInfo> sinks = new ArrayList<PulseAudioDeviceInfo>();
        try {
            Process p = new ProcessBuilder("pactl", "list", "short", "sinks").start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = in.readLine()) != null;) {
                String[] fields = line.split("\t"); //$NON-NLS-1$
                // A line such as "0\talsa_output.pci\tmodule-alsa-card.c" gives "alsa_output.pci";
                // lines without a tab are skipped.
                if (fields.length > 1) {
                    sinks.add(new PulseAudioDeviceInfo(fields[1]));
                }
            }
            // Waits for pactl to exit once its output is used up.
            p.waitFor();
        } catch (Exception e) {
            // no sound server
        }
        return sinks;
    }
}
