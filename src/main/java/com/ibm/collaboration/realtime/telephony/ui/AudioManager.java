/*
 * Plays sound files as clips on the mixer whose name was last given as the ring device. Every
 * opened clip is kept in a shared list until it is stopped. The list's own monitor guards it, so
 * Sound.stop, play and closeAllClips can run on different threads. Device names only change
 * through setDevices, and a null argument keeps the earlier name. The class also probes whether a
 * Linux sound system is present or running, and starts external commands without waiting for them.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;

/**
 * The telephony UI's sounds: plays wave files on the chosen ring device (a mixer of the Java sound
 * system, by name) and keeps the open clips so that they can all be closed at once.
 */
public class AudioManager {

    private static final Logger LOGGER = Logger.getLogger(AudioManager.class.getName());

    /**
     * Every read and write of this list holds its monitor; play adds to it and Sound.stop removes
     * from it.
     */
    private final List<Sound> sounds = new ArrayList<Sound>();
    private String deviceIn;
    private String deviceOut;
    /**
     * Null until setDevices gives a ring name, in which case clips go to the default mixer.
     */
    private String deviceRing;

    /** One playing sound. */
    public class Sound {
        private final Clip clip;

        Sound(Clip clip) {
            this.clip = clip;
        }

        /**
         * Stopping and closing releases the clip's line before the sound leaves the list. Calling
         * stop a second time finds nothing to remove from the list.
         */
        public void stop() {
            clip.stop();
            clip.close();
            synchronized (sounds) {
                sounds.remove(this);
            }
        }
    }

    /** @return the playing sound, or null when the file or the device can't be played */
    public Sound play(String path, boolean loop) {
        // A missing path, or one naming a directory, returns null before the sound system is
        // touched.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            // An unknown or null ring name makes findMixer return null, and getClip(null) then
            // uses the system default mixer.
            Clip clip = AudioSystem.getClip(findMixer(deviceRing));
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
            // The sound is listed only after open succeeds, so closeAllClips never meets a clip
            // that failed to open.
            clip.open(in);
            Sound sound = new Sound(clip);
            synchronized (sounds) {
                sounds.add(sound);
            }
            // A looping clip plays until stop is called. A one-shot clip also stays listed after
            // it finishes, until stop or closeAllClips removes it.
            if (loop) {
                clip.loop(Clip.LOOP_CONTINUOUSLY);
            } else {
                clip.start();
            }
            return sound;
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.FINE, path, e);
            return null;
        }
    }

    public void closeAllClips() {
        // The list is copied under the lock and the sounds are stopped outside it. Sound.stop
        // locks the list and removes itself, so iterating the live list at the same time would
        // throw ConcurrentModificationException.
        List<Sound> open;
        synchronized (sounds) {
            open = new ArrayList<Sound>(sounds);
        }
        for (Sound sound : open) {
            sound.stop();
        }
    }

    /**
     * Each null argument leaves that device name unchanged, so a caller can change just the ring
     * device with setDevices(null, null, name).
     */
    public void setDevices(String in, String out, String ring) {
        if (in != null) {
            deviceIn = in;
        }
        if (out != null) {
            deviceOut = out;
        }
        if (ring != null) {
            deviceRing = ring;
        }
        LOGGER.fine("Audio devices: " + deviceIn + ", " + deviceOut + ", " + deviceRing); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Uses an exact, case-sensitive name match and returns the first mixer that matches; a null
     * name or no match gives null.
     */
    private static Mixer.Info findMixer(String name) {
        if (name != null) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (info.getName().equals(name)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Whether the ALSA sound system is there (its device list). */
    public boolean isAlsaAvailable() {
        return new File("/proc/asound").isDirectory(); //$NON-NLS-1$
    }

    /** Whether a PulseAudio server answers (pactl). */
    public boolean isPulseAudioRunning() {
        try {
            // Merging stderr into stdout lets one read drain all output. Reading everything before
            // waitFor keeps the child from blocking on a full pipe. If pactl is missing, start
            // throws and the method returns false.
            Process p = new ProcessBuilder("pactl", "info").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        } 
    }

    /**
     * The command is split on whitespace with no shell, so quotes and pipes are passed literally:
     * "aplay -q a.wav" becomes [aplay, -q, a.wav]. The child shares this process's standard
     * streams, nothing waits for it, and a failure to start is only logged.
     */
    public void runCommand(String command) {
        if (command == null || command.trim().length() == 0) {
            return;
        }
        try {
            new ProcessBuilder(command.trim().split("\\s+")).inheritIO().start(); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, command, e);
        }
    }
}
